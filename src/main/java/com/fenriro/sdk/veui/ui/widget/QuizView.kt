/*
 * A LinearLayout that edits a quiz: a question text field and a RecyclerView of answers driven by
 * a QuizAdapter, exposed through the CaptionsEditor calls. setParams fills the field and the list,
 * seeding default answers when none are given, and getParams reads them back into a
 * QuizAttachment. Text edits and add clicks run updateSubmitState, which tells the registered
 * listener whether there is a question and enough answers. When defaults are seeded, the add
 * animation finishing at position 2 opens a hint popup over the first answer row. That popup
 * closes after a delay, on delete, or on detach.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.PopupWindow
import androidx.appcompat.widget.AppCompatEditText
import androidx.core.content.ContextCompat
import androidx.core.view.get
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.editor.CaptionsEditor
import app.editor3.Attachment
import app.editor3.ParticipantRole
import app.editor4.DurationProvider
import app.editor4.LineLimitWatcher
import files.AnimatorUtils
import files.AnimatorUtils.play
import files.ToastUtils
import interaction.AnswerItem
import interaction.AnswerMappers.toQuizAnswer
import interaction.BackgroundType
import interaction.BooleanCallback
import interaction.InteractionAppearanceParams
import interaction.QuizAdapter
import java.util.concurrent.atomic.AtomicLong
import res.R.array as ArrayRes
import res.R.dimen as DimenRes
import res.R.id as DraftIds
import res.R.layout as DraftLayouts
import res.R.integer as IntegerRes
import res.R.string as ShareStrings
import res.R.style as StyleRes
import views.KeyboardUtils
import views.ViewAnimUtils

class QuizView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr), CaptionsEditor {

    companion object {
        /**
         * How long the answer popup stays open before dismissPopupRunnable closes it.
         */
        private const val POPUP_ANIM_TIME_MS = 5000L
        /**
         * Passed as the first argument to play for both the shrink step and the grow step in
         * setAppearanceParams.
         */
        private const val SUBMIT_ANIM_INTERVAL_MS = 150L
    }

    /**
     * Last params given to applyAppearance, returned by getParams; null until appearance has been
     * applied.
     */
    private var appearance: InteractionAppearanceParams? = null
    /**
     * Cleared on detach. While it is null, updateSubmitState reports nothing.
     */
    private var interactionListener: BooleanCallback? = null

    /**
     * Chooses what clear does.
     */
    override var userRole = ParticipantRole.AUTHOR

    private val quizIdProvider: DurationProvider by lazy(LazyThreadSafetyMode.NONE) {
        // Seeded from the highest id of the answers shown when this is first read, or -1 when the
        // list is empty. Ids come from incrementAndGet, so a seed of -1 yields 0, 1, 2 and a seed
        // of 5 yields 6, 7.
        QuizIdGenerator(quizAdapter.currentList.maxOfOrNull { it.id } ?: -1)
    }
    /**
     * Set only when default answers are seeded, and reset by showAnswerPopup, so one seeding shows
     * the popup at most once.
     */
    private var awaitingPopup = false
    /**
     * The add handler needs both canAddAnswer and a count below the maxAnswers resource; with a
     * limit of 4 and 4 answers nothing is added. The submit state is still reported either way.
     */
    private val quizAdapter: QuizAdapter by lazy(LazyThreadSafetyMode.NONE) {
        QuizAdapter(
            context.resources.getInteger(IntegerRes.maxAnswers),
            onAddClicked = {
                if (quizAdapter.canAddAnswer() && quizAdapter.answerCount() < context.resources.getInteger(IntegerRes.maxAnswers)) {
                    // The new item takes the next generated id and the placeholder answer string.
                    quizAdapter.addAnswer(
                        AnswerItem(
                            quizIdProvider.getDuration(),
                            context.getString(ShareStrings.sdk_ve_export_post_video_query_empty_answer),
                            isNew = true
                        )
                    )
                }
                updateSubmitState()
            },
            onDeleteClicked = { dismissPopup() },
            onTextChanged = { updateSubmitState() }
        )
    }

    /**
     * Dereferences questionEditText with !!, so the question field must exist when this is first
     * read, which is in onAttachedToWindow. The line-limit handling runs first, then the submit
     * state is reported.
     */
    private val limitedTextWatcher by lazy(LazyThreadSafetyMode.NONE) {
        object : LineLimitWatcher(questionEditText!!, context.resources.getInteger(IntegerRes.maxQuestionLines)) {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                updateSubmitState()
            }
        }
    }

    /**
     * Gap between answers plus popup spacing, added back to the popup's y offset in
     * showAnswerPopup.
     */
    private val additionalVerticalOffset by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimensionPixelSize(DimenRes.answersVerticalGap) + resources.getDimensionPixelSize(
            DimenRes.popupVerticalSpacing
        )
    }

    /**
     * Difference of the two insets, doubled; insets of 16 and 12 pixels give 8.
     */
    private val additionalHorizontalOffset by lazy(LazyThreadSafetyMode.NONE) {
        (resources.getDimensionPixelSize(DimenRes.answerHorizontalInset) - resources.getDimensionPixelSize(
            DimenRes.answerInnerInset
        )) * 2
    }

    /**
     * Null if the inflated layout has no view with this id.
     */
    private val questionEditText by lazy(LazyThreadSafetyMode.NONE) {
        findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)
    }

    /**
     * The content is measured once, at the exact popup width with unbounded height, so
     * showAnswerPopup can read measuredHeight before the popup has been shown.
     */
    private val popup by lazy(LazyThreadSafetyMode.NONE) {
        PopupWindow(context).apply {
            contentView = ToastUtils.inflater(context).inflate(DraftLayouts.sdk_ve_view_answer_popup, null, false)
            width = resources.getDimensionPixelSize(DimenRes.popupWidth)
            height = ViewGroup.LayoutParams.WRAP_CONTENT
            contentView.measure(
                View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED)
            )
            animationStyle = StyleRes.Veui_Widget_Popup_Animation
            setBackgroundDrawable(ColorDrawable(0))
        }
    }


    /**
     * Kept as one instance so onDetachedFromWindow can cancel the dismissal that showAnswerPopup
     * posted.
     */
    private val dismissPopupRunnable = Runnable { dismissPopup() }

    /**
     * Only hits are stored, so a missing id is looked up again on each call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    /**
     * The non-local return inside getOrPut exits with null without storing anything. A found view
     * is cast to T unchecked.
     */
    private inline fun <reified T : View> findViewCached(id: Int): T? {
        return viewCache.getOrPut(id) { findViewById<T>(id) ?: return null } as T
    }

    /**
     * A Solid background uses one color for both gradient ends, so it draws flat. The drawable is
     * mutated first so the color change does not reach other views sharing its state.
     */
    private fun applyAppearance(params: InteractionAppearanceParams) {
        val (startColor, endColor) = when (val background = params.bgType) {
            is BackgroundType.Gradient -> background.startColor to background.endColor
            is BackgroundType.Solid -> background.color to background.color
        }

        (findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)?.background?.mutate() as GradientDrawable).colors =
            intArrayOf(ContextCompat.getColor(context, startColor), ContextCompat.getColor(context, endColor))
        findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)?.setTextColor(
            ContextCompat.getColor(
                context,
                params.textColor
            )
        )
        findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)?.setHintTextColor(
            ContextCompat.getColor(
                context,
                params.hintTextColor
            )
        )
        appearance = params
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Paired with the removal in onDetachedFromWindow, so attaching again does not register
        // the watcher twice.
        questionEditText?.addTextChangedListener(limitedTextWatcher)
    }

    /**
     * Cancels the pending auto-dismiss, closes the popup and unregisters the watcher. The listener
     * is dropped last.
     */
    override fun onDetachedFromWindow() {
        handler.removeCallbacks(dismissPopupRunnable)
        popup.dismiss()

        questionEditText?.removeTextChangedListener(limitedTextWatcher)

        super.onDetachedFromWindow()
        interactionListener = null
    }

    /**
     * Authors get the keyboard, watchers get a read-only question, and any other role gets
     * nothing.
     */
    override fun clear() {
        when (userRole) {
            ParticipantRole.AUTHOR -> showKeyboard()
            ParticipantRole.WATCHER -> disableQuestionField()
            else -> Unit
        }
    }

    /**
     * Both views are dereferenced with !!, so the question field and the answers list must exist.
     */
    override fun refresh() {
        KeyboardUtils.hideKeyboard(questionEditText!!)
        quizAdapter.refreshItems(findViewCached<RecyclerView>(DraftIds.answersRecyclerView)!!)
    }

    /**
     * Checks run in order: an empty question fails first, then too few answers. Only after both
     * pass are unsaved answers committed. An empty question with one answer reports only the
     * no-question error.
     */
    override fun requestInput(
        doOnSuccess: () -> Unit,
        doOnFailure: (result: String) -> Unit
    ) {
        when {
            questionEditText?.text.isNullOrEmpty() -> doOnFailure(context.getString(ShareStrings.sdk_ve_export_post_video_error_no_question))
            quizAdapter.isTooFewAnswers() -> doOnFailure(context.getString(ShareStrings.sdk_ve_export_post_video_error_too_few_answers))
            quizAdapter.hasUnsavedAnswers() -> {
                // Turns off item animations so the re-submitted list is applied without them.
                findViewCached<RecyclerView>(DraftIds.answersRecyclerView)?.itemAnimator = null
                quizAdapter.submitList(quizAdapter.answers) {
                    // Success is deferred to a later message-loop turn, after the list commit
                    // callback.
                    post {
                        doOnSuccess()
                    }
                }
            }

            else -> doOnSuccess()
        }
    }

    /**
     * The answers are converted with toQuizAnswer. The appearance may be null.
     */
    override fun getParams(): Attachment {
        return Attachment.QuizAttachment(
            questionEditText?.text.toString(),
            quizAdapter.answers.map { it.toQuizAnswer() },
            appearance
        )
    }

    /**
     * Attachments of any other type are ignored.
     */
    override fun setParams(value: Attachment) {
        if (value is Attachment.QuizAttachment) {
            setupViewWithParams(value)
        }
    }

    override fun setOnInteractionReadyListener(listener: BooleanCallback) {
        interactionListener = listener
    }

    /**
     * Cancels any running view animation, then shrinks to 0.9. The lambda passed third to play
     * applies the params and starts the grow back to 1.0.
     */
    override fun setAppearanceParams(params: InteractionAppearanceParams) {
        clearAnimation()
        arrayOf(ViewAnimUtils.scaleAnimator(this, 0.9f)).run {
            play(SUBMIT_ANIM_INTERVAL_MS, {}, {
                applyAppearance(params)
                arrayOf(ViewAnimUtils.scaleAnimator(this@QuizView, 1.0f))
                    .play(SUBMIT_ANIM_INTERVAL_MS, {}, {}, 0L, {})
            }, 0L, {})
        }
    }

    private fun dismissPopup() {
        popup.dismiss()
    }

    private fun showKeyboard() {
        findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)?.let {
            KeyboardUtils.showKeyboard(it)
        }
    }

    private fun disableQuestionField() {
        findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)?.run {
            isEnabled = false
        }
    }

    /**
     * Reports true only when the answer count is sufficient and the question has text. A missing
     * question field counts as empty.
     */
    private fun updateSubmitState() {
        interactionListener?.onResult(
            !quizAdapter.isTooFewAnswers() && !findViewCached<AppCompatEditText>(
                DraftIds.quizQuestionEditView
            )?.text.isNullOrEmpty()
        )
    }

    /**
     * Applies the appearance first, then the answer list, then the question, and reports the
     * submit state last so it sees the final text and list.
     */
    private fun setupViewWithParams(attachment: Attachment.QuizAttachment) {
        val answers = attachment.answers
        attachment.appearance?.let(::applyAppearance)
        findViewCached<RecyclerView>(DraftIds.answersRecyclerView)?.apply {
            // An empty answer list is replaced by the defaults and arms the popup.
            val answersItems = if (answers.isEmpty()) {
                awaitingPopup = true
                createDefaultAnswers()
            } else {
                answers.map {
                    AnswerItem(
                        it.id,
                        it.text,
                        it.isSelected
                    )
                }
            }
            quizAdapter.submitList(answersItems)
            layoutManager = LinearLayoutManager(context)
            overScrollMode = View.OVER_SCROLL_NEVER
            adapter = quizAdapter
            itemAnimator = AnswerItemAnimator()
            // With a limit of 0, views of type 0 are never kept in the pool for reuse.
            recycledViewPool.setMaxRecycledViews(
                0,
                0
            )
        }

        findViewCached<AppCompatEditText>(DraftIds.quizQuestionEditView)?.let {
            // An empty question only sets the hint; the existing text is left as it is.
            if (attachment.question.isEmpty()) {
                it.hint = context.getString(ShareStrings.sdk_ve_export_post_video_question_hint)
            } else {
                it.setText(attachment.question)
            }
        }

        updateSubmitState()
    }

    private fun createDefaultAnswers(): List<AnswerItem> {
        // Makes one new item per string in the array, each with a fresh id.
        return context.resources.getStringArray(ArrayRes.sdk_ve_export_post_video_default_answers)
            .map { AnswerItem(quizIdProvider.getDuration(), it, isNew = true) }
    }

    /**
     * Anchors to the list's child at index 0. With an anchor height of 120, a popup height of 80
     * and an extra offset of 20, yoff is -180, which puts the popup's bottom 20 pixels below the
     * anchor's top.
     */
    private fun showAnswerPopup() {
        awaitingPopup = false
        findViewCached<RecyclerView>(DraftIds.answersRecyclerView)?.apply {
            popup.showAsDropDown(
                this[0],
                additionalHorizontalOffset,
                -this[0].height - popup.contentView.measuredHeight + additionalVerticalOffset
            )
        }
        // Closes the popup automatically unless a delete or detach closes it first.
        handler.postDelayed(dismissPopupRunnable, POPUP_ANIM_TIME_MS)
    }

    inner class AnswerItemAnimator : DefaultItemAnimator() {
        /**
         * Starts each added row transparent and shifted up by addOffset. It then animates
         * translation and alpha over 250 ms and calls dispatchAddFinished when that ends.
         * Returning false means runPendingAnimations is not needed for this add.
         */
        override fun animateAdd(holder: RecyclerView.ViewHolder): Boolean {
            val itemAddOffset = holder.itemView.resources.getDimension(DimenRes.addOffset)
            holder.itemView.apply {
                alpha = 0f
                translationY = itemAddOffset * -1
                arrayOf(
                    AnimatorUtils.translationYAnimator(this, itemAddOffset),
                    AnimatorUtils.alphaAnimator(this, 1f)
                ).play(
                    250L,
                    onEnd = {
                        dispatchAddFinished(holder)
                    }
                )
            }
            return false
        }

        // Shows the answer popup once, if it is still pending
        override fun onAddFinished(viewHolder: RecyclerView.ViewHolder) {
            // Adds finishing at any other position, or once the flag has been reset, do nothing.
            if (viewHolder.bindingAdapterPosition == 2 && awaitingPopup) {
                showAnswerPopup()
            }
        }
    }

    /**
     * Hands out ids from an AtomicLong, each one greater than the last; the first call returns
     * initialValue + 1.
     */
    private class QuizIdGenerator(initialValue: Long) : DurationProvider {
        private val counter = AtomicLong(initialValue)
        override fun getDuration(): Long = counter.incrementAndGet()
    }
}

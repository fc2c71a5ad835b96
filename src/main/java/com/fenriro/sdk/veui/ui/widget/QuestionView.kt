/*
 * Shows an editable question field and an answer field, and reports through a BooleanCallback
 * whether the text being typed is non-empty. The user role picks which field the watcher,
 * validation and highlighting act on: the question field for AUTHOR, the answer field for WATCHER.
 * setParams fills the question text and colours from a QuestionAttachment, and getParams reads
 * them back. Appearance changes fade the view partly out and back in, and the colours are swapped
 * in between.
 */
package com.fenriro.sdk.veui.ui.widget

import a7.R.id as DraftIds
import a7.R.integer as IntegerRes
import a7.R.string as ShareStrings
import android.content.Context
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import app.editor.CaptionsEditor
import app.editor3.Attachment
import app.editor3.ParticipantRole
import app.editor4.LineLimitWatcher
import files.AnimatorUtils as AnimatorRunner
import interaction.BackgroundType
import interaction.BooleanCallback
import interaction.InteractionAppearanceParams
import utils.highlight
import utils.unhighlight

class QuestionView @JvmOverloads constructor(
    context: Context, attr: AttributeSet? = null, defStyleAttrs: Int = 0
) : LinearLayout(context, attr, defStyleAttrs), CaptionsEditor {

    private var appearance: InteractionAppearanceParams? = null
    private var interactionListener: BooleanCallback? = null

    /**
     * Built on first access, so it is bound to whichever field editableView returns for the role
     * at that moment. Every text change first runs the line-limit logic and then reports whether
     * the field now holds text.
     */
    private val limitedTextWatcher by lazy {
        object : LineLimitWatcher(
            editableView, context.resources.getInteger(IntegerRes.maxLines)
        ) {
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                super.onTextChanged(s, start, before, count)
                notifyInteractionListener(s?.isNotEmpty() == true)
            }
        }
    }

    override var userRole: ParticipantRole = ParticipantRole.AUTHOR

    /**
     * The text always comes from the question field, whatever the role; the appearance is the last
     * one applied, or null if none was.
     */
    override fun getParams(): Attachment = Attachment.QuestionAttachment(
            findViewById<EditText>(DraftIds.questionEditView).text.toString(), appearance
        )

    /**
     * Attachments of any other type are ignored, and nothing changes.
     */
    override fun setParams(value: Attachment) {
        if (value is Attachment.QuestionAttachment) {
            setupViewWithParams(value)
        }
    }

    /**
     * Looked up again on every access, so it follows the current userRole.
     */
    private val editableView: EditText
        get() = when (userRole) {
            ParticipantRole.AUTHOR -> findViewById(DraftIds.questionEditView)
            ParticipantRole.WATCHER -> findViewById(DraftIds.answerEditView)
        }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Attaching and detaching add and remove the same lazy watcher, so re-attaching does not
        // stack duplicate listeners.
        editableView.addTextChangedListener(limitedTextWatcher)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        editableView.removeTextChangedListener(limitedTextWatcher)
        clearAnimation()
        // Dropping the listener means later text changes report to no one until a new listener is
        // set.
        interactionListener = null
    }

    override fun setAppearanceParams(params: InteractionAppearanceParams) {
        clearAnimation()
        val alpha = 150L
        val hideCurrentView = AnimatorRunner.alphaAnimator(this, 0.9f)
        // Fades alpha to 0.9 with 150L as the timing argument. The fourth lambda applies the new
        // colours and then animates alpha back to 1 in the same way.
        AnimatorRunner.play(
            arrayOf(hideCurrentView),
            alpha,
            {},
            {
                applyAppearance(params)
                val showCurrentView = AnimatorRunner.alphaAnimator(this@QuestionView, 1f)
                AnimatorRunner.play(arrayOf(showCurrentView), alpha, {}, {}, 0L, {})
            },
            0L,
            {}
        )
    }

    override fun setOnInteractionReadyListener(listener: BooleanCallback) {
        this.interactionListener = listener
    }

    override fun clear() {
        editableView.unhighlight()
    }

    override fun refresh() {
        editableView.highlight()
    }

    override fun requestInput(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        val text = editableView.text
        // A null or empty text takes the failure path, with a message from a string resource.
        if (text?.isNotEmpty() == true) {
            doOnSuccess()
        } else {
            val errorMsg =
                context.getString(ShareStrings.noQuestionError)
            doOnFailure(errorMsg)
        }
    }

    private fun applyAppearance(params: InteractionAppearanceParams) {
        // Both cases give a pair of colour resource ids; Solid repeats one colour, so the two-stop
        // gradient is drawn as a flat fill.
        val resArgb = when (val bgType = params.bgType) {
            is BackgroundType.Gradient -> {
                Pair(
                    bgType.startColor,
                    bgType.endColor
                )
            }

            is BackgroundType.Solid -> Pair(bgType.color, bgType.color)
        }

        (background.mutate() as GradientDrawable).run {
            // The background is mutated before its colours are set, so a drawable state shared
            // with other views is not changed; it must be a GradientDrawable or the cast throws.
            val colors = intArrayOf(
                ContextCompat.getColor(context, resArgb.first),
                ContextCompat.getColor(context, resArgb.second)
            )

            setColors(colors)
        }

        findViewById<EditText>(DraftIds.questionEditView).let {
            it.setTextColor(ContextCompat.getColor(context, params.textColor))
            it.setHintTextColor(ContextCompat.getColor(context, params.hintTextColor))
        }
        findViewById<EditText>(DraftIds.answerEditView).let {
            (it.background.mutate() as GradientDrawable).setColor(
                ContextCompat.getColor(
                    context, params.answerBgColor
                )
            )
            it.setHintTextColor(ContextCompat.getColor(context, params.hintTextColor))
        }
        // Stored only after all the colours are set, so getParams returns the appearance now on
        // screen.
        appearance = params
    }

    private fun notifyInteractionListener(isReady: Boolean) {
        interactionListener?.onResult(isReady)
    }

    private fun setupViewWithParams(value: Attachment.QuestionAttachment) {
        findViewById<EditText>(DraftIds.questionEditView).setText(value.question)
        // Readiness is judged from the given question text, not from the field for the current
        // role.
        notifyInteractionListener(value.question.isNotEmpty())
        // A null appearance keeps the current colours, and this path has no fade.
        value.appearance?.let(::applyAppearance)
    }
}

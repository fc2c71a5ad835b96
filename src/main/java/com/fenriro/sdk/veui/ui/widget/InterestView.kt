/*
 * Lets a user type one interest as a caption attachment and reports the text to listeners as it
 * changes. The edit field is looked up by id on each use. onAttachedToWindow captures the field's
 * hint and registers the inner watcher. onDetachedFromWindow unregisters the watcher and drops
 * both listeners, so callers must set the listeners again after a re-attach. On each edit the
 * watcher updates padding and icons, toggles the hint, forwards the text as a query and signals
 * true for non-empty text.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatEditText
import com.fenriro.sdk.veui.R
import app.editor.CaptionsEditor
import app.editor.setPaddingAndIcons
import interaction.BooleanCallback
import interaction.QueryListener
import kotlin.LazyThreadSafetyMode.NONE
import app.editor3.Attachment
import app.editor3.Attachment.InterestAttachment
import app.editor3.InterestData
import app.editor3.ParticipantRole
import utils.highlight
import utils.unhighlight
import app.editor4.LineLimitWatcher

internal class InterestView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), CaptionsEditor {

    override var userRole: ParticipantRole = ParticipantRole.AUTHOR

    /**
     * Holds the hint as captured on attach. updateHint reads it, so updateHint must not run before
     * onAttachedToWindow assigns it, or the lateinit access throws.
     */
    private lateinit var initialHint: CharSequence
    private var interactionListener: BooleanCallback? = null
    private var queryListener: QueryListener? = null
    /**
     * Built on first attach and reused afterwards, so the same instance is added on attach and
     * removed on detach.
     */
    private val textWatcher by lazy(NONE) { InterestViewTextWatcher(findViewById(R.id.interestEditView)) }

    private fun notifyInteraction(isInteractionAvailable: Boolean) {
        interactionListener?.onResult(isInteractionAvailable)
    }

    override fun setOnInteractionReadyListener(listener: BooleanCallback) {
        interactionListener = listener
    }

    // Shows the original hint only while the field is empty
    private fun updateHint() {
        val view = findViewById<AppCompatEditText>(R.id.interestEditView)
        view.hint = if (view.text.isNullOrEmpty()) initialHint else ""
    }

    /**
     * When the view is attached, setText also fires the watcher, which applies padding and icons
     * itself. The explicit call covers the detached case, where no watcher is registered.
     */
    private fun setupWithParams(params: InterestAttachment) {
        findViewById<AppCompatEditText>(R.id.interestEditView).run {
            setText(params.interestData.interest)
            setPaddingAndIcons(params.interestData.interest)
            invalidate()
        }
    }

    override fun clear() {
        findViewById<AppCompatEditText>(R.id.interestEditView)
                .unhighlight()
    }

    override fun refresh() {
        findViewById<AppCompatEditText>(R.id.interestEditView)
                .highlight()
    }

    /**
     * Validation checks only for emptiness. An empty field calls doOnFailure with the interest
     * error string, while any text, even a single space, calls doOnSuccess.
     */
    override fun requestInput(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        val text = findViewById<AppCompatEditText>(R.id.interestEditView).text
        if (text.isNullOrEmpty()) {
            doOnFailure(context.getString(R.string.interaction_interest_err))
        } else {
            doOnSuccess()
        }
    }

    override fun getParams(): Attachment = InterestAttachment(
            interestData = InterestData(
                    findViewById<AppCompatEditText>(R.id.interestEditView).text.toString()
            )
    )

    override fun setParams(value: Attachment) {
        if (value is InterestAttachment) {
            setupWithParams(value)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        findViewById<AppCompatEditText>(R.id.interestEditView).run {
            // Captured before updateHint runs, because updateHint may replace the field's hint
            // with an empty string.
            initialHint = hint

            updateHint()
            addTextChangedListener(textWatcher)
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<AppCompatEditText>(R.id.interestEditView).removeTextChangedListener(textWatcher)
        queryListener = null
        interactionListener = null
    }

    fun setQueryListener(listener: QueryListener) {
        queryListener = listener
    }

    private inner class InterestViewTextWatcher(view: View) : LineLimitWatcher(view as AppCompatEditText) {

        /**
         * super runs first, so LineLimitWatcher's handling comes before the updates below. For
         * null text the query listener receives an empty string and notifyInteraction receives
         * false.
         */
        override fun onTextChanged(charSequence: CharSequence?, start: Int, before: Int, count: Int) {
            super.onTextChanged(charSequence, start, before, count)
            findViewById<AppCompatEditText>(R.id.interestEditView).run {
                setPaddingAndIcons(charSequence)
                updateHint()
            }
            queryListener?.onQueryChanged(charSequence?.toString().orEmpty())
            notifyInteraction(!charSequence.isNullOrEmpty())
        }
    }
}

/*
 * Edits a two-answer poll made of a question field plus positive and negative answer fields,
 * exchanged with callers as a PollAttachment. On attach each field gets its text watcher. Both
 * answer fields share one background and get a text shader built from a pre-measured diagonal
 * gradient. On detach only the watchers are removed. The watchers, background and gradients are
 * lazy with NONE, so each is built once, on first attach, and must be used only from the UI
 * thread. refresh fills empty answers with placeholders before highlighting, requestInput always
 * succeeds, and the interaction listener is ignored.
 */
package com.fenriro.sdk.veui.ui.widget

import android.content.Context
import android.graphics.LinearGradient
import android.graphics.Shader
import android.util.AttributeSet
import android.view.Gravity
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.fenriro.sdk.veui.R
import app.editor.CaptionsEditor
import app.editor.setSpacing
import interaction.BooleanCallback
import kotlin.LazyThreadSafetyMode.NONE
import app.editor3.Attachment
import app.editor3.Attachment.PollAttachment
import app.editor3.ParticipantRole
import utils.ShaderUtils
import utils.createBackground
import utils.highlight
import utils.unhighlight
import app.editor4.LineLimitWatcher

internal class PollView @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr), CaptionsEditor {

    override var userRole: ParticipantRole = ParticipantRole.AUTHOR

    /**
     * Limits the question to the line count from the max_lines integer resource; the answer fields
     * use TextFieldWatcher instead.
     */
    private val questionWatcher by lazy(NONE) {
        LineLimitWatcher(
                findViewById<AppCompatEditText>(R.id.pollQuestionView),
                resources.getInteger(R.integer.max_lines)
        )
    }

    private val positiveWatcher by lazy(NONE) {
        TextFieldWatcher(
                findViewById<AppCompatEditText>(R.id.pollPositiveEditView)
        )
    }

    private val negativeWatcher by lazy(NONE) {
        TextFieldWatcher(
                findViewById<AppCompatEditText>(R.id.pollNegativeEditView)
        )
    }

    /**
     * Built from the positive field but assigned to both answer fields in onAttachedToWindow, so
     * both views share this one drawable object.
     */
    private val answerBg by lazy(NONE) {
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).createBackground(
                fillColorRes = R.color.base_black_20_percent,
                fillCornerRadius = R.dimen.answer_corner_radius,
                strokeColorRes = R.color.base_white_70_percent,
                strokeWidthRes = R.dimen.answer_stroke_width,
                gravity = Gravity.CENTER
        )
    }

    private val positiveGradient by lazy(NONE) {
        // Measure the field up front so the gradient can be sized before layout
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).run {
            // With EXACTLY specs, the measured size equals the answer_shader_width and
            // answer_shader_height dimensions, whatever size layout gives the view later.
            measure(
                    MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelSize(R.dimen.answer_shader_width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelSize(R.dimen.answer_shader_height), MeasureSpec.EXACTLY)
            )
        }

        // Runs from the top-left corner to the measured size. A 200 by 100 pixel measure gives a
        // gradient from (0,0) to (200,100), with the start color at 0, the end color at 1, and
        // CLAMP extending the edge colors beyond that span.
        return@lazy LinearGradient(
                0f, 0f, findViewById<AppCompatEditText>(R.id.pollPositiveEditView).measuredWidth.toFloat(),
                findViewById<AppCompatEditText>(R.id.pollPositiveEditView).measuredHeight.toFloat(),
                intArrayOf(
                        ContextCompat.getColor(context, R.color.answer_positive_gradient_start),
                        ContextCompat.getColor(context, R.color.answer_positive_gradient_end)
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
        )
    }

    private val negativeGradient by lazy(NONE) {
        // Measure the field up front so the gradient can be sized before layout
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).run {
            measure(
                    MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelSize(R.dimen.answer_shader_width), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(context.resources.getDimensionPixelSize(R.dimen.answer_shader_height), MeasureSpec.EXACTLY)
            )
        }

        // Same construction as positiveGradient, measured on the negative field and using the
        // negative start and end colors.
        return@lazy LinearGradient(
                0f, 0f, findViewById<AppCompatEditText>(R.id.pollNegativeEditView).measuredWidth.toFloat(),
                findViewById<AppCompatEditText>(R.id.pollNegativeEditView).measuredHeight.toFloat(),
                intArrayOf(
                        ContextCompat.getColor(context, R.color.answer_negative_gradient_start),
                        ContextCompat.getColor(context, R.color.answer_negative_gradient_end)
                ),
                floatArrayOf(0f, 1f),
                Shader.TileMode.CLAMP
        )
    }

    /**
     * Empty strings are skipped, so the matching field keeps its current text. For example,
     * PollAttachment("Q", "", "No") leaves the positive answer as it was.
     */
    private fun setupViewWithParams(params: PollAttachment) {
        if (params.question.isNotEmpty()) {
            findViewById<AppCompatEditText>(R.id.pollQuestionView).setText(params.question)
        }
        if (params.positiveAnswer.isNotEmpty()) {
            findViewById<AppCompatEditText>(R.id.pollPositiveEditView).run {
                setText(params.positiveAnswer)
                setSpacing(params.positiveAnswer)
            }
        }
        if (params.negativeAnswer.isNotEmpty()) {
            findViewById<AppCompatEditText>(R.id.pollNegativeEditView).run {
                setText(params.negativeAnswer)
                setSpacing(params.negativeAnswer)
            }
        }
    }

    override fun clear() {
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).unhighlight()
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).unhighlight()
        findViewById<AppCompatEditText>(R.id.pollQuestionView).unhighlight()
    }

    /**
     * Placeholders are written before highlighting, so an empty answer field is highlighted
     * holding the yes or no placeholder. A non-empty field keeps its own text.
     */
    override fun refresh() {
        if (findViewById<AppCompatEditText>(R.id.pollPositiveEditView).text.isNullOrEmpty()) {
            findViewById<AppCompatEditText>(R.id.pollPositiveEditView).setText(
                    context.getString(R.string.vecore_poll_placeholder_yes)
            )
        }
        if (findViewById<AppCompatEditText>(R.id.pollNegativeEditView).text.isNullOrEmpty()) {
            findViewById<AppCompatEditText>(R.id.pollNegativeEditView).setText(
                    context.getString(R.string.vecore_poll_placeholder_no)
            )
        }
        findViewById<AppCompatEditText>(R.id.pollQuestionView).highlight()
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).highlight()
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).highlight()
    }

    /**
     * Reports success even when every field is empty.
     */
    override fun requestInput(doOnSuccess: () -> Unit, doOnFailure: (String) -> Unit) {
        doOnSuccess()
    }

    /**
     * Arguments are positional: question, positive answer, negative answer. The values include any
     * placeholders written by refresh.
     */
    override fun getParams(): Attachment {
        return PollAttachment(
                findViewById<AppCompatEditText>(R.id.pollQuestionView).text.toString(),
                findViewById<AppCompatEditText>(R.id.pollPositiveEditView).text.toString(),
                findViewById<AppCompatEditText>(R.id.pollNegativeEditView).text.toString()
        )
    }

    override fun setParams(value: Attachment) {
        if (value is PollAttachment) {
            setupViewWithParams(value)
        }
    }

    /**
     * The listener passed here is never stored or called by this view.
     */
    override fun setOnInteractionReadyListener(listener: BooleanCallback) {
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Each attach adds the same lazy watcher instance that onDetachedFromWindow removes, which
        // keeps each field to one copy across detach and re-attach cycles.
        findViewById<AppCompatEditText>(R.id.pollQuestionView).addTextChangedListener(questionWatcher)
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).run {
            addTextChangedListener(positiveWatcher)
            background = answerBg
            // A shader on the text paint makes the answer text draw with the gradient, after the
            // gradient passes through ShaderUtils.rotate with an angle of 45.
            paint.shader = ShaderUtils.rotate(positiveGradient, 45f)
        }
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).run {
            addTextChangedListener(negativeWatcher)
            background = answerBg
            paint.shader = ShaderUtils.rotate(negativeGradient, 45f)
        }
    }

    /**
     * Only the watchers are removed. The background and shaders stay on the fields, and the same
     * lazy values are reused on the next attach.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        findViewById<AppCompatEditText>(R.id.pollQuestionView).removeTextChangedListener(questionWatcher)
        findViewById<AppCompatEditText>(R.id.pollPositiveEditView).removeTextChangedListener(positiveWatcher)
        findViewById<AppCompatEditText>(R.id.pollNegativeEditView).removeTextChangedListener(negativeWatcher)
    }

    companion object
}

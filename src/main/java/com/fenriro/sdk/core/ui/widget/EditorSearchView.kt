/*
 * A search field built from an inflated layout that holds an EditText, a clear button and a cancel
 * button, all styled from XML attributes in init. Text edits show the clear button whenever the
 * field has text, and focus on the field shows the cancel button; clear empties the text, while
 * cancel also drops focus. Every child lookup goes through findCachedView, so the layout must be
 * inflated before any of them. The text property, paste from the context menu and the length
 * filter all keep the text within maxLength.
 */
package com.fenriro.sdk.core.ui.widget

import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.View
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.constraintlayout.widget.ConstraintLayout
import files.setIcon
import app.ui2.addDelayedTextListener
import ui.R.drawable as DrawableResIds
import ui.R.id as IdResIds
import ui.R.layout as LayoutResIds
import app.ui.R.string as StringResIds
import ui.R.styleable as StyleableResIds

class EditorSearchView @JvmOverloads constructor(
    context: Context,
    attr: AttributeSet? = null,
    defStyle: Int = 0
) : ConstraintLayout(context, attr, defStyle) {

    companion object {
        /**
         * Used whenever the XML does not set editor_search_max_length.
         */
        private const val DEFAULT_MAX_LENGTH = 50
    }

    // Max length of characters allowed. Can be overriden in xml
    private var maxLength = DEFAULT_MAX_LENGTH

    /**
     * Maps a child view id to the view found for it; only views that were found are stored, so an
     * id that is not found is searched again on every call.
     */
    private val viewCache = mutableMapOf<Int, View>()

    init {
        // Must run first, because every findCachedView call below looks up children of this
        // layout.
        inflate(context, LayoutResIds.editor_search_view, this)

        // The typed array is read by all the attribute lookups below and is recycled only after
        // the last of them.
        val ta = context.obtainStyledAttributes(attr, StyleableResIds.EditorSearchView)

        // A resource id of 0 leaves the field with no start drawable.
        val icon = ta.getResourceId(StyleableResIds.EditorSearchView_editor_search_icon, 0)
        val text_edit = findCachedView<EditText>(IdResIds.editorSearchTextView).apply {
            setCompoundDrawablesRelativeWithIntrinsicBounds(icon, 0, 0, 0)
        }

        val hint = ta.getString(StyleableResIds.EditorSearchView_editor_search_hint) ?: ""
        text_edit.hint = hint

        text_edit.setBackgroundResource(
            ta.getResourceId(
                StyleableResIds.EditorSearchView_editor_search_background,
                0
            )
        )
        // The tint color defaults to 0 when the attribute is unset.
        text_edit.backgroundTintList =
            ColorStateList.valueOf(ta.getColor(StyleableResIds.EditorSearchView_editor_search_background_tint, 0))
        text_edit.setHintTextColor(ta.getColorStateList(StyleableResIds.EditorSearchView_editor_search_hint_color))

        val cancelText = ta.getString(StyleableResIds.EditorSearchView_editor_search_cancel_text) ?: ""
        val cancel_view = findCachedView<TextView>(IdResIds.editorSearchCancelButton).also {
            it.text = cancelText
            val cancelIcon =
                ta.getResourceId(StyleableResIds.EditorSearchView_editor_search_cancel_icon, DrawableResIds.editor_search_cancel)
            it.setIcon(cancelIcon)
        }

        ta.getResourceId(StyleableResIds.EditorSearchView_editor_search_cursor_drawable, 0).also { cursor ->
            text_edit.apply {
                // A value of 0 means the attribute is absent, so the platform's default cursor is
                // kept.
                if (cursor != 0) {
                    setCursorDrawable(cursor)
                }
            }
        }

        maxLength = ta.getInteger(StyleableResIds.EditorSearchView_editor_search_max_length, DEFAULT_MAX_LENGTH)
        with(text_edit) {
            // Limits the field to maxLength characters; the paste path in onCreateContextMenu cuts
            // clipboard text to the same limit.
            filters = arrayOf(InputFilter.LengthFilter(maxLength))
        }

        ta.recycle()

        text_edit.addTextChangedListener(
            object : TextWatcher {
                override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun onTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
                }

                override fun afterTextChanged(p0: Editable?) {
                    // A null or empty result hides the clear button with GONE, so it takes no
                    // space.
                    findCachedView<AppCompatImageButton>(IdResIds.editorSearchClearButton).visibility = if (p0.isNullOrEmpty()) GONE else VISIBLE
                }
            }
        )

        // Calling this view's setOnFocusChangeListener later replaces this listener, because that
        // override sets the listener on the same EditText.
        text_edit.setOnFocusChangeListener { p0, p1 ->
            cancel_view.visibility = if (p1) VISIBLE else GONE
        }

        findCachedView<AppCompatImageButton>(IdResIds.editorSearchClearButton).setOnClickListener {
            // Goes through the text property, so the cursor is also moved to the end, and the text
            // watcher then hides this button.
            text = ""
        }

        cancel_view.setOnClickListener {
            text = ""
            // Losing focus also fires the focus listener, which hides the cancel view as well.
            text_edit.clearFocus()
            it.visibility = GONE
        }
    }

    /**
     * On API 29 and up the public setter is used; below that the private cursor field is set by
     * reflection, and runCatching drops any failure, which leaves the default cursor.
     */
    private fun setCursorDrawable(drawableId: Int) {
        // Api >= 29
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            findCachedView<EditText>(IdResIds.editorSearchTextView).setTextCursorDrawable(drawableId)
        } else {
            // Some way for Api < 29
            runCatching {
                val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
                field.isAccessible = true
                field.set(findCachedView<EditText>(IdResIds.editorSearchTextView), drawableId)
            }
        }
    }

    /**
     * Each string delivered by addDelayedTextListener is passed on to the caller's listener.
     */
    fun setDebouncedTextListener(debounceTimeMillis: Long, listener: (String) -> Unit) {
        val editText = findCachedView<EditText>(IdResIds.editorSearchTextView)
        editText.addDelayedTextListener(debounceTimeMillis) {
            listener(it)
        }
    }

    /**
     * Focus listeners are read from and written to the inner EditText, not to this container.
     */
    override fun getOnFocusChangeListener(): OnFocusChangeListener? =
        findCachedView<EditText>(IdResIds.editorSearchTextView).onFocusChangeListener

    override fun setOnFocusChangeListener(listener: OnFocusChangeListener?) {
        findCachedView<EditText>(IdResIds.editorSearchTextView).onFocusChangeListener = listener
    }

    /**
     * Reads as an empty string when the EditText's text is null.
     */
    var text: String
        get() = findCachedView<EditText>(IdResIds.editorSearchTextView).text?.toString() ?: ""
        set(value) {
            findCachedView<EditText>(IdResIds.editorSearchTextView).apply {
                setText(value)
                // Puts the cursor after the last character; for example, setting "abc" places it
                // at index 3.
                setSelection(value.length)
            }
        }

    /**
     * A Paste item is added only when the clipboard's first item turns into non-empty text.
     */
    override fun onCreateContextMenu(menu: ContextMenu?) {
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = clipboard.primaryClip
        val clipText = clip?.getItemAt(0)?.coerceToText(context)
        if (clipText != null) {
            if (clipText.isNotEmpty()) {
                menu?.add(
                    0,
                    IdResIds.pasteMenuItem,
                    0,
                    context.getString(StringResIds.paste)
                )?.setOnMenuItemClickListener {
                    text = clipText.toString().let {
                        // For example, with maxLength 50, an 80-character clip is cut by
                        // slice(0..49) to its first 50 characters.
                        return@let if (it.length > maxLength) {
                            it.slice(0..maxLength.dec())
                        } else {
                            it
                        }
                    }

                    // Returning true marks the menu click as handled.
                    true
                }
            }
        }
    }

    /**
     * When deactivated, the container cannot take focus and the field's input type becomes
     * TYPE_NULL.
     */
    override fun setActivated(activated: Boolean) {
        super.setActivated(activated)
        isFocusable = activated
        isFocusableInTouchMode = activated
        findCachedView<EditText>(IdResIds.editorSearchTextView).inputType = if (activated) {
            InputType.TYPE_CLASS_TEXT
        } else {
            InputType.TYPE_NULL
        }

    }

    fun setHint(hint: String) {
        findCachedView<EditText>(IdResIds.editorSearchTextView).hint = hint
    }

    /**
     * The listener runs only for IME_ACTION_DONE, and its result decides whether the action counts
     * as handled; any other action is reported as handled without calling the listener.
     */
    fun setOnDoneActionListener(listener: () -> Boolean) {
        findCachedView<EditText>(IdResIds.editorSearchTextView).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> listener()
                else -> true
            }
        }
    }

    // Looks up a child view once and keeps it for later calls
    @Suppress("UNCHECKED_CAST")
    fun <T : View> findCachedView(id: Int): T {
        var res = viewCache[id]
        if (res == null) {
            res = findViewById<View>(id)
            // A missing view is not stored, so a later call looks for it again.
            if (res != null) {
                viewCache[id] = res
            }
        }
        // The cast is unchecked, so asking for the wrong view type fails where the result is used,
        // not here.
        return res as T
    }
}

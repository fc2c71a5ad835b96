/*
 * A search box built from an inflated layout that holds an EditText, a clear icon (imageView) and
 * a cancel label (textView). At construction, styled attributes set the search icon, the underline
 * tint and the cursor drawable, and a text watcher shows the clear icon only while the text is
 * non-empty. Text, hint, focus listener and editor actions are forwarded to the inner EditText, so
 * callers can treat the whole view as the field. The cancel label clears the text, hides itself
 * and the clear icon, drops focus, closes the keyboard, and only then calls the listener set
 * through setCancelButtonClickListener.
 */
package com.fenriro.sdk.garnerex.ui.musiclibrary.widget

import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.os.Build
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.ContextMenu
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import app.ui.binding.LayoutBinding
import editor.R
import files.setClickListener as setOnClickAction

class MusicLibrarySearchView(
	context: Context,
	attrs: AttributeSet? = null,
	defStyleAttr: Int = 0
) : ConstraintLayout(context, attrs, defStyleAttr) {

	constructor(context: Context, attrs: AttributeSet?) : this(context, attrs, 0)

	/**
	 * Inflated once during construction; every public member reads or writes these child views.
	 */
	private val binding = LayoutBinding.inflate(
			LayoutInflater.from(context), this
	)

	/**
	 * Stays null until setCancelButtonClickListener is called; until then, cancel does its other
	 * steps without a callback.
	 */
	private var cancelButtonClickListener: (() -> Unit)? = null

	init {
		// All three attributes are read before recycle runs further down, since the TypedArray
		// must not be used after it is recycled.
		val typedArray = context.obtainStyledAttributes(attrs, R.styleable.EditorSearchView)
		// A missing searchIcon gives id 0, which sets no start drawable.
		binding.editText.setCompoundDrawablesRelativeWithIntrinsicBounds(
				typedArray.getResourceId(R.styleable.EditorSearchView_searchIcon, 0),
				0,
				0,
				0
		)
		// A missing searchLineColor yields color 0, which is fully transparent, so the underline
		// tint becomes invisible.
		typedArray.getColor(R.styleable.EditorSearchView_searchLineColor, 0).let {
			binding.editText.backgroundTintList = ColorStateList.valueOf(it)
		}
		// Only a non-zero resource id is applied; otherwise the platform's default cursor stays.
		typedArray.getResourceId(R.styleable.EditorSearchView_searchCursorDrawable, 0)
				.takeIf { it != 0 }
				?.let { setCursorDrawable(it) }
		typedArray.recycle()

		binding.editText.addTextChangedListener(SearchTextWatcher(binding))
		// Emptying the text makes the watcher's afterTextChanged hide this same icon.
		binding.imageView.setOnClickListener { text = "" }
		binding.textView.setOnClickAction {
			text = ""
			binding.imageView.isVisible = false
			binding.editText.clearFocus()
			it.isVisible = false
			val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
			// The keyboard is closed through the clicked label's window token.
			imm.hideSoftInputFromWindow(it.windowToken, 0)
			cancelButtonClickListener?.invoke()
		}
	}

	private fun setCursorDrawable(@DrawableRes id: Int) {
		// setTextCursorDrawable exists only from API 29 (Q).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			binding.editText.setTextCursorDrawable(id)
		} else {
			// Older platforms only expose the cursor drawable through a private TextView field
			runCatching {
				// Any failure in the reflective lookup or set is swallowed by runCatching, and the
				// cursor is left unchanged.
				val field = TextView::class.java.getDeclaredField("mCursorDrawableRes")
				field.isAccessible = true
				field.set(binding.editText, id)
			}
		}
	}

	val editText: EditText
		get() = binding.editText

	/**
	 * Getting and setting the focus listener both act on the EditText, not on this layout.
	 */
	override fun getOnFocusChangeListener(): OnFocusChangeListener? = binding.editText.onFocusChangeListener

	var text: String
		get() = binding.editText.text?.toString() ?: ""
		set(value) {
			binding.editText.setText(value)
			// Puts the caret after the last character: setting "abc" places it at index 3.
			binding.editText.setSelection(value.length)
		}

	override fun onCreateContextMenu(menu: ContextMenu?) {
		val clipboardManager = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
		// Only the first clip item is used; a null clip, a null item or empty text adds no Paste
		// entry.
		clipboardManager.primaryClip?.getItemAt(0)?.coerceToText(context)?.let { clipText ->
			if (clipText.isNotEmpty()) {
				menu?.add(0, R.id.menu_item_paste, 0, context.getString(R.string.paste))
						?.setOnMenuItemClickListener {
							text = clipText.toString()
							true
						}
			}
		}
	}

	override fun setActivated(activated: Boolean) {
		super.setActivated(activated)
		// When deactivated, the view is not focusable and the input type is 0 (TYPE_NULL), so
		// typing is blocked; activating restores TYPE_CLASS_TEXT.
		isFocusable = activated
		isFocusableInTouchMode = activated
		binding.editText.inputType = if (activated) InputType.TYPE_CLASS_TEXT else 0
	}

	fun setCancelButtonClickListener(listener: () -> Unit) {
		this.cancelButtonClickListener = listener
	}

	fun setCancelButtonVisibility(isVisible: Boolean) {
		binding.textView.isVisible = isVisible
	}

	fun setHint(hint: String) {
		binding.editText.hint = hint
	}

	fun setOnDoneActionListener(listener: () -> Boolean) {
		// Replaces any earlier editor-action listener. The callback's result is returned only for
		// Done; every other action reports true, so it counts as consumed.
		binding.editText.setOnEditorActionListener { _, actionId, _ ->
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				return@setOnEditorActionListener listener()
			}
			true
		}
	}

	override fun setOnFocusChangeListener(l: OnFocusChangeListener?) {
		binding.editText.onFocusChangeListener = l
	}

	private class SearchTextWatcher(
		private val binding: LayoutBinding
	) : TextWatcher {

		override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
			// no-op
		}

		override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
			// no-op
		}

		override fun afterTextChanged(s: Editable?) {
			// The clear icon is visible only while the field holds at least one character.
			binding.imageView.isVisible = !s.isNullOrEmpty()
		}
	}
}

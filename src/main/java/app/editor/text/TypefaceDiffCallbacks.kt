/*
 * Uses the typefaces' equals for both item identity and content, so any change in an entry makes
 * DiffUtil treat it as removed and reinserted instead of updated in place.
 */
package app.editor.text

import androidx.recyclerview.widget.DiffUtil
import app.textoverlay.TextOnVideoTypeface

internal val typefaceDiffCallback = object : DiffUtil.ItemCallback<TextOnVideoTypeface>() {
    override fun areItemsTheSame(oldItem: TextOnVideoTypeface, newItem: TextOnVideoTypeface): Boolean {
        return oldItem == newItem
    }

    override fun areContentsTheSame(oldItem: TextOnVideoTypeface, newItem: TextOnVideoTypeface): Boolean {
        return oldItem == newItem
    }
}

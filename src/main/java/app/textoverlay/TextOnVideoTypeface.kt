/*
 * Pairs a system font's map key with its loaded Typeface.
 */
package app.textoverlay

import android.graphics.Typeface

data class TextOnVideoTypeface(val name: String, val typeface: Typeface)

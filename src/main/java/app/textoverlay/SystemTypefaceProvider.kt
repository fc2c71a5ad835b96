/*
 * Supplies text-overlay typefaces by reading the platform's private system font map once, when the
 * provider is constructed, and pairing each usable entry with its name.
 */
package app.textoverlay

import android.annotation.SuppressLint
import android.graphics.Typeface
import android.util.Log
import app.editor4.ItemsProvider

internal class SystemTypefaceProvider : ItemsProvider {

    // Reads the hidden system font map through reflection.
    @SuppressLint("DiscouragedPrivateApi")
    private val typefaces: List<TextOnVideoTypeface> = try {
        val defaultTypeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        // The field is private to Typeface, so access is forced; a missing field or a failed cast
        // is caught below.
        val systemFontMap = defaultTypeface::class.java
            .getDeclaredField("sSystemFontMap")
            .apply { isAccessible = true }[defaultTypeface] as Map<*, *>

        systemFontMap.mapNotNull { (name, typeface) ->
            when {
                // Entries with a non-String key or non-Typeface value are skipped rather than
                // failing the whole list.
                name !is String -> null
                typeface !is Typeface -> null
                else -> TextOnVideoTypeface(name, typeface)
            }
        }
    } catch (e: Exception) {
        // On any exception the provider exposes an empty list, so callers must cope with having no
        // fonts.
        Log.e("TypefaceProvider", "Error while loading system fonts", e)
        emptyList()
    }

    override val items: List<TextOnVideoTypeface> get() = typefaces
}

/*
 * A language in the list and whether it is selected.
 */
package app.captions.model

import app.captions2.Language

data class LanguageItem(val language: Language, val isSelected: Boolean)

package app.params

/**
 * Text the user typed for the text slot at index of the current AR mask.
 */
data class TextOnMaskInfo(val text: String, val index: Int)

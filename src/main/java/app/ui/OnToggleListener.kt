package app.ui

/**
 * Receives the new checked state each time the toggle changes.
 */
interface OnToggleListener {

    /**
     * Callback method triggered when checked state changed.
     *
     * @param isOn state changed to/from checked or unchecked.
     */
    fun onCheckedChanged(isOn: Boolean)
}

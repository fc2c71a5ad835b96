package app.ui

/**
 * Listener interface for confirmation actions
 */
interface OnConfirmListener {
    /**
     * Called when user confirms an action
     */
    fun onConfirm()
}

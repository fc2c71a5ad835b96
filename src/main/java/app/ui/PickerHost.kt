package app.ui

/**
 * Marks a host whose track picker also offers the volume control.
 */
interface PickerHost

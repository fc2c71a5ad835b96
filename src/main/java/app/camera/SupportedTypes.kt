package app.camera

import app.camera2.RecordMode

/**
 * The record modes the camera offers.
 */
interface SupportedTypes {
    fun supportedTypes(): Set<RecordMode>
}

/*
 * Models an upload outcome as idle, missing file, or success with a location.
 */
package app.captions3

sealed class UploadResult {
    object Idle : UploadResult()
    object FileMissing : UploadResult()
    data class Success(val location: String) : UploadResult()
}

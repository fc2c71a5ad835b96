/*
 * Loader contract: upload sends an audio file and reports an UploadResult, and transcribe returns
 * the captions state for a location.
 */
package app.captions3

import app.captions2.Language
import java.io.File

internal interface CaptionsLoader {

    suspend fun transcribe(location: String): CaptionsState

    suspend fun upload(audioSource: File, language: Language, key: String): UploadResult
}

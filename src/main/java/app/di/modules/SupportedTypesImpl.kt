package app.di.modules

import app.camera.SupportedTypes
import app.camera2.RecordMode

class SupportedTypesImpl : SupportedTypes {
  /**
   * Video and Photo are reported, and the set is read-only.
   */
  private val types = setOf<RecordMode>(RecordMode.Video, RecordMode.Photo)

  override fun supportedTypes() = types
}

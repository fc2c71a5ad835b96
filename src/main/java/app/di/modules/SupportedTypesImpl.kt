package app.di.modules

import app.camera.SupportedTypes
import app.camera2.ExportState

class SupportedTypesImpl : SupportedTypes {
  /**
   * Only Success and Failure are reported, and the set is read-only.
   */
  private val types = setOf<ExportState>(ExportState.Success, ExportState.Failure)

  override fun supportedTypes() = types
}

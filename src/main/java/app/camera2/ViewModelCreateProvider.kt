package app.camera2

import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStoreOwner

class ViewModelCreateProvider(
    private val ownerProducer: () -> ViewModelStoreOwner,
    private val qualifier: gu.a_2?,
    private val parameters: (() -> Any?)?,
    private val scope: iu.a_2?
) : () -> ViewModelProvider.Factory {
    /**
     * The owner is produced at invoke time, not construction, so an owner created later still
     * works.
     */
    override fun invoke(): ViewModelProvider.Factory = vt.a_2.a(
        ownerProducer(),
        CameraViewModel::class,
        qualifier,
        parameters,
        null,
        scope
    )
}

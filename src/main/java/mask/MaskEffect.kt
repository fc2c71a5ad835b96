package mask

import android.net.Uri
import android.util.Size
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.effects.ve.mask.MaskDrawable
import java.util.UUID

/**
 * An AR mask to apply (effect type 4), by the location of its unpacked folder. The face-AR engine
 * that draws it cannot be had, so its renderer draws nothing.
 */
data class MaskEffect(val uri: Uri) : MaskDrawable {
    override val uuid: UUID = UUID.randomUUID()
    override val type: Int get() = 4
    override val name: String get() = uri.lastPathSegment.orEmpty()
    override val cacheKey: String get() = uri.toString()
    override val renderParamsProvider: RenderParamsProvider get() = RenderParamsProvider { null }

    override fun createEffectRenderer(size: Size): EffectRenderer = object : EffectRenderer {}
}

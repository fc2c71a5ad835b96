package com.fenriro.sdk.effects.ve.`object`

import android.content.Context
import android.net.Uri
import android.util.Size
import com.bumptech.glide.Glide
import com.bumptech.glide.gifdecoder.GifDecoder
import com.bumptech.glide.gifdecoder.StandardGifDecoder
import com.bumptech.glide.load.resource.gif.GifBitmapProvider
import com.fenriro.sdk.core.effects.EffectRenderer
import com.fenriro.sdk.core.effects.RenderParamsProvider
import com.fenriro.sdk.core.effects.RenderableEffectDrawable
import com.fenriro.sdk.core.effects.TranscribeResponse
import app.effects2.Provider
import java.util.UUID

fun interface GifDecoderProvider {
    fun provide(uri: Uri): GifDecoder
}

/** Reads the GIF at a uri with Glide's decoder, its frames from Glide's bitmap pool. */
class GlideGifDecoderProvider(private val context: Context) : GifDecoderProvider {
    override fun provide(uri: Uri): GifDecoder {
        val glide = Glide.get(context)
        val bytes = requireNotNull(context.contentResolver.openInputStream(uri)) { "Cannot open $uri" }.use { it.readBytes() }
        return StandardGifDecoder(GifBitmapProvider(glide.bitmapPool, glide.arrayPool)).apply { read(bytes) }
    }
}

/**
 * A GIF at uri drawn over the video at the quad its params give; each renderer starts at the
 * first frame.
 */
class UriEffect(
    override val uuid: UUID,
    private val gifDecoderProvider: GifDecoderProvider,
    val uri: Uri,
    private val params: TranscribeResponse
) : RenderableEffectDrawable, Provider<RenderableEffectDrawable> {
    override val type: Int
        get() = 7

    override val cacheKey: String
        get() = uri.toString()

    override val renderParamsProvider: RenderParamsProvider = params

    override fun createEffectRenderer(size: Size): EffectRenderer {
        val decoder = gifDecoderProvider.provide(uri)
        decoder.advance()
        return BitmapRenderer(requireNotNull(decoder.nextFrame) { "Cannot decode $uri" }, size)
    }

    /** The export's copy, on a quad of its own (as BitmapEffect's). */
    override fun provide(): RenderableEffectDrawable = UriEffect(uuid, gifDecoderProvider, uri, params.copyQuad())
}

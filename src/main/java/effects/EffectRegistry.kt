/*
 * Keeps a catalogue of effect descriptors keyed by numeric id, plus factory functions that build
 * drawables from bitmaps, URIs and video frames. There are four category maps: visual (1xx), speed
 * (2xx), equalizer (3xx) and transition (4xx). Each map pairs an id with a class and a string
 * identifier, and allEffects merges them for reverse lookups by class. The public getters
 * intersect the ids granted by LicenseController.license.postProcessingEffects with one category
 * map. Each surviving VideoEffect is wrapped in a provider built with the caller's Context, while
 * transitions skip the license check. gifDecoderProvider must be assigned before createUriEffect
 * is called.
 */
package effects

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Size

import com.fenriro.sdk.core.effects.EqualizerEffect
import com.fenriro.sdk.core.effects.Effect2
import com.fenriro.sdk.core.effects.RenderableEffectDrawable as FenneNor
import com.fenriro.sdk.core.effects.TranscribeResponse
import com.fenriro.sdk.effects.ve.equalizer.BaritoneEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.BaseEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EchoEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.ElfEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.EqualizerEffectProvider
import com.fenriro.sdk.effects.ve.equalizer.GiantEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.RobotEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.SquirrelEqualizerEffect
import com.fenriro.sdk.effects.ve.equalizer.VibratoEqualizerEffect
import com.fenriro.sdk.effects.ve.`object`.BitmapEffect
import com.fenriro.sdk.effects.ve.`object`.BitmapImageEffect
import com.fenriro.sdk.effects.ve.`object`.GifDecoderProvider
import com.fenriro.sdk.effects.ve.`object`.UriEffect
import com.fenriro.sdk.effects.ve.transitions.BaseTransitionEffectDrawable
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProvider
import com.fenriro.sdk.effects.ve.transitions.TransitionEffectProviderImpl
import com.fenriro.sdk.effects.ve.transitions.fade.FadeTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrolldown.ScrollDownTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollleft.ScrollLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollright.ScrollRightTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.scrollup.ScrollUpTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.spinright.SpinTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipdown.WhipDownTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipleft.WhipLeftTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipright.WhipRightTransitionDrawable
import com.fenriro.sdk.effects.ve.transitions.whipup.WhipUpTransitionDrawable
import com.fenriro.sdk.effects.ve.visual.BaseVisualEffectDrawable
import com.fenriro.sdk.effects.ve.visual.FxEffectProvider
import com.fenriro.sdk.effects.ve.visual.acid.AcidDrawable
import com.fenriro.sdk.effects.ve.visual.cathode.CathodeDrawable
import com.fenriro.sdk.effects.ve.visual.flash.FlashDrawable
import com.fenriro.sdk.effects.ve.visual.glitch.Glitch2Drawable
import com.fenriro.sdk.effects.ve.visual.glitch.Glitch3Drawable
import com.fenriro.sdk.effects.ve.visual.glitch.GlitchDrawable
import com.fenriro.sdk.effects.ve.visual.heatmap.HeatMapDrawable
import com.fenriro.sdk.effects.ve.visual.kaleidoscope.DSLRKaleidoscopeDrawable
import com.fenriro.sdk.effects.ve.visual.kaleidoscope.KaleidoscopeDrawable
import com.fenriro.sdk.effects.ve.visual.lumiere.LumiereDrawable
import com.fenriro.sdk.effects.ve.visual.pixel.PixelDynamicDrawable
import com.fenriro.sdk.effects.ve.visual.pixel.PixelStaticDrawable
import com.fenriro.sdk.effects.ve.visual.polaroid.PolaroidDrawable
import com.fenriro.sdk.effects.ve.visual.rave.RaveDrawable
import com.fenriro.sdk.effects.ve.visual.soul.SoulDrawable
import com.fenriro.sdk.effects.ve.visual.stars.StarsDrawable
import com.fenriro.sdk.effects.ve.visual.transition.Transition1Drawable
import com.fenriro.sdk.effects.ve.visual.transition.Transition4Drawable
import com.fenriro.sdk.effects.ve.visual.tvfoam.TVFoamDrawable
import com.fenriro.sdk.effects.ve.visual.twitch.TwitchDrawable
import com.fenriro.sdk.effects.ve.visual.vhs.DVCamDrawable
import com.fenriro.sdk.effects.ve.visual.vhs.VHS2Drawable
import com.fenriro.sdk.effects.ve.visual.vhs.VHSDrawable
import com.fenriro.sdk.effects.ve.visual.zoom.Zoom2Drawable
import com.fenriro.sdk.effects.ve.visual.zoom.ZoomDrawable

import java.io.FileInputStream
import java.util.UUID

import kotlin.properties.Delegates

import square.SquareBitmapEffect

import videoframe.VideoFrameEffect

import effects2.BaseEffect
import effects2.EffectItemProvider
import effects2.RapidSpeedEffect
import effects2.SlowMotionEffect

import app.config.LicenseController

import app.ui2.TimeUtils.longMillisToSeconds

/**
 * Singleton whose lookup tables are built once at initialization; gifDecoderProvider is its only
 * mutable state.
 */
object EffectRegistry {
    /**
     * Keys 101–127 (118 and 119 absent) are the ids matched against the license set; mapOf keeps
     * insertion order, so visual lists built from this map come out in this ascending order.
     */
    private val visualEffects: Map<Long, VideoEffect<out BaseVisualEffectDrawable>> = mapOf(
        101L to VideoEffect(AcidDrawable::class.java, "acid_whip"),
        102L to VideoEffect(CathodeDrawable::class.java, "cathode"),
        103L to VideoEffect(FlashDrawable::class.java, "flash"),
        104L to VideoEffect(GlitchDrawable::class.java, "glitch"),
        105L to VideoEffect(Glitch2Drawable::class.java, "glitch2"),
        106L to VideoEffect(Glitch3Drawable::class.java, "glitch3"),
        107L to VideoEffect(HeatMapDrawable::class.java, "heat_map"),
        108L to VideoEffect(DSLRKaleidoscopeDrawable::class.java, "dslr_kaleidoscope"),
        109L to VideoEffect(KaleidoscopeDrawable::class.java, "kaleidoscope"),
        110L to VideoEffect(LumiereDrawable::class.java, "lumiere"),
        111L to VideoEffect(PixelDynamicDrawable::class.java, "pixel_dynamic"),
        112L to VideoEffect(PixelStaticDrawable::class.java, "pixel_static"),
        113L to VideoEffect(PolaroidDrawable::class.java, "polaroid"),
        114L to VideoEffect(RaveDrawable::class.java, "rave"),
        115L to VideoEffect(SoulDrawable::class.java, "soul"),
        116L to VideoEffect(StarsDrawable::class.java, "stars"),
        117L to VideoEffect(Transition1Drawable::class.java, "transition1"),
        120L to VideoEffect(Transition4Drawable::class.java, "transition4"),
        121L to VideoEffect(TVFoamDrawable::class.java, "tv_foam"),
        122L to VideoEffect(DVCamDrawable::class.java, "dv_cam"),
        123L to VideoEffect(VHSDrawable::class.java, "vhs"),
        124L to VideoEffect(VHS2Drawable::class.java, "vhs2"),
        125L to VideoEffect(ZoomDrawable::class.java, "zoom"),
        126L to VideoEffect(Zoom2Drawable::class.java, "zoom2"),
        127L to VideoEffect(TwitchDrawable::class.java, "twitch"),
    )

    /**
     * Speed ids are 201–202; lists built from this map are re-sorted by ResourceIdComparator, so
     * declaration order does not matter here.
     */
    private val speedEffects: Map<Long, VideoEffect<out BaseEffect>> = mapOf(
        201L to VideoEffect(RapidSpeedEffect::class.java, "rapid"),
        202L to VideoEffect(SlowMotionEffect::class.java, "slow_motion")
    )

    /**
     * 303 is declared first, and filtering keeps insertion order, so elf precedes baritone
     * whenever both are licensed.
     */
    private val equalizerEffects: Map<Long, VideoEffect<out BaseEqualizerEffect>> = mapOf(
        303L to VideoEffect(ElfEqualizerEffect::class.java, "elf"),
        301L to VideoEffect(BaritoneEqualizerEffect::class.java, "baritone"),
        302L to VideoEffect(EchoEqualizerEffect::class.java, "echo"),
        304L to VideoEffect(GiantEqualizerEffect::class.java, "giant"),
        305L to VideoEffect(RobotEqualizerEffect::class.java, "robot"),
        306L to VideoEffect(SquirrelEqualizerEffect::class.java, "squirrel"),
        307L to VideoEffect(VibratoEqualizerEffect::class.java, "vibrato")
    )

    /**
     * The full transition set 401–410, which getTransitionEffects exposes without consulting the
     * license.
     */
    private val transitionEffects: Map<Long, VideoEffect<out BaseTransitionEffectDrawable>> = mapOf(
        401L to VideoEffect(WhipUpTransitionDrawable::class.java, "whip_up"),
        402L to VideoEffect(WhipDownTransitionDrawable::class.java, "whip_down"),
        403L to VideoEffect(WhipLeftTransitionDrawable::class.java, "whip_left"),
        404L to VideoEffect(WhipRightTransitionDrawable::class.java, "whip_right"),
        405L to VideoEffect(ScrollUpTransitionDrawable::class.java, "scroll_up"),
        406L to VideoEffect(ScrollDownTransitionDrawable::class.java, "scroll_down"),
        407L to VideoEffect(ScrollLeftTransitionDrawable::class.java, "scroll_left"),
        408L to VideoEffect(ScrollRightTransitionDrawable::class.java, "scroll_right"),
        409L to VideoEffect(SpinTransitionDrawable::class.java, "spin"),
        410L to VideoEffect(FadeTransitionDrawable::class.java, "fade")
    )

    /**
     * A subset of transitionEffects (the four scroll directions plus fade) under the same ids; it
     * is not part of allEffects.
     */
    private val scrollTransitionEffects: Map<Long, VideoEffect<out BaseTransitionEffectDrawable>> =
        mapOf(
            405L to VideoEffect(ScrollUpTransitionDrawable::class.java, "scroll_up"),
            406L to VideoEffect(ScrollDownTransitionDrawable::class.java, "scroll_down"),
            407L to VideoEffect(ScrollLeftTransitionDrawable::class.java, "scroll_left"),
            408L to VideoEffect(ScrollRightTransitionDrawable::class.java, "scroll_right"),
            410L to VideoEffect(FadeTransitionDrawable::class.java, "fade")
        )


    /**
     * Fifteen of the 25 visual entries under their usual ids; it only supplies the default
     * enabledEffects list of getEffects and is not part of allEffects.
     */
    private val defaultVisualEffects: Map<Long, VideoEffect<out BaseVisualEffectDrawable>> =
        mapOf(
            103L to VideoEffect(FlashDrawable::class.java, "flash"),
            104L to VideoEffect(GlitchDrawable::class.java, "glitch"),
            105L to VideoEffect(Glitch2Drawable::class.java, "glitch2"),
            109L to VideoEffect(KaleidoscopeDrawable::class.java, "kaleidoscope"),
            110L to VideoEffect(LumiereDrawable::class.java, "lumiere"),
            113L to VideoEffect(PolaroidDrawable::class.java, "polaroid"),
            114L to VideoEffect(RaveDrawable::class.java, "rave"),
            115L to VideoEffect(SoulDrawable::class.java, "soul"),
            116L to VideoEffect(StarsDrawable::class.java, "stars"),
            117L to VideoEffect(Transition1Drawable::class.java, "transition1"),
            120L to VideoEffect(Transition4Drawable::class.java, "transition4"),
            123L to VideoEffect(VHSDrawable::class.java, "vhs"),
            125L to VideoEffect(ZoomDrawable::class.java, "zoom"),
            126L to VideoEffect(Zoom2Drawable::class.java, "zoom2"),
            127L to VideoEffect(TwitchDrawable::class.java, "twitch"),
        )

    /**
     * The four key ranges are disjoint; if two maps ever shared a key, Map plus would keep the
     * right-hand value at the left-hand position.
     */
    private val allEffects: Map<Long, VideoEffect<out Any>> =
        visualEffects + speedEffects + equalizerEffects + transitionEffects

    /**
     * Identifiers of all 25 visual effects in map order, computed once; this is the default filter
     * of getEnabledEffects.
     */
    val effectNames: List<String> = visualEffects.map { it.value.resourceIdentifier }

    /**
     * Delegates.notNull throws IllegalStateException on any read before the first assignment, so
     * it must be set before createUriEffect runs.
     */
    var gifDecoderProvider: GifDecoderProvider by Delegates.notNull()

    @JvmStatic
    fun createSquareBitmapEffect(
        customUuid: UUID,
        bitmap: Bitmap,
        params: TranscribeResponse,
        squareSize: Int
    ): FenneNor {
        // Takes the same inputs as createBitmapEffect plus squareSize, all forwarded unchanged.
        return SquareBitmapEffect(
            customUuid,
            bitmap,
            params,
            squareSize
        )
    }

    @JvmStatic
    fun createBitmapEffect(
        customUuid: UUID,
        bitmap: Bitmap,
        params: TranscribeResponse
    ): FenneNor {
        return BitmapEffect(
            customUuid,
            bitmap,
            params
        )
    }

    @JvmStatic
    fun createUriEffect(
        customUuid: UUID,
        uri: Uri,
        params: TranscribeResponse
    ): FenneNor {
        // Reads gifDecoderProvider at call time, so each UriEffect gets whichever provider is
        // assigned at that moment.
        return UriEffect(
            customUuid,
            gifDecoderProvider,
            uri,
            params
        )
    }

    /**
     * pathKey is both the file path opened here and the key handed to VideoFrameEffect.
     */
    @JvmStatic
    fun createVideoFrameEffect(pathKey: String, videoSize: Size): FenneNor {
        // use closes the stream even if decoding throws; a missing file surfaces as
        // FileNotFoundException, and decoding runs synchronously on the calling thread.
        return VideoFrameEffect(pathKey, videoSize, FileInputStream(pathKey).use { BitmapFactory.decodeStream(it) })
    }

    @JvmStatic
    fun createStillEffect(
        customUuid: UUID,
        bitmap: Bitmap,
        params: TranscribeResponse
    ): FenneNor {
        // Named arguments bind customUuid to customUUID and params to transcribeResponse.
        return BitmapImageEffect(
            customUUID = customUuid,
            bitmap = bitmap,
            transcribeResponse = params
        )
    }

    /**
     * Reverse lookup from a class to its numeric id across all four categories.
     */
    fun getEffectIdForClass(clazz: Class<*>): Long {
        allEffects.forEach {
            // Class equality matches only the exact registered class, never a subclass or
            // superclass of it.
            if (it.value.clazz == clazz) {
                // Each class appears once in allEffects, so the first match is the only one.
                return it.key
            }
        }
        // -1 is the not-found sentinel, for example for SquareBitmapEffect, which no map
        // registers.
        return -1L
    }

    /**
     * Matches on the class's simple name and returns the resource identifier, not the numeric id;
     * "GlitchDrawable" yields "glitch".
     */
    @JvmStatic
    fun findEffectIdForSimpleName(clazz: String): String? {
        // Built on each call with the same content and order as allEffects.
        val effects: Map<Long, VideoEffect<out Any>> =
            visualEffects + speedEffects + equalizerEffects + transitionEffects
        effects.forEach {
            // simpleName drops the package, so only the short class name must match.
            if (it.value.clazz.simpleName == clazz) {
                return it.value.resourceIdentifier
            }
        }
        // Null when no registered class has that simple name.
        return null
    }

    /**
     * Ids outside 301–307 are ignored, and results follow equalizerEffects insertion order.
     */
    private fun createEqualizerEffects(
        context: Context,
        ids: Set<Long>
    ): List<EffectItem<EqualizerEffect>> {
        return equalizerEffects.filter { ids.contains(it.key) }
            .map {
                // Each provider receives the caller's Context and the descriptor, not an effect
                // instance.
                EqualizerEffectProvider(context, it.value)
            }
    }

    private fun createSpeedEffects(
        context: Context,
        ids: Set<Long>
    ): List<EffectItem<Effect2>> {
        // Unlike visual and equalizer lists, speed items are sorted descending; with both
        // licensed, slow_motion comes before rapid because 's' sorts after 'r'.
        return speedEffects.filter { ids.contains(it.key) }
            .values.sortedWith(ResourceIdComparator())
            .map {
                EffectItemProvider(context, it)
            }
    }

    private fun createVisualEffects(
        context: Context,
        ids: Set<Long>
    ): List<EffectItem<Effect2>> {
        // Filtering keeps map order, so visual items come out by ascending id among those in ids.
        return visualEffects.filter { ids.contains(it.key) }
            .map {
                FxEffectProvider(context, it.value)
            }
    }


    /**
     * Orders effects by resource identifier, descending
     */
    private class ResourceIdComparator : Comparator<VideoEffect<*>> {
        /**
         * Swapping the operands of String.compareTo reverses the order: compare(rapid,
         * slow_motion) is positive, so rapid is placed after slow_motion.
         */
        override fun compare(
            left: VideoEffect<*>,
            right: VideoEffect<*>
        ) = right.resourceIdentifier.compareTo(left.resourceIdentifier)

    }

    /**
     * Get list of available visual effects whose ids are in [enabledEffects], the default visual effects by default
     */
    @JvmStatic
    fun getEffects(
        context: Context,
        enabledEffects: List<String> = defaultVisualEffects.map { it.value.resourceIdentifier }
    ): List<EffectItem<Effect2>> {
        // One licensed set serves every category: for {103, 201, 302}, this method sees only 103,
        // the speed getter only 201 and the equalizer getter only 302.
        val purchasedEffects: Set<Long> = LicenseController.license.postProcessingEffects
        // Items are kept only if licensed and then only if their id is in enabledEffects; failing
        // either check drops them.
        return createVisualEffects(context, purchasedEffects).filter {
            enabledEffects.contains(it.id)
        }
    }

    /**
     * Get list of available visual effects whose ids are in [enabledEffects], all visual effects by default
     */
    @JvmStatic
    fun getEnabledEffects(
        context: Context,
        enabledEffects: List<String> = effectNames
    ): List<EffectItem<Effect2>> {
        // Filters the same way as getEffects; only the default differs, using all 25 visual
        // identifiers instead of the 15 defaults.
        return createVisualEffects(
            context, LicenseController.license.postProcessingEffects
        ).filter {
            enabledEffects.contains(it.id)
        }
    }

    /**
     * Get list of available speed effects
     */
    @JvmStatic
    fun getSpeedEffects(context: Context): List<EffectItem<Effect2>> {
        // Speed items depend only on the license, with no enabledEffects filter.
        return createSpeedEffects(
            context, LicenseController.license.postProcessingEffects
        )
    }

    /**
     * Get list of available equalizer effects
     */
    @JvmStatic
    fun getEqualizerEffects(context: Context): List<EffectItem<EqualizerEffect>> {
        // Equalizer items depend only on the license, in equalizerEffects order.
        return createEqualizerEffects(
            context, LicenseController.license.postProcessingEffects
        )
    }

    /**
     * Returns one provider per transition in map order, 401 through 410, regardless of the
     * license.
     */
    fun getTransitionEffects(context: Context): List<TransitionEffectProvider<Effect2>> {
        // Presized to the map size because exactly one provider is added per entry.
        val effectDescriptions = ArrayList<TransitionEffectProvider<Effect2>>(transitionEffects.size)
        transitionEffects.forEach {
            // Every provider gets the same duration, longMillisToSeconds(500) as a Float, so
            // changing it here changes every transition.
            effectDescriptions.add(
                TransitionEffectProviderImpl(context, longMillisToSeconds(500).toFloat(), it.value)
            )
        }
        return effectDescriptions
    }

    /**
     * Builds the same kind of list as getTransitionEffects over the five scroll-subset entries,
     * ids 405–408 and 410.
     */
    fun getScrollTransitionEffects(context: Context): List<TransitionEffectProvider<Effect2>> {
        val effectDescriptions = ArrayList<TransitionEffectProvider<Effect2>>(scrollTransitionEffects.size)
        scrollTransitionEffects.forEach {
            // This duration is written separately from the one in getTransitionEffects, so
            // changing one leaves the other unchanged.
            effectDescriptions.add(
                TransitionEffectProviderImpl(context, longMillisToSeconds(500).toFloat(), it.value)
            )
        }
        return effectDescriptions
    }
}

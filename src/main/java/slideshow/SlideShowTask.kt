/*
 * Builds a slideshow video file from still images and file-based slides by drawing them with
 * OpenGL into a video encoder's input surface. Params.create turns the caller's SlideSource list
 * into bitmap and file-descriptor lists, and makeVideo checks the license, wraps each entry in a
 * SlideLoader and picks a ViewportScaler. encodeFrames then loads each slide into one shared
 * texture, appends a timed effect to a growing effect list, and renders 30 frames per second with
 * continuous timestamps until every slide has been encoded.
 */
package slideshow

import android.content.Context
import android.graphics.Bitmap
import android.opengl.GLES20
import android.os.ParcelFileDescriptor
import android.util.Log
import android.util.Pair
import android.util.Size
import app.config.LicenseController
import app.config.LicenseException
import app.effect.EffectRenderer
import app.effects3.EffectFactory
import app.gl.EglCore
import app.gl.EglSurface
import app.gl.EncoderInput
import app.gl.GlUtils
import app.gl.Viewport
import app.media.RecordingParams
import app.media.encoding.EncoderConfig
import app.media.encoding.MediaEncoder2
import app.media.encoding.TrackAdapter
import app.video.TimeBundle
import com.fenriro.sdk.core.effects.x_2
import effect.timeline.VisualTimedEffect
import effects.transition.TransitionEffect
import app.ui2.TimeUtils
import app.ui2.UriFileOpener
import timing.SystemFrameClock
import java.io.File
import java.io.IOException
import java.util.concurrent.TimeUnit

/**
 * This class is responsible for creating the slideshow.
 */
object SlideShowTask {

    /**
     * Holds the inputs for makeVideo and can only be built through create. Because create never
     * passes useHevcIfPossible, it stays true for any Params made that way.
     */
    class Params private constructor(
        val size: Size,
        val debugEnabled: Boolean,
        val animationEnabled: Boolean,
        val destFile: File,
        val scaleMode: ScaleMode,
        val slides: List<Pair<ParcelFileDescriptor, Long>>,
        val pictures: List<Pair<Bitmap, Long>>,
        val useHevcIfPossible: Boolean = true
    ) {

        /**
         * List of input parameters for slideshow.
         *
         * @param [size] - size of the resulting video. It is a [Size] type to ensure
         * proper dimensions value, because during encoding size should be framesize, i.e. divisible by 16
         * @param [debugEnabled] [true] if we can see message with params for slideshow in console, else [false].
         * @param [animationEnabled] [true] if animation is enabled, else [false].
         * @param [destFile] - file, where the result of the method is saved.
         * @param [scaleMode] - scale mode of the resulting image.
         * @param [slides] list of frame with their duration in millis.
         * @param [pictures] list of images with their duration in millis.
         *
         */
        companion object {

            /**
             * Create a [Params] object ready for [SlideShowTask.makeVideo] method.
             *
             * @param [context] context for obtaining resources
             * @param [size] size of the resulting video. It is a [Size] type to ensure
             * proper dimensions value, because during encoding size should be framesize, i.e. divisible by 16
             * @param [destFile] file, where resulting slideshow video will be put.
             * @param [sources] list of slides.
             */
            fun create(
                context: Context,
                size: Size,
                destFile: File,
                sources: List<SlideSource>,
                scaleMode: ScaleMode = ScaleMode.SCALE_BALANCED,
                animationEnabled: Boolean = false,
                debugEnabled: Boolean = false
            ): Params {
                // Sources are split by kind into two lists, so their relative order is lost:
                // makeVideo later queues all pictures before all file slides.
                val slides = ArrayList<Pair<ParcelFileDescriptor, Long>>()
                val pictures = ArrayList<Pair<Bitmap, Long>>()
                sources.forEach { source ->
                    when (source) {
                        is SlideSource.Picture -> {
                            pictures.add(Pair(source.source, source.durationMs))
                        }
                        is SlideSource.File -> {
                            // A file whose descriptor comes back null is skipped without any
                            // error, so the video can end up with fewer slides than the sources
                            // given.
                            val fd = UriFileOpener.openFileDescriptor(context, source.source);
                            if (null != fd) {
                                slides.add(Pair(fd, source.durationMs));
                            }

                        }
                    }
                }

                return Params(
                    size, debugEnabled, animationEnabled, destFile, scaleMode, slides, pictures
                )
            }
        }
    }

    /**
     * Returns its current value and then inverts it, so a flag started at true yields true, false,
     * true and so on, one value per call.
     */
    private class AlternatingFlag(private var nextValue: Boolean) {
        fun getAndFlip(): Boolean {
            val result = nextValue
            nextValue = !nextValue
            return result
        }
    }

    /**
     * Picks the effect by the loaded slide's shape: portrait (height greater than width) uses
     * EffectFactory with the zoom flag, and anything else uses TransitionEffect with the shift
     * flag. Each flag flips only when its branch is taken.
     */
    private fun createSlideEffect(
        renderSize: Size,
        effectDurationMilliseconds: Int,
        alternatingZoomFlag: AlternatingFlag,
        alternatingShiftFlag: AlternatingFlag
    ): x_2 {
        // Integer division drops the fraction, so a 2500 ms slide gets 2 seconds and a 900 ms
        // slide gets 0.
        val effectDurationSeconds = effectDurationMilliseconds / 1000
        return if (renderSize.height > renderSize.width)
            EffectFactory(alternatingZoomFlag.getAndFlip(), effectDurationSeconds)
        else
            TransitionEffect(alternatingShiftFlag.getAndFlip(), effectDurationSeconds)
    }

    suspend fun makeVideo(params: Params) {
        // The license is checked before any resources are opened, and an invalid license throws
        // LicenseException.
        if (!LicenseController.isValid()) {
            val TAG = "SlideShowTask"
            val errorMessage =
                "Your license has been revoked or expired. Please contact Acme https://www.acme.example/faq/kb-tickets/new"
            Log.w(TAG, errorMessage)
            throw LicenseException(errorMessage)
        }

        // The loader list and the duration list are filled in step, so index i in one matches
        // index i in the other.
        var slidesLoadeder = mutableListOf<SlideLoader>()
        var slidesLength = mutableListOf<Long>()
        for (pic in params.pictures) {
            slidesLoadeder.add(BitmapSlide(pic.first, params.size))
            slidesLength.add(pic.second)
        }
        for (sl in params.slides) {
            slidesLoadeder.add(ExifFileSlide(sl.first, params.size))
            slidesLength.add(sl.second)
        }


        // Any scale mode other than inside or balanced falls through to OutsideScaler.
        val scaler = when (params.scaleMode) {
            ScaleMode.SCALE_INSIDE -> InsideScaler()
            ScaleMode.SCALE_BALANCED -> BalancedScaler()
            else -> OutsideScaler()
        }

        encodeFrames(params, slidesLoadeder, slidesLength, scaler)
    }

    @Throws(IOException::class)
    private suspend fun encodeFrames(
        params: Params,
        slides: List<SlideLoader>,
        slidesLength: List<Long>,
        scaler: ViewportScaler
    ) {
        val w = params.size.width
        val h = params.size.height
        // One frame lasts 1e9 / 30, about 33,333,333.3 ns.
        val nanosPerSecond = TimeUnit.SECONDS.toNanos(1).toDouble()

        val framePerSecond = 30.0
        val oneFrameDuration = nanosPerSecond / framePerSecond

        // The EGL core is created before the try block so that the finally block can always
        // release it.
        val eglCore = EglCore(null, 2)
        var surface: EglSurface? = null
        var encoderInput: EncoderInput? = null
        try {
        // This surface is made current first so the texture can be created with a current context
        // before the encoder's input surface exists.
        surface = EglSurface(eglCore, w, h)
        surface.makeCurrent()
        val textureId = GlUtils.createTexture()
        val frameClock = SystemFrameClock()

        val trackAdapter = TrackAdapter(emptyList())
        val encoder = MediaEncoder2(
            null,
            trackAdapter,
            params.destFile.path,
            EncoderConfig.noAudio(),
            frameClock,
            0L,
            1f,
            RecordingParams.createFallbackVideoFormat(
                params.useHevcIfPossible, params.size, 1.0f
            ),
            params.size,
            params.useHevcIfPossible
        )

        // need to invoke prepare() to get valid input surface
        encoder.prepare()
        // Rendering goes to the encoder's input surface from here on, so every swapBuffers below
        // hands a frame to the encoder.
        encoderInput = EncoderInput(eglCore, encoder.inputSurface, false)
        encoderInput.makeCurrent()

        // One list is shared with the renderer and gains one timed effect per slide. The renderer
        // only receives the updated list when animation is enabled.
        val graph = ArrayList<VisualTimedEffect>()
        val effectRenderer = EffectRenderer.create(graph, emptyList(), w, h)

        val viewPort = Viewport(0, 0, w, h)
        val zMatrix = GlUtils.getIdentityMatrix()

        GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f)
        GLES20.glViewport(0, 0, w, h)
        GlUtils.checkGlError("Viewport")

        encoder.startRecording()

        val alternatingZoomFlag = AlternatingFlag(true)
        val alternatingShiftFlag = AlternatingFlag(false)

        var startTimeMilliSeconds = 0;
        var frameTime = 0L
        // frame counter across all slides
        var frameNumber = 0

        var slideCount = 0
        for (s in slides) {

            var size: Size
            // Each slide is loaded into the same texture, replacing the previous one, and its
            // returned size decides which effect is used.
            size = s.measureSlide(textureId, scaler)

            var effectDuration = slidesLength.get(slideCount).toInt()
            // Slides sit back to back on the timeline: durations of 3000 and 2000 ms give windows
            // 0–3000 and 3000–5000.
            var endSlideTimeMIlliSeconds = startTimeMilliSeconds + effectDuration
            val startSlideTimeBundle = TimeBundle(0, startTimeMilliSeconds)
            val endSlideTimeBundle = TimeBundle(0, endSlideTimeMIlliSeconds)
            val slideEffect = createSlideEffect(
                size,
                effectDuration,
                alternatingZoomFlag,
                alternatingShiftFlag
            )
            val visualTimedEffect = VisualTimedEffect(
                slideEffect,
                startSlideTimeBundle,
                startTimeMilliSeconds,
                endSlideTimeBundle,
                endSlideTimeMIlliSeconds
            )
            graph.add(visualTimedEffect)
            if (params.animationEnabled) {
                effectRenderer.setEffects(graph, emptyList())
            }

            // Frame count is the duration in seconds times 30, rounded: 2500 ms gives 75 frames
            // and 1010 ms gives 30.3, which rounds to 30.
            val framesCount = Math.round(slidesLength.get(slideCount) / 1000.0 * framePerSecond)
            for (i in 0 until framesCount) {
                // The time is computed from a frame counter that runs across all slides rather
                // than by adding a step each frame, so rounding does not build up. Frame 3 gets
                // 100,000,000 ns.
                frameTime = (frameNumber * oneFrameDuration).toLong()
                if (params.debugEnabled) {
                    Log.d(
                        "SlideShowTask",
                        "Process frame = $frameNumber time = ${TimeUtils.nanosToSeconds(frameTime)}"
                    )
                }
                frameClock.beginFrame()
                effectRenderer.renderFrame(
                    TimeUtils.nanosToSeconds(frameTime).toFloat(),
                    textureId,
                    TimeBundle(0, TimeUtils.nanosToMillis(frameTime)),
                    viewPort,
                    zMatrix,
                    zMatrix,
                    0,
                    false
                )
                encoder.signalEndOfStream()
                // The presentation time must be set before swapBuffers so the submitted frame
                // carries this timestamp.
                encoderInput.setPresentationTime(frameTime)
                encoderInput.swapBuffers()
                frameClock.endFrame()
                frameNumber++
            }
            // The next slide starts exactly where this one ended.
            startTimeMilliSeconds = endSlideTimeMIlliSeconds
            slideCount++;
        }

        // Waiting for the encoder to finish keeps the surfaces alive until all submitted frames
        // are processed.
        encoder.stopRecording()
        encoder.waitForFinish()
        } finally {
        // We can release the surfaces after the muxer was finished
        surface?.release()
        encoderInput?.release()
        // The context is detached before the core is released.
        eglCore.makeNothingCurrent()
        eglCore.release()
        }
    }
}

package app.camera2

import android.content.Context
import android.graphics.Rect
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.AudioRecord
import android.media.Image
import android.media.ImageReader
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import android.net.Uri
import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.os.Handler
import android.view.Surface
import android.view.SurfaceView
import app.audio.browser.waitUntil
import java.lang.ref.WeakReference
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.nio.ByteBuffer
import java.util.Collections
import java.util.IdentityHashMap
import java.util.concurrent.ConcurrentHashMap
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowImageReader
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSurfaceView
import org.robolectric.shadows.util.DataSource
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter
import resources.R

/**
 * The phone's parts under the program's camera SDK (a_2, its render and camera threads, Camera2,
 * the recorder and MediaEncoder2), which run as the program joins them. Robolectric has the camera
 * (CameraManager's cameras, the camera2 device and session), EGL, ImageReader, MediaCodec, the
 * muxer and AudioRecord; the shadows below stand in for what it lacks: EGL14's EGL_NO_* handles,
 * the sensor streaming frames (planes and times) into the repeating request's surfaces at 30 fps,
 * the video encoder's input surface (a frame drawn on it is queued into the codec at its
 * presentation time), the muxed file as the extractor reads it (its video track's length) and the
 * microphone (silence, notifying each buffer in real time).
 */
object PhoneCamera {
    private const val FRAME_NS = 33_333_333L

    /** The sessions' streams, the latest last. */
    private val streams = Collections.synchronizedList(mutableListOf<Stream>())
    private val windows = Collections.synchronizedMap(IdentityHashMap<EGLSurface, Any>())
    private val presentationTimes = Collections.synchronizedMap(IdentityHashMap<EGLSurface, Long>())
    private val encoderInputs = Collections.synchronizedMap(IdentityHashMap<Surface, MediaCodec>())
    private val planes = ConcurrentHashMap<Int, ByteBuffer>()


    /** Two cameras (back and front), the encoders, EGL's handles and the microphone. */
    fun install() {
        stop()
        listOf("EGL_NO_DISPLAY" to EGLDisplay::class.java, "EGL_NO_CONTEXT" to EGLContext::class.java, "EGL_NO_SURFACE" to EGLSurface::class.java)
            .forEach { (name, type) -> EGL14::class.java.getField(name).set(null, ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 0L))) }
        val manager = RuntimeEnvironment.getApplication().getSystemService(Context.CAMERA_SERVICE) as CameraManager
        if (manager.cameraIdList.isEmpty()) listOf(CameraCharacteristics.LENS_FACING_BACK, CameraCharacteristics.LENS_FACING_FRONT).forEachIndexed { id, facing ->
            val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(characteristics).set(CameraCharacteristics.LENS_FACING, facing)
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_ORIENTATION, 90)
            shadowOf(characteristics).set(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE, Rect(0, 0, 1280, 720))
            shadowOf(manager).addCamera("$id", characteristics)
        }
        val copy = ShadowMediaCodec.CodecConfig(64, 64) { input, output -> output.put(input) }
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, copy)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, copy)
        ShadowAudioRecord.setSourceProvider { record -> Microphone(record) }
    }

    /** The window system's part: the preview's surface is there, of the view's size. */
    fun showPreview(camera: CameraFragment) {
        val holder = camera.requireView().findViewById<SurfaceView>(R.id.surfaceView).holder as ShadowSurfaceView.FakeSurfaceHolder
        holder.callbacks.toList().forEach { it.surfaceCreated(holder) }
        holder.callbacks.toList().forEach { it.surfaceChanged(holder, 0, holder.surfaceFrame.width(), holder.surfaceFrame.height()) }
        awaitStreaming()
    }

    /** The number of streams the camera's sessions began so far. */
    fun streams() = streams.size

    /** Until a stream after the first [after] runs into the preview. */
    fun awaitStreaming(after: Int = 0) = waitUntil("the camera streaming") { streams.size > after && streams.last().run { thread.isAlive && times.size > 1 } }

    /** The sensor: while a repeating request stands, a frame every 30th of a second into its surfaces. */
    private class Stream(val targets: Collection<Surface>) {
        /** A frame's time by its number (1, 2, ...). */
        val times: MutableList<Long> = Collections.synchronizedList(mutableListOf())
        val thread = Thread {
            try {
                while (true) {
                    times += System.nanoTime()
                    targets.forEach { it.unlockCanvasAndPost(it.lockCanvas(null)) }
                    Thread.sleep(FRAME_NS / 1_000_000)
                }
            } catch (stopped: InterruptedException) {
            } catch (closed: IllegalStateException) {
            }
        }.apply { isDaemon = true; start() }
    }

    /** The sensor stalls: no more frames, the session stands. */
    fun stall() = streams.forEach { it.thread.interrupt() }

    /** The sensor stops streaming; EGL14's handles are Robolectric's again. */
    fun stop() {
        streams.forEach { it.thread.interrupt() }
        streams.clear()
        listOf("EGL_NO_DISPLAY", "EGL_NO_CONTEXT", "EGL_NO_SURFACE").forEach { EGL14::class.java.getField(it).set(null, null) }
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
    class SensorSession : ShadowCameraCaptureSessionImpl() {
        private var stream: Stream? = null

        @Implementation
        override fun setRepeatingRequest(request: CaptureRequest, listener: CameraCaptureSession.CaptureCallback?, handler: Handler?): Int {
            if (stream?.targets != request.targets) {
                stream?.thread?.interrupt()
                stream = Stream(request.targets).also(streams::add)
            }
            return super.setRepeatingRequest(request, listener, handler)
        }

        @Implementation
        override fun close() {
            stream?.thread?.interrupt()
            super.close()
        }
    }

    /** A sensor frame: YUV 4:2:0 planes of the reader's size, at the time it was streamed. */
    @Implements(className = "android.media.ImageReader\$SurfaceImage")
    class SensorImage : ShadowImageReader.ShadowSurfaceImage() {
        @RealObject
        private lateinit var image: Image

        override fun setTimeStamp(count: Long) {
            val reader = ReflectionHelpers.getField<ImageReader>(image, "this\$0")
            val times = streams.toList().lastOrNull { reader.surface in it.targets }?.times.orEmpty()
            super.setTimeStamp(times.getOrElse(count.toInt() - 1) { System.nanoTime() })
        }

        @Implementation
        fun getPlanes(): Array<Image.Plane> = arrayOf(plane(width, height, 1), plane(width / 2, height / 2, 2), plane(width / 2, height / 2, 2))

        private fun plane(width: Int, height: Int, pixelStride: Int) = object : Image.Plane() {
            private val buffer = planes.getOrPut(width * height * pixelStride) { ByteBuffer.allocateDirect(width * height * pixelStride) }.duplicate()
            override fun getRowStride() = width * pixelStride
            override fun getPixelStride() = pixelStride
            override fun getBuffer() = buffer
        }
    }

    /** The encoder's input surface: what is drawn on it reaches the codec as an input frame. */
    @Implements(MediaCodec::class)
    class EncoderCodec : ShadowMediaCodec() {
        @RealObject
        private lateinit var codec: MediaCodec

        @Implementation
        protected fun createInputSurface(): Surface = Surface(SurfaceTexture(0)).also { encoderInputs[it] = codec }

        @Implementation
        protected fun signalEndOfInputStream() = queue(codec, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
    }

    private fun queue(codec: MediaCodec, timeUs: Long, flags: Int) {
        val index = codec.dequeueInputBuffer(1_000_000)
        if (index < 0) return
        codec.getInputBuffer(index)!!.put(ByteArray(16))
        codec.queueInputBuffer(index, 0, if (flags == 0) 16 else 0, timeUs, flags)
    }

    /** EGL as the device has it; a frame drawn on the encoder's input surface goes into the encoder at the surface's presentation time. */
    @Implements(EGL14::class)
    class DeviceEgl {
        companion object {
            private fun <T> handle(type: Class<T>): T = ReflectionHelpers.callConstructor(type, ClassParameter.from(Long::class.javaPrimitiveType, 43L))

            @JvmStatic @Implementation
            fun eglGetDisplay(id: Int): EGLDisplay = handle(EGLDisplay::class.java)

            @JvmStatic @Implementation
            fun eglInitialize(display: EGLDisplay, major: IntArray, majorOffset: Int, minor: IntArray, minorOffset: Int) = true

            @JvmStatic @Implementation
            fun eglChooseConfig(display: EGLDisplay, attributes: IntArray, offset: Int, configs: Array<EGLConfig?>, configsOffset: Int,
                                size: Int, count: IntArray, countOffset: Int): Boolean {
                configs[configsOffset] = handle(EGLConfig::class.java)
                count[countOffset] = 1
                return true
            }

            @JvmStatic @Implementation
            fun eglCreateContext(display: EGLDisplay, config: EGLConfig?, share: EGLContext?, attributes: IntArray, offset: Int): EGLContext = handle(EGLContext::class.java)

            @JvmStatic @Implementation
            fun eglCreatePbufferSurface(display: EGLDisplay, config: EGLConfig?, attributes: IntArray, offset: Int): EGLSurface = handle(EGLSurface::class.java)

            @JvmStatic @Implementation
            fun eglCreateWindowSurface(display: EGLDisplay, config: EGLConfig?, window: Any, attributes: IntArray, offset: Int): EGLSurface =
                handle(EGLSurface::class.java).also { windows[it] = window }

            @JvmStatic @Implementation
            fun eglMakeCurrent(display: EGLDisplay, draw: EGLSurface?, read: EGLSurface?, context: EGLContext?) = true

            @JvmStatic @Implementation
            fun eglSwapBuffers(display: EGLDisplay, surface: EGLSurface): Boolean {
                val codec = encoderInputs[windows[surface]]
                if (codec != null) queue(codec, (presentationTimes[surface] ?: 0L) / 1000, 0)
                return true
            }

            @JvmStatic @Implementation
            fun eglGetError() = EGL14.EGL_SUCCESS
        }
    }

    @Implements(EGLExt::class)
    class DeviceEglExt {
        companion object {
            @JvmStatic @Implementation
            fun eglPresentationTimeANDROID(display: EGLDisplay, surface: EGLSurface, time: Long): Boolean {
                presentationTimes[surface] = time
                return true
            }
        }
    }

    /** The device's muxer: it writes the samples to the file, which the extractor reads as a video track as long as its samples span. */
    @Implements(MediaMuxer::class)
    class DeviceMuxer {
        @RealObject
        private lateinit var muxer: MediaMuxer

        @Implementation
        fun __constructor__(path: String, format: Int) {
            Shadow.invokeConstructor(MediaMuxer::class.java, muxer, ClassParameter.from(String::class.java, path), ClassParameter.from(Int::class.javaPrimitiveType, format))
            files.getValue(ReflectionHelpers.getField(muxer, "mNativeObject")).run { this.path = path; stream = FileOutputStream(path) }
        }

        private class File {
            var path = ""
            var stream: FileOutputStream? = null
            var videoTrack = -1
            var tracks = 0
            val times = mutableListOf<Long>()
        }

        companion object {
            private val files = Collections.synchronizedMap(mutableMapOf<Long, File>())
            private var handles = 0L

            @JvmStatic @Implementation
            fun nativeSetup(fd: FileDescriptor, format: Int): Long = synchronized(files) { (++handles).also { files[it] = File() } }

            @JvmStatic @Implementation
            fun nativeAddTrack(muxer: Long, keys: Array<String>, values: Array<Any>): Int = files.getValue(muxer).run {
                if ((values[keys.indexOf(MediaFormat.KEY_MIME)] as String).startsWith("video/")) videoTrack = tracks
                tracks++
            }

            @JvmStatic @Implementation
            fun nativeWriteSampleData(muxer: Long, track: Int, buffer: ByteBuffer, offset: Int, size: Int, timeUs: Long, flags: Int) = files.getValue(muxer).run {
                if (track == videoTrack) times += timeUs
                stream!!.write(ByteArray(size).also { buffer.position(offset); buffer.get(it) })
            }

            @JvmStatic @Implementation
            fun nativeStop(muxer: Long) = files.getValue(muxer).run {
                stream!!.close()
                val track = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 720, 1280)
                track.setLong(MediaFormat.KEY_DURATION, if (times.isEmpty()) 0 else times.max() - times.min())
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), track, ByteArray(16))
                ShadowMediaExtractor.addTrack(DataSource.toDataSource(RuntimeEnvironment.getApplication(), Uri.fromFile(java.io.File(path)), null), track, ByteArray(16))
            }
        }
    }

    /** The microphone: silence, and a notification of each buffer of it as it would fill, in real time. */
    private class Microphone(private val record: AudioRecord) : ShadowAudioRecord.AudioRecordSource {
        private var started = false

        override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
            if (!started) startNotifying()
            return sizeInBytes
        }

        override fun readInDirectBuffer(buffer: ByteBuffer, sizeInBytes: Int, isBlocking: Boolean) = sizeInBytes

        private fun startNotifying() {
            started = true
            val bytes = ReflectionHelpers.getField<Int>(record, "mNativeBufferSizeInBytes")
            val periodMs = 1000L * bytes / (record.sampleRate * record.channelCount * 2)
            Thread {
                try {
                    while (record.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                        Thread.sleep(periodMs)
                        ReflectionHelpers.callStaticMethod<Unit>(AudioRecord::class.java, "postEventFromNative",
                            ClassParameter.from(Any::class.java, WeakReference(record)), ClassParameter.from(Int::class.javaPrimitiveType, 3),
                            ClassParameter.from(Int::class.javaPrimitiveType, 0), ClassParameter.from(Int::class.javaPrimitiveType, 0),
                            ClassParameter.from(Any::class.java, null))
                    }
                } catch (stopped: InterruptedException) {
                }
            }.apply { isDaemon = true; start() }
        }
    }
}

/*
 * Runs a dedicated handler thread that owns the EGL context and draws every camera preview frame.
 * Each frame is drawn to the window, and the same frame can also go to a video recorder, a photo
 * job, a bitmap snapshot, a secondary SurfaceTexture target and a YUV sink. Setup happens in
 * onLooperPrepared, GL objects tied to the window surface are created in onSurfaceCreated, and
 * renderIteration does the per-frame work. Recording moves through RecordState: beginRecording
 * starts an encoder on the record start thread, attachRecorder receives it back, feedRecorder
 * writes frames, and abortRecording or stopRecording end it. Shutdown goes through quit and then
 * onLooperStopped.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLES31Ext;
import android.os.Process;
import android.os.SystemClock;
import android.os.Trace;
import android.util.Log;
import android.util.Size;
import android.view.Surface;

import com.fenriro.sdk.core.lut.LutUtils;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;

import app.effects2.EffectPlayer2;
import app.effects2.HardwareClass;
import app.media.encoding.TrackInput;
import camera.capture.AudioCaptureMode;
import camera.capture.ColorEffectProcessor;
import camera.capture.ColorEffectSource;
import camera.capture.PreviewHelper;
import camera.capture.PreviewSource;
import camera.capture.SizeMode;
import camera.capture.YuvFrameSink;
import filters.EffectFilter;
import filters.OverlayRenderer;
import app.gl.EglCore;
import app.gl.EglSurface;
import app.gl.EncoderInput;
import app.gl.FrameBuffer;
import app.gl.GlUtils;
import app.gl.Viewport;
import pip.PipProvider;
import pip.PipPlayer;
import pip.PictureInPictureSourceParams;
import pip.params.PiPParamsComposition;
import app.params.PixelFormatType;
import app.params.ProcessImageParams2;
import app.ui2.TimeUtils;
import threading.HandlerThreadBase;

import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Handler thread whose looper serialises all GL work, so the message handlers below are expected
 * to run on it.
 */
class RenderThread extends HandlerThreadBase<RenderThreadHandler> {
    /**
     * Native colour lookup. It maps each pixel of inputByteBuffer (frameWidth by frameHeight)
     * through the LUT image in lutBuffer and writes the result to outputByteBuffer.
     * targetSquareSize is the value LutUtils computes from the LUT bitmap dimensions.
     */
    public static native void processLut(int originalLutWidth,
                                         int originalLutHeight,
                                         int frameWidth,
                                         int frameHeight,
                                         int targetSquareSize,
                                         ByteBuffer lutBuffer,
                                         ByteBuffer inputByteBuffer,
                                         ByteBuffer outputByteBuffer);

    /**
     * Moves forward only in this order: beginRecording sets RECORD_PENDING, the first written
     * frame in feedRecorder sets RECORD_IN_PROGRESS, and abortRecording returns to NO_RECORDING.
     */
    private enum RecordState {
        NO_RECORDING, // not recording
        RECORD_PENDING, // recording has been requested, but the encoder not yet started
        RECORD_IN_PROGRESS // encoder is running and receiving frames
    }
    private final EffectPlayer2 sdkRenderer;
    private final CallbackHandler errorHandler;
    private final SizeMode sizeMode;
    private final PipProvider playerFactory;
    private final Context context;
    private final ColorEffectProcessor colorEffectProcessor;
    private final HardwareClass hardwareClass;
    private final PreviewHelper previewHelper;

    /**
     * Gates beginRecording, so a start request made while a take is pending or running is ignored.
     */
    private RecordState recordState = RecordState.NO_RECORDING;
    private boolean renderingEnabled = true;
    /**
     * Starts at 720x1280 and is refitted by setViewportSize once the real surface size is known.
     */
    private final Viewport viewport = new Viewport(720, 1280);
    private PipPlayer audioPlayer;

    private SurfaceTexture cameraSurfaceTexture;
    private EncoderInput windowRenderSurface;
    private EncoderInput textureRenderSurface;
    private OverlayRenderer overlayRenderer;
    private CameraThread audioFrameWorker;
    private EglCore eglContext;
    private float effectIntensity = 1.F;
    private RecordThreadHandler photoCapture;
    private boolean photoPending;
    private FrameBuffer photoFbo;
    private boolean frameCapturePending;
    private EffectFilter effectFilter;
    /**
     * Factor applied to elapsed time when stamping frames on the default-frame target. It is set
     * to 1 / recordingSpeed in startEncoder.
     */
    private double timeScale = 1;
    private VideoRecorder activeRecorder;
    private final Surface surface;
    private int surfaceWidth;
    private int surfaceHeight;
    private String colorEffectPath;
    private RecordStartHandler recordingController;
    private final CameraCallbacks cameraCallback;
    private CameraThreadHandler renderController;
    private FrameBuffer frameFbo;
    private FrameBuffer cameraFbo;
    private FrameBuffer outputFbo;
    private int cameraTextureId;
    /**
     * Volatile because these two flags are set through setters, possibly from other threads, and
     * read on every renderIteration.
     */
    private volatile boolean defaultFrameEnabled = false;
    private volatile boolean yuvFrameEnabled = false;
    private final Size previewSize;
    private final YuvFrameSink yuvFrameSink;
    /**
     * Anchor for presentation-time scaling. It is set to System.nanoTime() when an encoder is
     * started.
     */
    private long recordStartNanos;
    /**
     * fpsCounter counts frames rendered within the wall-clock second held in fpsSecond (0 to 59).
     */
    private int fpsCounter;
    private int fpsSecond;

    /**
     * Only stores dependencies. All GL objects are created later on the thread itself, because
     * they need its EGL context.
     */
    public RenderThread(Context context,
                        Surface surface,
                        EffectPlayer2 sdkRenderer,
                        CameraCallbacks cameraCallback,
                        ColorEffectSource colorEffectSource,
                        Size previewSize,
                        HardwareClass hardwareClass,
                        YuvFrameSink yuvFrameSink,
                        SizeMode sizeMode,
                        PipProvider playerFactory) {
        super("RenderThread");
        this.context = context;
        this.sdkRenderer = sdkRenderer;
        this.previewSize = previewSize;
        this.hardwareClass = hardwareClass;
        this.colorEffectProcessor = new ColorEffectProcessor(colorEffectSource);
        this.yuvFrameSink = yuvFrameSink;
        this.sizeMode = sizeMode;
        this.surface = surface;
        this.cameraCallback = cameraCallback;
        this.errorHandler = new CallbackHandler(cameraCallback);
        // The record start thread is started here, so it is ready to receive encoders before this
        // thread's looper runs.
        recordingController = new RecordStartThread().startAndGetHandler();
        this.playerFactory = playerFactory;
        this.previewHelper = new PreviewHelper(previewSize);
    }


    private static void onFrameAvailable(SurfaceTexture surfaceTexture) { }

    /**
     * Reads back frameFbo, the composited preview before the overlay draws it to the window, and
     * sends it as a bitmap. Nothing happens if the FBO has been released and nulled by releaseGL.
     */
    private void saveFrame() {
        FrameBuffer buffer = frameFbo;
        if (buffer != null) {
            int width = buffer.getWidth();
            int height = buffer.getHeight();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, buffer.getId());
            readFrameBitmap(width, height);
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        }
    }

    /**
     * Draws the current frame into a secondary EGL surface at a fixed 720x1280. The timestamp is
     * stretched by timeScale relative to recordStartNanos, so a frame taken 200 ms after start at
     * speed 2 (timeScale 0.5) is stamped 100 ms after start.
     */
    private void drawExternalTexture(EncoderInput input, int width, int height, long timestampNanos) {
        GLES31Ext.glPushDebugGroupKHR(GLES31Ext.GL_DEBUG_SOURCE_APPLICATION_KHR, 1, -1, "createExtTextureTum");
        input.makeCurrent();
        GLES20.glViewport(0, 0, width, height);
        sdkRenderer.captureBlit(width, height);
        long diff = timestampNanos - recordStartNanos;
        input.setPresentationTime(recordStartNanos + (long) (timeScale * diff));
        input.swapBuffers();
        // The only caller passes textureRenderSurface, which wraps cameraSurfaceTexture.
        // updateTexImage then latches the frame just swapped into cameraTextureId before it is
        // passed on with its transform matrix.
        if (cameraSurfaceTexture != null) {
            cameraSurfaceTexture.updateTexImage();
            float[] textureMatrix = new float[16];
            cameraSurfaceTexture.getTransformMatrix(textureMatrix);
            colorEffectProcessor.processCameraFrame(cameraTextureId, 720, 1280, cameraSurfaceTexture.getTimestamp(), textureMatrix);
        }
        GLES31Ext.glPopDebugGroupKHR();
    }

    /**
     * Runs once per rendered frame while a recorder is attached. The recorder's video frame is
     * written first. Audio is written only if the video write succeeds, and that audio time then
     * drives colorEffectProcessor's timestamp in milliseconds.
     */
    private void feedRecorder(VideoRecorder recorder, long timestampNanos) {
        // Until previewHelper reports ready, frames are dropped without affecting the recording
        // state.
        if (!previewHelper.isReady()) {
            return;
        }
        // An IllegalStateException here is reported and ends the take through abortRecording,
        // which stops the recorder when the state is pending or in progress.
        try {
            recorder.cancel();
        } catch (IllegalStateException ex) {
            if (errorHandler != null) {
                errorHandler.sendError(ex);
            }
            abortRecording();
            return;
        }
        // A false result skips this frame's audio and also the move to RECORD_IN_PROGRESS. The
        // state changes only after a frame is actually written.
        boolean writtenSuccessfully = recorder.writeVideoFrame(eglContext, timestampNanos);
        if (!writtenSuccessfully) {
            return;
        }
        // The preview helper writes to the recorder's audio source, then the viewport is reset to
        // preview size before the overlay redraws frameFbo.
        previewHelper.encodeFrame(recorder.getAudioSource(), timestampNanos);
        GlUtils.resetViewport(previewSize);
        overlayRenderer.draw(false, frameFbo.getTextureId());
        long audioPresentationTimeNanosec = recorder.writeAudio(timestampNanos);
        colorEffectProcessor.setTimestamp(TimeUtils.nanosToMillis(audioPresentationTimeNanosec));
        if (recordState == RecordState.RECORD_PENDING) {
            recordState = RecordState.RECORD_IN_PROGRESS;
        }
    }

    /**
     * Completes a photo request made by preparePhotoCapture. It needs both the prepared FBO and
     * the RecordThread handler, and otherwise leaves photoPending set so the next frame tries
     * again.
     */
    private void deliverPhoto() {
        FrameBuffer fbo = this.photoFbo;
        RecordThreadHandler handler = this.photoCapture;
        if (fbo == null || handler == null) {
            return;
        }
        photoPending = false;
        int width = previewSize.getWidth();
        int height = previewSize.getHeight();
        // A new preview-sized FBO receives the blit. Ownership passes to the RecordThread job, so
        // it is not released here.
        FrameBuffer feed = FrameBuffer.create(width, height, false);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, feed.getId());
        GLES20.glViewport(0, 0, width, height);
        sdkRenderer.captureBlit(width, height);
        // glFinish makes sure the blit has completed on the GPU before another thread reads the
        // FBO.
        GLES20.glFinish();
        handler.postRecordJob(feed);
        fbo.release();
        // Clearing the handler means the next preparePhotoCapture starts a new RecordThread with
        // its own output path.
        this.photoCapture = null;
        this.photoFbo = null;
    }

    /**
     * Does nothing until initGl has created textureRenderSurface.
     */
    private void renderDefaultFrame(long timestampNanos) {
        if (textureRenderSurface != null) {
            drawExternalTexture(textureRenderSurface, 720, 1280, timestampNanos);
        }
    }

    /**
     * Must run on this thread after onLooperPrepared has created eglContext. The window surface is
     * made current before any GL state is set, so the state applies to it.
     */
    private void initGl(Surface surface) {
        Log.d("EglCore", "createWindowSurfaceBase, prepareGl = " + surface);
        windowRenderSurface = new EncoderInput(eglContext, surface, false);
        windowRenderSurface.makeCurrent();
        GLES20.glDisable(GLES20.GL_CULL_FACE);
        GLES20.glDepthFunc(GLES20.GL_LEQUAL);
        GlUtils.checkGlError("prepareGl");
        sdkRenderer.surfaceCreated(0, 0);
        cameraTextureId = GlUtils.createExternalTexture();
        cameraSurfaceTexture = new SurfaceTexture(cameraTextureId);
        cameraSurfaceTexture.setDefaultBufferSize(previewSize.getWidth(), previewSize.getHeight());
        // The listener is bound to this thread's handler, so any frame-available callback runs on
        // the render thread.
        cameraSurfaceTexture.setOnFrameAvailableListener((surfaceTexture) -> onFrameAvailable(surfaceTexture), getHandler());
        textureRenderSurface = new EncoderInput(eglContext, cameraSurfaceTexture);
    }

    /**
     * Any exception while building the recorder is reported through errorHandler. In that case
     * recordState stays RECORD_PENDING, as set by beginRecording.
     */
    private void startEncoder(String filename, AudioCaptureMode isRecordingAudio, float recordingSpeed, boolean useHevcIfPossible) {
        try {
            Log.d("RenderThread", "startEncoder, filename = " + filename + ", recordAudio = " + isRecordingAudio + ", speed = " + recordingSpeed + ", useHevcIfPossible = " + useHevcIfPossible);
            // For example, speed 0.5 gives timeScale 2, so output timestamps advance twice as fast
            // as wall time.
            timeScale = 1. / recordingSpeed;
            recordStartNanos = System.nanoTime();
            ArrayList<TrackInput> tracks = new ArrayList<>();
            // A microphone track is added only when the capture mode asks for it. Its
            // echo-canceller flag is taken from the same mode.
            if (isRecordingAudio.getShouldCaptureMic()) {
                tracks.add(new TrackInput.Audio(isRecordingAudio.getEnableEchoCanceler()));
            }
            // Creates a video encoder and hands it over to the record start thread.
            VideoRecorder newRecorder = new VideoRecorder(filename,
                                                          recordingSpeed,                       // recording speed
                                                          getHandler(), // told when the encoder has started and finished
                                                          colorEffectProcessor,
                                                          previewSize, // frame target size
                                                          previewHelper.getFrameSize(),
                                                          tracks, useHevcIfPossible);
            // The recorder is started off this thread and comes back through attachRecorder.
            recordingController.postRecordStart(newRecorder);
        } catch (Exception ex) {
            errorHandler.sendError(ex);
        }
    }

    /**
     * Reads RGBA bytes from the currently bound framebuffer; 720x1280 needs 3,686,400 bytes. The
     * bytes are copied unchanged into an ARGB_8888 bitmap that is delivered through errorHandler.
     */
    private void readFrameBitmap(int outputWidth, int outputHeight) {
        ByteBuffer bufferMemory = ByteBuffer.allocateDirect(outputWidth * outputHeight * 4);
        GLES20.glReadPixels(0, 0, outputWidth, outputHeight, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, bufferMemory);
        Bitmap result = Bitmap.createBitmap(outputWidth, outputHeight, Bitmap.Config.ARGB_8888);
        result.copyPixelsFromBuffer(bufferMemory);
        errorHandler.sendBitmap(result);
    }

    /**
     * Releases GL objects created in onLooperPrepared and initGl. It ends with no surface current,
     * so eglContext can be released afterwards in onLooperStopped.
     */
    private void releaseGL() {
        Log.d("RenderThread", "releaseGL");
        previewHelper.release();
        if (frameFbo != null) {
            frameFbo.release();
            frameFbo = null;
        }
        if (windowRenderSurface != null) {
            windowRenderSurface.release();
            windowRenderSurface = null;
        }
        GLES20.glDeleteTextures(1, new int[]{cameraTextureId}, 0);
        eglContext.makeNothingCurrent();
    }

    /**
     * Stops the attached recorder if there is one; before attachRecorder nothing happens.
     */
    private void stopRecorder() {
        if (activeRecorder != null) {
            activeRecorder.cancelRecording();
        }
    }

    /**
     * Called when the surface is created, creates the window surface and camera texture resources
     */
    void onSurfaceCreated() {
        Log.d("RenderThread", "surfaceCreated");
        initGl(surface);
    }

    /**
     * Stops preview output and notifies the renderer. Window GL objects stay allocated until
     * releaseGL.
     */
    void onSurfaceDestroyed() {
        Log.d("RenderThread", "surfaceDestroyed");
        previewHelper.stop();
        sdkRenderer.surfaceDestroyed();
    }

    /**
     * Marks a photo as wanted on the next rendered frame. An existing RecordThread handler is
     * reused, so outputPath only takes effect when no capture is already set up.
     */
    void preparePhotoCapture(String outputPath) {
        photoPending = true;
        if (photoCapture == null) {
            photoCapture = new RecordThread(eglContext, getHandler(), colorEffectProcessor, outputPath).startAndGetHandler();
        }
        // Any FBO left from an earlier request is released before a new 720x1280 one replaces it.
        if (photoFbo != null) {
            photoFbo.release();
        }
        photoFbo = FrameBuffer.create(720, 1280, false);
    }

    @Override
    protected void onLooperStopped() {
        // Waits for the camera thread to end first, because it was built with the same EglCore
        // that is destroyed below. If the join is interrupted, the RuntimeException skips GL
        // release.
        try {
            audioFrameWorker.join();
        } catch (InterruptedException ex) {
            throw new RuntimeException("join was interrupted", ex);
        }
        // Failures during teardown are only logged, so shutdown still finishes.
        try {
            releaseGL();
            eglContext.release();
        } catch (Exception e) {
            Log.w("RenderThread", "Cannot perform post clear", e);
        }
    }

    @Override
    protected void onLooperPrepared() {
        // Per-frame rendering gets display-level scheduling priority.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
        eglContext = new EglCore(null, 3);
        // A 1x1 offscreen surface gives the context something to be current on, so FBOs can be
        // created before any window surface exists.
        new EglSurface(eglContext, 1, 1).makeCurrent();
        // The camera thread receives this thread's handler and the shared renderer. It is started
        // only after the FBOs and filters exist.
        audioFrameWorker = new CameraThread(eglContext,
                                            errorHandler,
                                            getHandler(),
                                            context,
                                            sdkRenderer,
                                            previewSize,
                                            hardwareClass,
                                            yuvFrameSink,
                                            sizeMode);
        // frameFbo, cameraFbo and outputFbo are all preview-sized. cameraFbo receives the renderer
        // output, outputFbo the filtered result, and frameFbo the preview helper's composite.
        frameFbo = FrameBuffer.createFromSize(previewSize);
        cameraFbo = FrameBuffer.createFromSize(previewSize);
        outputFbo = FrameBuffer.createFromSize(previewSize);
        overlayRenderer = new OverlayRenderer(false);
        effectFilter = new EffectFilter();
        renderController = audioFrameWorker.startAndGetHandler();
        // The preview helper reads outputFbo's texture, which makes it the next stage after
        // effectFilter in renderIteration.
        PreviewSource input = new PreviewSource(outputFbo.getTextureId(), previewSize);
        audioPlayer = playerFactory.createPlayer(context, eglContext);
        previewHelper.init(input, audioPlayer);
        previewHelper.begin();
    }

    @Override
    public void quit() {
        // Blocks the caller until the camera thread runs the posted callback, so its earlier
        // queued commands are processed before resources are torn down.
        CountDownLatch latch = new CountDownLatch(1);
        Log.d("RenderThread", "Render shutdown");
        CameraCommands thread = getRenderController();
        if (thread != null) {
            thread.startPreview();
            thread.postCallback(latch::countDown);
        }
        try {
            latch.await();
        } catch (InterruptedException ex) {
            Log.w("RenderThread", "Something went wrong while shutting down render", ex);
        }

        // Pending messages are dropped after the record start thread is told to finish, so no
        // queued render work runs against the FBOs released below.
        recordingController.postFinish();
        RenderThreadHandler handler = getHandler();
        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
        if (photoCapture != null) {
            photoCapture.postFinish();
        }
        photoCapture = null;
        if (photoFbo != null) {
            photoFbo.release();
        }
        photoFbo = null;
        outputFbo.release();
        frameFbo.release();
        cameraFbo.release();
        // Stopping the looper leads to onLooperStopped, which joins the camera thread and releases
        // EGL.
        super.quit();
    }

    /**
     * Handled at the end of the next renderIteration by saveFrame.
     */
    void requestFrameCapture() {
        frameCapturePending = true;
    }

    @Override
    protected RenderThreadHandler createHandler() {
        return new RenderThreadHandler(this);
    }

    /**
     * Runs the frame pipeline. The renderer draws into cameraFbo, effectFilter writes into
     * outputFbo, the preview helper composites into frameFbo, and the overlay draws frameFbo to
     * the window. Optional outputs (recording, photo, snapshot, default frame, YUV) follow in that
     * order.
     */
    void renderIteration(long timestampNanos) {
        Trace.beginSection("RenderThreadIteration");
        try {
            // Skipped while paused or before onSurfaceCreated has made a window surface.
            if (!renderingEnabled || windowRenderSurface == null) {
                return;
            }
            {
                // Seconds of the current minute. When 12.9 s moves to 13.0 s the value changes
                // from 12 to 13, so the count for second 12 is logged and reset.
                int seconds = (int) ((SystemClock.elapsedRealtimeNanos() / TimeUnit.SECONDS.toNanos(1)) % 60);
                boolean shouldLogFps = seconds != fpsSecond;
                if (shouldLogFps) {
                    colorEffectProcessor.logFps(fpsCounter);
                    fpsSecond = seconds;
                    fpsCounter = 0;
                }
                fpsCounter++;
            }
            windowRenderSurface.makeCurrent();
            GlUtils.bindFrameBuffer(previewSize, cameraFbo);
            // -1 means the renderer produced no frame, so nothing is swapped or sent to any
            // output.
            long presentationTimeNanosec = sdkRenderer.draw();
            if (presentationTimeNanosec == -1) {
                return;
            }
            GlUtils.bindFrameBuffer(previewSize, outputFbo);
            effectFilter.apply(true, cameraFbo.getTextureId());
            GlUtils.bindFrameBuffer(previewSize, frameFbo);
            previewHelper.renderFrame(timestampNanos);
            // The viewport is applied only for the window draw. It maps preview size onto the
            // surface size computed in setViewportSize.
            viewport.apply();
            int textureId = frameFbo.getTextureId();
            overlayRenderer.draw(false, textureId);
            windowRenderSurface.swapBuffers();

            // A local copy is used so a concurrent stopRecording nulling the field cannot affect
            // this frame.
            VideoRecorder recorder = activeRecorder;
            if (recorder != null) {
                feedRecorder(recorder, presentationTimeNanosec);
            }
            if (photoPending) {
                deliverPhoto();
            }
            if (frameCapturePending) {
                saveFrame();
                frameCapturePending = false;
            }
            if (defaultFrameEnabled) {
                renderDefaultFrame(timestampNanos);
            }
            // Converts the renderer's RGBA readback into I420 planes. At 720x1280 Y takes 921,600
            // bytes and U and V take 230,400 each, with a row stride of 720 * 4 = 2880.
            if (yuvFrameSink != null && yuvFrameEnabled) {
                int width = previewSize.getWidth();
                int height = previewSize.getHeight();
                ByteBuffer rgba = sdkRenderer.readPixels(width, height);
                if (rgba != null) {
                    ByteBuffer y = ByteBuffer.allocateDirect(width * height);
                    ByteBuffer u = ByteBuffer.allocateDirect(width * height / 4);
                    ByteBuffer v = ByteBuffer.allocateDirect(width * height / 4);
                    Camera2.setCameraRGBATo420(width, width * 4, height, rgba, y, u, v);
                    ByteBuffer rotatedY = ByteBuffer.allocateDirect(width * height);
                    ByteBuffer rotatedU = ByteBuffer.allocateDirect(width * height / 4);
                    ByteBuffer rotatedV = ByteBuffer.allocateDirect(width * height / 4);
                    Camera2.rotate420(width, height, y, u, v, rotatedY, rotatedU, rotatedV);
                    // After rotate420 the sink receives height as the Y stride and height / 2 for
                    // chroma, with the dimensions given as height then width.
                    yuvFrameSink.onFrame(rotatedY, height, rotatedU, height / 2, rotatedV, height / 2,
                                         height, width, null);
                }
            }
        } finally {
            Trace.endSection();
        }
    }

    void releaseFbo(FrameBuffer frameBuffer) {
        frameBuffer.release();
    }

    CameraCommands getRenderController() {
        return renderController;
    }

    void setEffect(String name) {
        sdkRenderer.loadEffectAsync(name, null);
    }

    /**
     * Before onLooperPrepared creates effectFilter only the field is set. processPhoto also reads
     * it as the LUT file.
     */
    void setColorEffectPath(String colorEffectPath) {
        this.colorEffectPath = colorEffectPath;
        if (effectFilter != null) {
            effectFilter.setPath(colorEffectPath);
        }
    }

    void setEffectIntensity(float effectIntensity) {
        this.effectIntensity = effectIntensity;
        if (effectFilter != null) {
            effectFilter.setIntensity(effectIntensity);
        }
    }

    void setFrameListener(PiPParamsComposition compositionParams) {
        previewHelper.setFrameListener(compositionParams);
    }

    /**
     * Ignored until onLooperPrepared creates audioPlayer, and for params whose Uri is Uri.EMPTY.
     */
    void addAudioTrack(PictureInPictureSourceParams params) {
        if (audioPlayer != null) {
            Uri uri = params.getUri();
            if (uri != Uri.EMPTY) {
                audioPlayer.addItems(Collections.singletonList(params));
            }
        }
    }

    void setAudioVolume(float volume) {
        if (audioPlayer != null) {
            audioPlayer.setVolume(volume);
        }
    }

    /**
     * Captures a full-resolution image and optionally runs the colour LUT on it. Every path that
     * gets a buffer ends in applyEffect, either with the LUT output or, on any failure, with the
     * untouched capture.
     */
    void processPhoto(FullImageDataParams params,
                      PixelFormatType pixelFormatType,
                      ProcessImageParams2 processImageParams) {
        long start = System.currentTimeMillis();
        ByteBuffer buffer = sdkRenderer.captureFullImage(Objects.requireNonNull(params),
                                                         Objects.requireNonNull(pixelFormatType),
                                                         Objects.requireNonNull(processImageParams));
        if (buffer == null) {
            return;
        }
        // At 90 or 270 degrees the image is transposed, so 3000x4000 params produce w = 4000, h =
        // 3000.
        int w, h;
        if (params.getCameraOrientation() == CameraOrientation.DEG_90
                || params.getCameraOrientation() == CameraOrientation.DEG_270) {
            w = params.getHeight();
            h = params.getWidth();
        } else {
            w = params.getWidth();
            h = params.getHeight();
        }
        if (colorEffectPath != null) {
            try {
                Bitmap lutBitmap;
                try (FileInputStream lutStream = new FileInputStream(colorEffectPath)) {
                    lutBitmap = BitmapFactory.decodeStream(lutStream);
                }
                // A zero result is treated as an invalid LUT size and falls back to the
                // unprocessed buffer.
                int lutSize = LutUtils.a(lutBitmap.getWidth(), lutBitmap.getHeight());

                if (lutSize == 0) {
                    Log.e("RenderThread", "Invalid color effect size, path = " + colorEffectPath);
                    colorEffectProcessor.applyEffect(buffer, w, h);
                } else {
                    // The output is sized to the input capacity. The LUT is copied as 4 bytes per
                    // pixel, so 512x512 needs 1,048,576 bytes.
                    ByteBuffer output = ByteBuffer.allocateDirect(buffer.capacity());
                    ByteBuffer lutByteBuffer = ByteBuffer.allocateDirect(lutBitmap.getWidth() * lutBitmap.getHeight() * 4);
                    lutBitmap.copyPixelsToBuffer(lutByteBuffer);
                    // copyPixelsToBuffer advances the position, so it is rewound before native
                    // code reads the buffer.
                    lutByteBuffer.rewind();

                    long startLutProcess = System.currentTimeMillis();
                    processLut(lutBitmap.getWidth(), lutBitmap.getHeight(),
                               w, h, lutSize, lutByteBuffer, buffer, output);

                    Log.d("RenderThread", "Time to process color effect = " + (System.currentTimeMillis() - startLutProcess) + "ms, path = " + colorEffectPath);
                    output.rewind();
                    colorEffectProcessor.applyEffect(output, w, h);

                    Log.d("RenderThread", "Total time to process color effect = " + (System.currentTimeMillis() - start) + "ms, path = " + colorEffectPath);
                }
            } catch (Throwable te) {
                Log.e("RenderThread", "Cannot apply color effect = " + colorEffectPath);
                // Any Throwable is caught, including a null bitmap from an unreadable file, and
                // the photo is still delivered without the LUT.
                colorEffectProcessor.applyEffect(buffer, w, h);
            }
        } else {
            Log.d("RenderThread", "Color effect path is not set for taken photo");
            colorEffectProcessor.applyEffect(buffer, w, h);
        }
    }

    /**
     * Receives the started encoder from the record start thread. Once stored, renderIteration
     * feeds it every frame until stopRecording or abortRecording.
     */
    void attachRecorder(VideoRecorder encoder) {
        // A take stopped before its recorder started: that recorder is stopped, which ends the take.
        if (recordState == RecordState.NO_RECORDING) {
            encoder.cancelRecording();
            return;
        }
        this.activeRecorder = encoder;
        previewHelper.prepareRecording();
        if (cameraCallback != null) {
            cameraCallback.onTorchChanged(true);
        }
    }

    void updateTimestamp(long timestampNanos) {
        previewHelper.applyTimestamp(timestampNanos);
    }

    void flushPipeline() {
        sdkRenderer.reset();
    }

    /**
     * Detaches the recorder after releasing its audio. recordState is left unchanged.
     */
    void stopRecording() {
        VideoRecorder recorder = activeRecorder;
        if (recorder != null) {
            recorder.releaseAudio();
        }
        activeRecorder = null;
        previewHelper.stop();
    }

    void resumeRendering() {
        renderingEnabled = true;
    }

    void setDefaultFrameEnabled(boolean frameEnabled) {
        defaultFrameEnabled = frameEnabled;
    }

    void setYuvFrameEnabled(boolean enabled) {
        yuvFrameEnabled = enabled;
    }

    /**
     * Only acts from NO_RECORDING. It mirrors the preview when the encoder start is requested,
     * before the recorder is attached.
     */
    void beginRecording(String outputFile, AudioCaptureMode recordAudio, float speed, boolean useHevcIfPossible) {
        if (recordState == RecordState.NO_RECORDING) {
            recordState = RecordState.RECORD_PENDING;
            startEncoder(outputFile, recordAudio, speed, useHevcIfPossible);
            renderController.setPreviewMirror(true);
        }
    }

    void pauseRendering() {
        renderingEnabled = false;
    }

    /**
     * Notifies listeners that recording stopped and removes preview mirroring. It stops any
     * attached recorder, then resets the state so a new take can begin.
     */
    void abortRecording() {
        errorHandler.notifyRecording(false);
        renderController.setPreviewMirror(false);
        if (recordState == RecordState.RECORD_IN_PROGRESS) {
            stopRecorder();
        } else if (recordState == RecordState.RECORD_PENDING) {
            colorEffectProcessor.cancelPendingRecording();
            // A recorder attached before the first frame is stopped too: its end reaches the listener.
            stopRecorder();
        }
        recordState = RecordState.NO_RECORDING;
    }

    void setViewportSize(int width, int height) {
        // The renderer always works at preview size. Only the window viewport follows the surface,
        // fitted from preview dimensions to width and height.
        sdkRenderer.surfaceChanged(previewSize.getWidth(), previewSize.getHeight());
        this.surfaceWidth = width;
        this.surfaceHeight = height;
        Viewport.update(viewport,
                        width,
                        height,
                        previewSize.getWidth(),
                        previewSize.getHeight());
    }

}

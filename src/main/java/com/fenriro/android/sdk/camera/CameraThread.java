/*
 * Runs camera work on its own looper thread. CameraThreadHandler queues the commands, and each
 * CameraThreadApi method here forwards to a Camera2 built in the constructor. When the looper
 * starts, onLooperPrepared creates an EglCore from the given context's getContext(), makes a small
 * offscreen surface current, and only then initializes the camera. When the looper stops, the
 * camera is released first and that EglCore after it.
 */
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.util.Size;

import app.effects2.EffectPlayer2;
import app.effects2.HardwareClass;
import capture.CameraDevice;
import capture.CaptureOptions;
import camera.capture.SizeMode;

import threading.HandlerThreadBase;

import app.gl.EglCore;
import app.gl.EglSurface;
import app.gl.GlUtils;

class CameraThread extends HandlerThreadBase<CameraThreadHandler>
        implements CameraThreadApi {
    /**
     * Constructed eagerly on the creating thread, but initialize is called only later, on the
     * looper thread, in onLooperPrepared.
     */
    private final CameraController camera;
    private final EglCore eglContext;
    /**
     * The EglCore belonging to the camera thread. It stays null until onLooperPrepared runs, which
     * is why shutdown checks it.
     */
    private EglCore renderThread;

    CameraThread(EglCore context, CameraEvents renderThread,
                 TrackFooterAdapter eventNotifier, Context context1,
                 EffectPlayer2 player, Size size, HardwareClass hardwareClass, CaptureOptions captureOptions, SizeMode sizeMode) {
        super("CameraThread");
        eglContext = context;

        camera = new Camera2(renderThread, eventNotifier, context1, player, size, hardwareClass, captureOptions, sizeMode);
    }

    //////////////////////
    // CameraThreadApi implementation
    //////////////////////
    @Override
    public void openCamera(CameraDevice device, int cameraIndex, boolean useEffects) {
        camera.openCamera(device, cameraIndex, useEffects);
    }

    @Override
    public void startPreview() {
        camera.startPreview();
    }

    @Override
    public void setFocusArea(float x, float y, int width, int height, boolean useWholeScreen) {
        camera.setFocusArea(x, y, width, height, useWholeScreen);
    }

    @Override
    public void setPreviewMirror(boolean mirror) {
        camera.setPreviewMirror(mirror);
    }

    @Override
    protected void onLooperStopped() {
        camera.release();
        // The check is needed because the field is still null if onLooperPrepared never ran.
        if (renderThread != null) {
            renderThread.release();
        }
    }

    @Override
    protected void onLooperPrepared() {
        // Created here rather than in the constructor so that the context exists on the looper
        // thread, where it is made current.
        renderThread = new EglCore(eglContext.getContext(), 2);

        // small offscreen surface so the context can be made current
        final EglSurface surface = new EglSurface(renderThread, 128, 128);
        // This must happen before camera.initialize, so that any GL work done during
        // initialization finds a current context.
        surface.makeCurrent();

        camera.initialize();
        GlUtils.logTime("Context Create and Camera Init");
    }

    @Override
    protected CameraThreadHandler createHandler() {
        return new CameraThreadHandler(this);
    }

    @Override
    public void onPreviewSize(int width, int height) {
    }

    @Override
    public void setFlashEnabled(boolean enabled) {
        camera.setFlashEnabled(enabled);
    }

    @Override
    public void stopPreview() {
        camera.startPreview();
    }

    @Override
    public void releaseCamera() {
        camera.releaseCamera();
    }

    @Override
    public void setZoom(int percent) {
        camera.setZoom(percent);
    }

    @Override
    public void setSettings(SizeMode sizeMode) {
        camera.applySettings(sizeMode);
    }

    @Override
    public void stopRecording() {
        camera.stopRecording();
    }

    @Override
    public void setFlash(boolean enable) {
        camera.setFlash(enable);
    }

    @Override
    public void postCallback(final CameraCommands.CompletionCallback callback) {
        super.quitThread();
        callback.onComplete();
    }
}

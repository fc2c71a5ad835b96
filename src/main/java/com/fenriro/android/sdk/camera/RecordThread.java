// The camera SDK's photo thread: in a GL context shared with the render thread it
// reads each frame buffer it is handed, writes the picture as a JPEG to the output path, hands the
// bitmap to the listener and gives the buffer back to the render thread to release.
package com.fenriro.android.sdk.camera;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import app.gl.EglCore;
import app.gl.EglSurface;
import app.gl.FrameBuffer;
import camera.capture.ColorEffectProcessor;
import threading.HandlerThreadBase;

class RecordThread extends HandlerThreadBase<RecordThreadHandler> {
    private final EglCore sharedContext;
    private final RenderThreadHandler renderHandler;
    private final ColorEffectProcessor listener;
    private final String outputPath;
    private EglCore eglCore;

    RecordThread(EglCore sharedContext, RenderThreadHandler renderHandler,
                 ColorEffectProcessor listener, String outputPath) {
        super("RecordThread");
        this.sharedContext = sharedContext;
        this.renderHandler = renderHandler;
        this.listener = listener;
        this.outputPath = outputPath;
    }

    @Override
    protected RecordThreadHandler createHandler() {
        return new RecordThreadHandler(this);
    }

    @Override
    protected void onLooperPrepared() {
        eglCore = new EglCore(sharedContext.getContext(), EglCore.FLAG_TRY_GLES3);
        new EglSurface(eglCore, 1, 1).makeCurrent();
    }

    @Override
    protected void onLooperStopped() {
        eglCore.release();
    }

    void processJob(FrameBuffer frameBuffer) {
        int width = frameBuffer.getWidth();
        int height = frameBuffer.getHeight();
        // Framebuffers are not shared between contexts, the texture is: it is read through a
        // framebuffer of this context.
        int[] fbo = new int[1];
        GLES20.glGenFramebuffers(1, fbo, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, fbo[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, frameBuffer.getTextureId(), 0);
        ByteBuffer pixels = ByteBuffer.allocateDirect(width * height * 4);
        GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, pixels);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, fbo, 0);
        renderHandler.postReleaseFbo(frameBuffer);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(pixels);
        try (FileOutputStream out = new FileOutputStream(outputPath)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            Log.e("RecordThread", "Cannot write the photo to " + outputPath, e);
        }
        listener.onPhoto(bitmap);
    }
}

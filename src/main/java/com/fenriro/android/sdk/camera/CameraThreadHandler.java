/*
 * Carries camera commands from any thread onto the camera thread. Each CameraCommands method packs
 * its arguments into a Message, using arg1 for ints and booleans and small immutable holders for
 * larger argument sets. handleMessage runs on the camera thread's looper, unpacks each message and
 * calls the matching CameraThreadApi method on the target held by MessageHandlerBase. Messages run
 * in the order they were sent, except that a new open request removes any open request still
 * waiting. If the target is null, each message is logged and discarded; an unrecognised code
 * throws.
 */
package com.fenriro.android.sdk.camera;

import android.os.Message;
import android.util.Log;

import capture.CameraDevice;
import camera.capture.SizeMode;

import threading.MessageHandlerBase;

class CameraThreadHandler extends MessageHandlerBase<CameraThread>
        implements CameraCommands {
    /**
     * Command codes. They must be unique, since dispatch relies only on msg.what; their numeric
     * order carries no meaning.
     */
    private static final int CMD_CALLBACK = 0;
    private static final int CMD_OPEN_CAMERA = 1;
    private static final int CMD_START_PREVIEW = 2;
    private static final int CMD_SET_FLASH = 11;
    private static final int CMD_PREVIEW_SIZE = 3;
    private static final int CMD_STOP_PREVIEW = 6;
    private static final int CMD_RELEASE_CAMERA = 9;
    private static final int CMD_SET_ZOOM = 8;
    private static final int CMD_STOP_RECORDING = 10;

    private static final int CMD_SET_SETTINGS = 15;

    private static final int CMD_SET_FOCUS_AREA = 12;
    private static final int CMD_SET_FLASH_ENABLED = 7;

    private static final int CMD_SET_PREVIEW_MIRROR = 14;

    CameraThreadHandler(CameraThread thread) {
        super(thread);
    }

    @Override
    public void openCamera(CameraDevice camera, int cameraId, boolean useEffects) {
        // a newer open request replaces any pending one
        removeMessages(CMD_OPEN_CAMERA);
        Message message = obtainMessage(CMD_OPEN_CAMERA, new CameraOpenRequest(camera, cameraId, useEffects));
        sendMessage(message);
    }

    public void setPreviewMirror(boolean mirror) {
        // Booleans travel in arg1 as 1 or 0. The receiving case compares against 1, so both sides
        // must keep this encoding.
        sendMessage(obtainMessage(CMD_SET_PREVIEW_MIRROR, mirror ? 1 : 0, 0));
    }

    @Override
    public void startPreview() {
        sendMessage(obtainMessage(CMD_START_PREVIEW));
    }

    @Override
    public void setFocusArea(float x, float y, int width, int height, boolean useWholeScreen) {
        sendMessage(obtainMessage(CMD_SET_FOCUS_AREA, new CameraFocusParams(x, y, width, height, useWholeScreen)));
    }

    @Override
    public void stopPreview() {
        sendMessage(obtainMessage(CMD_STOP_PREVIEW));
    }

    @Override
    public void setZoom(int percent) {
        // The percentage is passed in arg1 unchanged; no range is checked on this side.
        sendMessage(obtainMessage(CMD_SET_ZOOM, percent, 0));
    }

    @Override
    public void setSettings(SizeMode sizeMode) {
        sendMessage(obtainMessage(CMD_SET_SETTINGS, sizeMode));
    }

    @Override
    public void setFlash(boolean enable) {
        // The boolean is encoded with the MessageHandlerBase helper, and the receiving case
        // decodes it with the matching intToBool.
        sendMessage(obtainMessage(CMD_SET_FLASH, MessageHandlerBase.boolToInt(enable), 0));
    }

    @Override
    public void postCallback(final CompletionCallback callback) {
        // The callback travels in obj. It runs only when this message is reached on the camera
        // thread, after every command sent before it.
        sendMessage(obtainMessage(CMD_CALLBACK, callback));
    }

    @Override
    public void handleMessage(Message msg) {
        // Looked up for each message. A null result means the message is dropped with a warning.
        CameraThreadApi thread = getTarget();

        if (thread != null) {
            switch (msg.what) {
                case CMD_CALLBACK:
                    thread.postCallback((CompletionCallback) msg.obj);
                    break;
                case CMD_OPEN_CAMERA: {
                    // Unpacked from the holder built in openCamera; enabled carries the useEffects
                    // flag.
                    final CameraOpenRequest request = (CameraOpenRequest) msg.obj;
                    thread.openCamera(request.camera, request.cameraId, request.enabled);
                    break;
                }
                case CMD_START_PREVIEW:
                    thread.stopPreview();
                    break;
                case CMD_PREVIEW_SIZE: {
                    thread.onPreviewSize(msg.arg1, msg.arg2);
                    break;
                }
                case CMD_STOP_PREVIEW:
                    thread.startPreview();
                    break;
                case CMD_SET_FLASH:
                    thread.setFlash(MessageHandlerBase.intToBool(msg.arg1));
                    break;
                case CMD_SET_FLASH_ENABLED:
                    thread.setFlashEnabled(msg.arg1 == 1);
                    break;
                case CMD_RELEASE_CAMERA:
                    thread.releaseCamera();
                    break;
                case CMD_SET_ZOOM:
                    thread.setZoom(msg.arg1);
                    break;
                case CMD_STOP_RECORDING:
                    thread.stopRecording();
                    break;
                case CMD_SET_SETTINGS:
                    thread.setSettings((SizeMode) msg.obj);
                    break;
                case CMD_SET_FOCUS_AREA:
                    // fromUser carries the useWholeScreen argument through to setFocusArea.
                    final CameraFocusParams p = (CameraFocusParams) msg.obj;
                    thread.setFocusArea(p.focusX, p.focusY, p.areaWidth, p.areaHeight, p.fromUser);
                    break;
                case CMD_SET_PREVIEW_MIRROR:
                    thread.setPreviewMirror(msg.arg1 == 1);
                    break;
                default:
                    // Throws rather than logs, so a code that a sender uses but this switch lacks
                    // fails loudly on the camera thread.
                    throw new RuntimeException("unknown message " + msg.what);
            }
        } else {
            Log.w("CameraHandler", "Empty camera thread");
        }
    }

    /**
     * Immutable holder for the three openCamera arguments, since a Message offers only two int
     * slots and one object slot.
     */
    private static class CameraOpenRequest {
        private final CameraDevice camera;
        private final int cameraId;
        private final boolean enabled;

        CameraOpenRequest(CameraDevice camera, int cameraId, boolean enabled) {
            this.camera = camera;
            this.cameraId = cameraId;
            this.enabled = enabled;
        }
    }

    /**
     * Immutable holder for setFocusArea's five arguments; the float coordinates cannot travel in
     * arg1 or arg2.
     */
    private static class CameraFocusParams {
        private final float focusX;
        private final float focusY;
        private final int areaWidth;
        private final int areaHeight;
        private final boolean fromUser;

        public CameraFocusParams(float focusX, float focusY, int areaWidth, int areaHeight, boolean fromUser) {
            this.focusX = focusX;
            this.focusY = focusY;
            this.areaWidth = areaWidth;
            this.areaHeight = areaHeight;
            this.fromUser = fromUser;
        }
    }

}

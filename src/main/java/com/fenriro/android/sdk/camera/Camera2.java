// The camera SDK's camera on Android's camera2 API. The camera opens through CameraManager and its
// YUV frames go to the effect player, each asking the render thread for a pass; torch, zoom and
// focus area go into the repeating request. RGBA to I420 conversion and I420 rotation in Java.
package com.fenriro.android.sdk.camera;

import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.MeteringRectangle;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;

import java.nio.ByteBuffer;
import java.util.Collections;

import app.effects2.EffectPlayer2;
import app.effects2.HardwareClass;
import camera.capture.SizeMode;
import capture.CameraDevice;
import capture.CaptureOptions;
import com.fenriro.sdk.core.params.CameraOrientation;
import com.fenriro.sdk.core.params.FullImageDataParams;

class Camera2 implements CameraController {
    private final CameraEvents events;
    private final TrackFooterAdapter frames;
    private final CameraManager manager;
    private final EffectPlayer2 player;
    private final Size size;
    private SizeMode sizeMode;
    private Handler handler;
    private android.hardware.camera2.CameraDevice device;
    private CameraCaptureSession session;
    private ImageReader reader;
    private CameraCharacteristics characteristics;
    private boolean mirror;
    private boolean torch;
    private boolean flashForPhoto;
    private int zoomPercent;
    private MeteringRectangle[] focusRegions;

    Camera2(CameraEvents events, TrackFooterAdapter frames, Context context, EffectPlayer2 player,
            Size size, HardwareClass hardwareClass, CaptureOptions captureOptions, SizeMode sizeMode) {
        this.events = events;
        this.frames = frames;
        this.manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        this.player = player;
        this.size = size;
        this.sizeMode = sizeMode;
    }

    @Override
    public void initialize() {
        handler = new Handler(Looper.myLooper());
    }

    @Override
    public void openCamera(CameraDevice cameraDevice, int index, boolean enableEffects) {
        releaseCamera();
        try {
            String id = manager.getCameraIdList()[index];
            characteristics = manager.getCameraCharacteristics(id);
            manager.openCamera(id, new android.hardware.camera2.CameraDevice.StateCallback() {
                @Override
                public void onOpened(android.hardware.camera2.CameraDevice camera) {
                    device = camera;
                    createSession();
                }

                @Override
                public void onDisconnected(android.hardware.camera2.CameraDevice camera) {
                    camera.close();
                    session = null;
                    device = null;
                }

                @Override
                public void onError(android.hardware.camera2.CameraDevice camera, int error) {
                    camera.close();
                    session = null;
                    device = null;
                    events.notifyInfo("Camera error " + error);
                }
            }, handler);
        } catch (CameraAccessException | SecurityException | IndexOutOfBoundsException e) {
            events.notifyInfo("Cannot open camera " + index + ": " + e.getMessage());
        }
    }

    private void createSession() {
        reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.YUV_420_888, 2);
        reader.setOnImageAvailableListener(this::onImage, handler);
        try {
            device.createCaptureSession(Collections.singletonList(reader.getSurface()),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession captureSession) {
                            session = captureSession;
                            events.notifyStarted();
                            startPreview();
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession captureSession) {
                            events.notifyInfo("Cannot configure the camera session");
                        }
                    }, handler);
        } catch (CameraAccessException e) {
            events.notifyInfo("Cannot configure the camera session: " + e.getMessage());
        }
    }

    private void onImage(ImageReader imageReader) {
        Image image = imageReader.acquireLatestImage();
        if (image == null) {
            return;
        }
        try {
            Image.Plane[] planes = image.getPlanes();
            Integer sensor = characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
            Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);
            boolean front = facing != null && facing == CameraCharacteristics.LENS_FACING_FRONT;
            // Pushed with the sensor's time, which the player's draw hands back as the frame's presentation time.
            player.captureAt(new FullImageDataParams(FullImageDataParams.a_2.PUSH_FRAME,
                    image.getWidth(), image.getHeight(),
                    CameraOrientation.values()[(sensor == null ? 0 : sensor) / 90 % 4],
                    front != mirror, 0, ImageFormat.YUV_420_888, null,
                    planes[0].getBuffer(), planes[1].getBuffer(), planes[2].getBuffer(),
                    planes[0].getRowStride(), planes[1].getRowStride(), planes[2].getRowStride(),
                    planes[0].getPixelStride(), planes[1].getPixelStride(), planes[2].getPixelStride()), image.getTimestamp());
            frames.onCameraFrame(image.getTimestamp());
        } finally {
            image.close();
        }
    }

    @Override
    public void startPreview() {
        if (session == null) {
            return;
        }
        try {
            CaptureRequest.Builder request = device.createCaptureRequest(android.hardware.camera2.CameraDevice.TEMPLATE_PREVIEW);
            request.addTarget(reader.getSurface());
            request.set(CaptureRequest.FLASH_MODE, torch ? CaptureRequest.FLASH_MODE_TORCH : CaptureRequest.FLASH_MODE_OFF);
            Rect active = characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
            Float maxZoom = characteristics.get(CameraCharacteristics.SCALER_AVAILABLE_MAX_DIGITAL_ZOOM);
            if (active != null && maxZoom != null) {
                float zoom = 1f + (maxZoom - 1f) * zoomPercent / 100f;
                int dx = (int) (active.width() * (1f - 1f / zoom) / 2f);
                int dy = (int) (active.height() * (1f - 1f / zoom) / 2f);
                request.set(CaptureRequest.SCALER_CROP_REGION, new Rect(dx, dy, active.width() - dx, active.height() - dy));
            }
            if (focusRegions != null) {
                request.set(CaptureRequest.CONTROL_AF_REGIONS, focusRegions);
                request.set(CaptureRequest.CONTROL_AE_REGIONS, focusRegions);
            }
            session.setRepeatingRequest(request.build(), null, handler);
            events.notifyPreviewStarted();
        } catch (CameraAccessException | IllegalStateException e) {
            events.notifyInfo("Cannot start the preview: " + e.getMessage());
        }
    }

    @Override
    public void setPreviewMirror(boolean enableMirror) {
        mirror = enableMirror;
    }

    @Override
    public void stopRecording() {
        events.notifyRecording(false);
    }

    @Override
    public void setFlash(boolean enable) {
        torch = enable;
        startPreview();
    }

    @Override
    public void setFlashEnabled(boolean enabled) {
        flashForPhoto = enabled;
    }

    @Override
    public void setZoom(int percent) {
        zoomPercent = Math.max(0, Math.min(100, percent));
        startPreview();
    }

    @Override
    public void applySettings(SizeMode sizeMode) {
        this.sizeMode = sizeMode;
    }

    @Override
    public void setFocusArea(float x, float y, int width, int height, boolean useWholeScreen) {
        Rect active = characteristics == null ? null : characteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        if (useWholeScreen || active == null || width <= 0 || height <= 0) {
            focusRegions = null;
        } else {
            // A square of a tenth of the sensor's width around the touched point.
            int side = active.width() / 10;
            int cx = (int) (x / width * active.width());
            int cy = (int) (y / height * active.height());
            int left = Math.max(0, Math.min(active.width() - side, cx - side / 2));
            int top = Math.max(0, Math.min(active.height() - side, cy - side / 2));
            focusRegions = new MeteringRectangle[]{
                    new MeteringRectangle(left, top, side, side, MeteringRectangle.METERING_WEIGHT_MAX)};
        }
        startPreview();
    }

    @Override
    public void releaseCamera() {
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
    }

    @Override
    public void release() {
        releaseCamera();
    }

    /** RGBA (rowStride bytes a row) to I420 planes, BT.601. */
    static void setCameraRGBATo420(int width, int rowStride, int height, ByteBuffer rgba,
                                   ByteBuffer y, ByteBuffer u, ByteBuffer v) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                int p = row * rowStride + col * 4;
                int r = rgba.get(p) & 0xFF;
                int g = rgba.get(p + 1) & 0xFF;
                int b = rgba.get(p + 2) & 0xFF;
                y.put(row * width + col, (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16));
                if ((row & 1) == 0 && (col & 1) == 0) {
                    int c = (row / 2) * (width / 2) + col / 2;
                    u.put(c, (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128));
                    v.put(c, (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128));
                }
            }
        }
    }

    /** Turns I420 planes of width x height by 90 degrees clockwise, into height x width planes. */
    static void rotate420(int width, int height, ByteBuffer y, ByteBuffer u, ByteBuffer v,
                          ByteBuffer rotatedY, ByteBuffer rotatedU, ByteBuffer rotatedV) {
        rotatePlane(width, height, y, rotatedY);
        rotatePlane(width / 2, height / 2, u, rotatedU);
        rotatePlane(width / 2, height / 2, v, rotatedV);
    }

    private static void rotatePlane(int width, int height, ByteBuffer in, ByteBuffer out) {
        for (int row = 0; row < height; row++) {
            for (int col = 0; col < width; col++) {
                out.put(col * height + (height - 1 - row), in.get(row * width + col));
            }
        }
    }
}

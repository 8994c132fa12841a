// Stand-in for com.budiyev.android.codescanner.CodeScanner (budiyev code-scanner, not served by Maven Central):
// runs a Camera1 preview into a CodeScannerView and decodes each preview frame (NV21) with zxing core on a decoder
// thread; the first code found stops the preview (the library's single-scan mode) and reaches the DecodeCallback.
// Camera and decoder errors go to the ErrorCallback (thrown from startPreview when none is set).
package com.budiyev.android.codescanner;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

public class CodeScanner {
    public static final int CAMERA_BACK = -1;
    public static final int CAMERA_FRONT = -2;
    private static final String TAG = "CodeScanner";

    private final Context context;
    private final CodeScannerView scannerView;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final MultiFormatReader reader = new MultiFormatReader();
    private final Object lock = new Object();
    private int camera = CAMERA_BACK;
    private volatile DecodeCallback decodeCallback;
    private volatile ErrorCallback errorCallback;
    private Camera device;
    private SurfaceTexture offscreenTexture;
    private boolean previewActive;
    private int frameWidth;
    private int frameHeight;
    private HandlerThread decoderThread;
    private Handler decoderHandler;
    private volatile boolean frameInDecoder;

    public CodeScanner(Context context, CodeScannerView view) {
        this.context = context;
        this.scannerView = view;
        view.getPreviewView().getHolder().addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                synchronized (lock) {
                    if (device != null && previewActive) {
                        // the preview ran off screen until the surface existed: move it onto the view
                        device.stopPreview();
                        attachPreview(holder);
                        device.startPreview();
                    }
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                stopPreview();
            }
        });
    }

    public int getCamera() {
        return camera;
    }

    /** CAMERA_BACK, CAMERA_FRONT or a camera id; a running preview moves to the new camera. */
    public void setCamera(int cameraId) {
        synchronized (lock) {
            if (camera == cameraId) {
                return;
            }
            camera = cameraId;
            if (device != null) {
                boolean restart = previewActive;
                releaseResources();
                if (restart) {
                    startPreview();
                }
            }
        }
    }

    public DecodeCallback getDecodeCallback() {
        return decodeCallback;
    }

    public void setDecodeCallback(DecodeCallback callback) {
        decodeCallback = callback;
    }

    public ErrorCallback getErrorCallback() {
        return errorCallback;
    }

    public void setErrorCallback(ErrorCallback callback) {
        errorCallback = callback;
    }

    public void startPreview() {
        synchronized (lock) {
            if (previewActive) {
                return;
            }
            try {
                if (device == null) {
                    openCamera();
                }
                device.setPreviewCallback(new Camera.PreviewCallback() {
                    @Override
                    public void onPreviewFrame(byte[] data, Camera cam) {
                        onFrame(data);
                    }
                });
                device.startPreview();
                previewActive = true;
            } catch (Exception e) {
                releaseResources();
                ErrorCallback callback = errorCallback;
                if (callback == null) {
                    throw new RuntimeException(e);
                }
                callback.onError(e);
            }
        }
    }

    public void stopPreview() {
        synchronized (lock) {
            if (device != null && previewActive) {
                device.setPreviewCallback(null);
                device.stopPreview();
            }
            previewActive = false;
        }
    }

    public void releaseResources() {
        synchronized (lock) {
            stopPreview();
            if (device != null) {
                device.release();
                device = null;
            }
            if (offscreenTexture != null) {
                offscreenTexture.release();
                offscreenTexture = null;
            }
            if (decoderThread != null) {
                decoderThread.quitSafely();
                decoderThread = null;
                decoderHandler = null;
            }
            frameInDecoder = false;
        }
    }

    private void openCamera() throws Exception {
        int count = Camera.getNumberOfCameras();
        int id = -1;
        Camera.CameraInfo info = new Camera.CameraInfo();
        if (camera >= 0) {
            id = camera;
            Camera.getCameraInfo(id, info);
        } else {
            int facing = camera == CAMERA_FRONT ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            for (int i = 0; i < count; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == facing) {
                    id = i;
                    break;
                }
            }
        }
        if (id < 0) {
            throw new IllegalStateException("No camera found for " + camera + " (" + count + " cameras)");
        }
        device = Camera.open(id);
        Camera.Parameters parameters = device.getParameters();
        Camera.Size size = parameters.getPreviewSize();
        frameWidth = size.width;
        frameHeight = size.height;
        device.setDisplayOrientation(displayOrientation(info));
        attachPreview(scannerView.getPreviewView().getHolder());
        decoderThread = new HandlerThread("cs-decoder");
        decoderThread.start();
        decoderHandler = new Handler(decoderThread.getLooper());
    }

    private void attachPreview(SurfaceHolder holder) {
        try {
            if (holder.getSurface() != null && holder.getSurface().isValid()) {
                device.setPreviewDisplay(holder);
            } else {
                // no surface yet: frames still reach the decoder through an off-screen texture
                if (offscreenTexture == null) {
                    offscreenTexture = new SurfaceTexture(10);
                }
                device.setPreviewTexture(offscreenTexture);
            }
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private int displayOrientation(Camera.CameraInfo info) {
        int degrees = 0;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (windowManager != null) {
            switch (windowManager.getDefaultDisplay().getRotation()) {
                case Surface.ROTATION_90: degrees = 90; break;
                case Surface.ROTATION_180: degrees = 180; break;
                case Surface.ROTATION_270: degrees = 270; break;
                default: degrees = 0;
            }
        }
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            return (360 - (info.orientation + degrees) % 360) % 360;
        }
        return (info.orientation - degrees + 360) % 360;
    }

    private void onFrame(final byte[] data) {
        final DecodeCallback callback = decodeCallback;
        Handler handler = decoderHandler;
        if (callback == null || handler == null || data == null || frameInDecoder) {
            return;
        }
        final int width = frameWidth;
        final int height = frameHeight;
        frameInDecoder = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Result result = decode(data, width, height);
                    if (result != null) {
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                stopPreview();
                            }
                        });
                        callback.onDecoded(result);
                    }
                } catch (RuntimeException e) {
                    ErrorCallback errors = errorCallback;
                    if (errors != null) {
                        errors.onError(e);
                    } else {
                        Log.e(TAG, "decode failed", e);
                    }
                } finally {
                    frameInDecoder = false;
                }
            }
        });
    }

    private Result decode(byte[] nv21, int width, int height) {
        if (width <= 0 || height <= 0 || nv21.length < width * height) {
            throw new IllegalArgumentException("Preview frame of " + nv21.length + " bytes does not hold " + width + "x" + height);
        }
        // Decodes the whole preview frame, whereas the library reads only the area inside the
        // view's frame.
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(nv21, width, height, 0, 0, width, height, false);
        try {
            return reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException notFound) {
            return null;
        } finally {
            reader.reset();
        }
    }
}

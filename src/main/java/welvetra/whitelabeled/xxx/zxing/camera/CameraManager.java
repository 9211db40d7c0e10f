package welvetra.whitelabeled.xxx.zxing.camera;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;
import android.util.Log;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.google.zxing.PlanarYUVLuminanceSource;

import java.io.IOException;
import java.util.List;

/**
 * Opens the back camera on a SurfaceView, runs its preview and hands single preview frames to a
 * handler for decoding. The framing rectangle is the part of the screen, and so of each frame,
 * that is decoded. Screen sizes are kept in landscape order (long side first), the order in which
 * the camera delivers its frames.
 */
public final class CameraManager {
    /**
     * Tag for the debug log when a preview frame arrives without a handler waiting for it.
     */
    private static final String TAG = "CameraManager";

    private final Context context;
    private final FramePreviewCallback previewCallback = new FramePreviewCallback();
    private Camera camera;
    private boolean previewing;
    private Point screenResolution;
    private Point previewResolution;
    private Rect framingRect;
    private Rect framingRectInPreview;
    private int requestedFramingRectWidth;
    private int requestedFramingRectHeight;

    public CameraManager(Context context) {
        this.context = context;
    }

    /**
     * Opens the camera (once) and shows its preview on the given view's surface.
     *
     * @throws IOException when there is no back camera or the surface cannot take the preview
     */
    public synchronized void openDriver(SurfaceView surfaceView) throws IOException {
        if (camera == null) {
            // Camera.open() gives the first back-facing camera, or null when the device has none.
            Camera theCamera = Camera.open();
            if (theCamera == null) {
                throw new IOException("No back-facing camera");
            }
            camera = theCamera;
        }
        // This runs on every call, also when the camera is already open, so a surface that was
        // made again still gets the preview.
        camera.setPreviewDisplay(surfaceView.getHolder());

        // The camera's image is landscape; on a portrait screen the preview is turned upright.
        if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            camera.setDisplayOrientation(90);
        }

        // The preview size is taken as the camera reports it. Nothing here changes it, so frames
        // arrive at this size.
        Camera.Size previewSize = camera.getParameters().getPreviewSize();
        previewResolution = new Point(previewSize.width, previewSize.height);

        Point displaySize = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(displaySize);
        // For example, a 1080 x 1920 portrait display is kept as (1920, 1080), the same order as a
        // 1280 x 720 preview.
        screenResolution = new Point(Math.max(displaySize.x, displaySize.y), Math.min(displaySize.x, displaySize.y));

        // A size asked for before the camera was open is applied now.
        if (requestedFramingRectWidth > 0 && requestedFramingRectHeight > 0) {
            setManualFramingRect(requestedFramingRectWidth, requestedFramingRectHeight);
            // These are cleared so a later openDriver does not apply the old size over a framing
            // set after this one.
            requestedFramingRectWidth = 0;
            requestedFramingRectHeight = 0;
        }
    }

    /**
     * Releases the camera; safe to call when it is not open.
     */
    public synchronized void closeDriver() {
        if (camera != null) {
            // The handler is cleared before release, so a frame delivered late is logged instead
            // of being sent.
            previewing = false;
            previewCallback.setHandler(null, 0);
            camera.release();
            camera = null;
            // Worked out again for the next camera, whose preview size may differ.
            framingRectInPreview = null;
        }
    }

    public synchronized void startPreview() {
        // Repeated calls are no-ops while the preview runs.
        if (camera != null && !previewing) {
            camera.startPreview();
            previewing = true;
        }
    }

    /**
     * Stops the preview; a frame still asked for is no longer delivered.
     */
    public synchronized void stopPreview() {
        if (camera != null && previewing) {
            // The pending one-shot callback is removed before stopping. Clearing the handler below
            // also drops a frame that is already on its way.
            camera.setOneShotPreviewCallback(null);
            camera.stopPreview();
            previewCallback.setHandler(null, 0);
            previewing = false;
        }
    }

    /**
     * Asks for the next preview frame. It is sent to the handler as a message with the given
     * what, the frame's width and height as arg1 and arg2, and its YUV (NV21) bytes as obj.
     */
    public synchronized void requestPreviewFrame(Handler handler, int message) {
        // Without an open camera and a running preview, the request is dropped and the handler
        // gets no message.
        if (camera != null && previewing) {
            previewCallback.setHandler(handler, message);
            // A one-shot callback delivers at most one frame, so the caller asks again for each
            // frame it wants.
            camera.setOneShotPreviewCallback(previewCallback);
        }
    }

    /**
     * Switches the camera's torch on or off, where the camera has one.
     */
    public synchronized void setTorch(boolean on) {
        if (camera != null) {
            Camera.Parameters parameters = camera.getParameters();
            List<String> flashModes = parameters.getSupportedFlashModes();
            String flashMode = on ? Camera.Parameters.FLASH_MODE_TORCH : Camera.Parameters.FLASH_MODE_OFF;
            // getSupportedFlashModes is null on a camera without flash. Parameters are only
            // written when the mode is supported and differs from the current one.
            if (flashModes != null && flashModes.contains(flashMode) && !flashMode.equals(parameters.getFlashMode())) {
                parameters.setFlashMode(flashMode);
                camera.setParameters(parameters);
            }
        }
    }

    /**
     * The part of the screen that is decoded, in screen pixels (landscape order): the size set
     * with setManualFramingRect, centred, or else the whole screen, since the scan screen shows
     * the preview without a viewfinder. Null until the camera was first opened.
     */
    public synchronized Rect getFramingRect() {
        if (framingRect == null) {
            if (screenResolution == null) {
                return null;
            }
            // The rectangle is kept once made, so later calls return this same instance.
            framingRect = new Rect(0, 0, screenResolution.x, screenResolution.y);
        }
        return framingRect;
    }

    /**
     * Sets the decoded part to a width x height rectangle in the middle of the screen (clipped to
     * the screen). Before the camera is open, the size is kept and applied by openDriver.
     */
    public synchronized void setManualFramingRect(int width, int height) {
        if (screenResolution != null) {
            // Example: on a 1920 x 1080 screen, a 600 x 400 request gives (660, 340, 1260, 740). A
            // 2000-wide request is clipped to 1920 and gets left 0.
            int rectWidth = Math.min(width, screenResolution.x);
            int rectHeight = Math.min(height, screenResolution.y);
            int left = (screenResolution.x - rectWidth) / 2;
            int top = (screenResolution.y - rectHeight) / 2;
            framingRect = new Rect(left, top, left + rectWidth, top + rectHeight);
            // The cached preview rectangle is dropped so it is worked out again from the new
            // framing.
            framingRectInPreview = null;
        } else {
            requestedFramingRectWidth = width;
            requestedFramingRectHeight = height;
        }
    }

    /**
     * The framing rectangle in preview frame pixels; null while the camera is not open.
     */
    synchronized Rect getFramingRectInPreview() {
        if (camera == null) {
            return null;
        }
        if (framingRectInPreview == null) {
            Rect rect = getFramingRect();
            if (rect == null) {
                return null;
            }
            // Multiplying before dividing keeps precision, and the division rounds down. Example:
            // screen 1920 x 1080, preview 1280 x 720, framing (660, 340, 1260, 740) gives (440,
            // 226, 840, 493).
            framingRectInPreview = new Rect(
                    rect.left * previewResolution.x / screenResolution.x,
                    rect.top * previewResolution.y / screenResolution.y,
                    rect.right * previewResolution.x / screenResolution.x,
                    rect.bottom * previewResolution.y / screenResolution.y);
        }
        return framingRectInPreview;
    }

    /**
     * Wraps a preview frame's luminance (the Y plane of the YUV bytes), cut to the framing
     * rectangle; null when the camera has been closed meanwhile.
     */
    public PlanarYUVLuminanceSource buildLuminanceSource(byte[] data, int width, int height) {
        Rect rect = getFramingRectInPreview();
        if (rect == null) {
            return null;
        }
        // The crop must lie inside width x height, or the ZXing constructor throws. The false
        // means the image is not mirrored.
        return new PlanarYUVLuminanceSource(data, width, height, rect.left, rect.top,
                rect.width(), rect.height(), false);
    }

    /**
     * Passes one preview frame to the handler that asked for it.
     */
    private final class FramePreviewCallback implements Camera.PreviewCallback {
        private Handler frameHandler;
        private int frameMessage;

        synchronized void setHandler(Handler handler, int message) {
            frameHandler = handler;
            frameMessage = message;
        }

        @Override
        public void onPreviewFrame(byte[] data, Camera theCamera) {
            Handler handler;
            int message;
            Point resolution;
            // Reading and clearing happen under one lock, so a concurrent setHandler cannot be
            // half applied or lost.
            synchronized (this) {
                handler = frameHandler;
                message = frameMessage;
                // One frame per request.
                frameHandler = null;
            }
            // This lock is taken only after the callback's own lock is released. closeDriver takes
            // them the other way round, nested, so nesting here could deadlock.
            synchronized (CameraManager.this) {
                resolution = previewResolution;
            }
            if (handler != null && resolution != null) {
                // arg1 and arg2 come from the camera parameters, not from the length of data.
                handler.obtainMessage(message, resolution.x, resolution.y, data).sendToTarget();
            } else {
                Log.d(TAG, "Preview frame arrived, but no handler asked for one");
            }
        }
    }
}

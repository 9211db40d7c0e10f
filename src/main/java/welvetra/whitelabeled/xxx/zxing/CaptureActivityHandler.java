package welvetra.whitelabeled.xxx.zxing;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import welvetra.whitelabeled.xxx.fragments.ScanTerminalFragment;
import welvetra.whitelabeled.xxx.zxing.camera.CameraManager;

/**
 * Runs a scan on the UI thread: starts the camera preview and asks for one frame at a time, which
 * a decode thread reads as a QR code. A read code goes to ScanTerminalFragment.handleDecode with
 * the scan id; after a miss the next frame is asked for.
 */
public final class CaptureActivityHandler extends Handler {
    /** To the decode thread: a preview frame (arg1 width, arg2 height, obj the bytes). */
    private static final int DECODE = 1;
    /** From the decode thread: obj is the Result. */
    private static final int DECODE_SUCCEEDED = 2;
    /** From the decode thread: the frame held no readable QR code. */
    private static final int DECODE_FAILED = 3;

    private final ScanTerminalFragment fragment;
    private final CameraManager cameraManager;
    private final String scanId;
    private final HandlerThread decodeThread;
    private final Handler decodeHandler;

    public CaptureActivityHandler(ScanTerminalFragment fragment, CameraManager cameraManager, String scanId) {
        // Main looper: handleDecode runs on the UI thread whichever thread builds this handler.
        super(Looper.getMainLooper());
        this.fragment = fragment;
        this.cameraManager = cameraManager;
        this.scanId = scanId;
        decodeThread = new HandlerThread("QR decode");
        decodeThread.start();
        decodeHandler = new DecodeHandler(decodeThread.getLooper(), this, cameraManager);

        // The decode thread is started first, since frames are sent to its handler.
        cameraManager.startPreview();
        // One frame at a time: the next is asked for only after a miss, and none after a hit.
        cameraManager.requestPreviewFrame(decodeHandler, DECODE);
    }

    @Override
    public void handleMessage(Message message) {
        switch (message.what) {
            case DECODE_SUCCEEDED:
                fragment.handleDecode((Result) message.obj, scanId);
                break;
            case DECODE_FAILED:
                cameraManager.requestPreviewFrame(decodeHandler, DECODE);
                break;
        }
    }

    /**
     * Stops the preview and the decode thread, waiting for a decode in progress to end, and drops
     * results not yet handled.
     */
    public void quitSynchronously() {
        // Stopped first so no further frames are sent to the decode thread.
        cameraManager.stopPreview();
        // Frames still queued are dropped; a decode already running finishes, and join waits for
        // it.
        decodeThread.quit();
        try {
            decodeThread.join();
        } catch (InterruptedException e) {
            // Restores the interrupt flag for the caller; join may then have returned before the
            // thread ended.
            Thread.currentThread().interrupt();
        }
        // A result from the last decode may still be queued; removing it keeps handleDecode from
        // running after quitting.
        removeMessages(DECODE_SUCCEEDED);
        removeMessages(DECODE_FAILED);
    }

    /**
     * Decodes preview frames on the decode thread and reports each outcome to the capture
     * handler.
     */
    private static final class DecodeHandler extends Handler {
        private final Handler captureHandler;
        private final CameraManager cameraManager;
        private final QRCodeReader reader = new QRCodeReader();

        DecodeHandler(Looper looper, Handler captureHandler, CameraManager cameraManager) {
            super(looper);
            this.captureHandler = captureHandler;
            this.cameraManager = cameraManager;
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what == DECODE) {
                decode((byte[]) message.obj, message.arg1, message.arg2);
            }
        }

        private void decode(byte[] data, int width, int height) {
            Result rawResult = null;
            // A null source counts as a miss, so the next frame is still asked for.
            PlanarYUVLuminanceSource source = cameraManager.buildLuminanceSource(data, width, height);
            if (source != null) {
                BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(source));
                try {
                    rawResult = reader.decode(bitmap);
                } catch (ReaderException re) {
                    // No QR code in this frame: reported as a miss below.
                } finally {
                    // Clears the reader's state so the next frame is decoded on its own.
                    reader.reset();
                }
            }
            if (rawResult != null) {
                captureHandler.obtainMessage(DECODE_SUCCEEDED, rawResult).sendToTarget();
            } else {
                // Every frame gets exactly one reply, which keeps the request loop going.
                captureHandler.obtainMessage(DECODE_FAILED).sendToTarget();
            }
        }
    }
}

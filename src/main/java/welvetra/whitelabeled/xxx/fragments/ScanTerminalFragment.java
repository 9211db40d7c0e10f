/*
 * Runs a camera QR scanner for one scan id, passes the decoded text to the registered
 * QRCompleteHandler, then leaves with a back press. The camera permission is checked when the view
 * is created and requested if it is missing. Once permission is granted, redeemCouponFromQR starts
 * the ambient light manager and opens the camera, either at once or when the preview surface
 * appears. hasSurface and scannerShowing together decide which of the two paths opens the camera.
 * hideScanner and onDestroy release the light manager, preview, driver and decode handler.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.zxing.Result;

import java.io.IOException;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.scanning.QRCompleteHandler;
import welvetra.whitelabeled.xxx.scanning.QRCompleteListener;
import welvetra.whitelabeled.xxx.zxing.AmbientLightManager;
import welvetra.whitelabeled.xxx.zxing.CaptureActivityHandler;
import welvetra.whitelabeled.xxx.zxing.camera.CameraManager;

public class ScanTerminalFragment extends Fragment implements SurfaceHolder.Callback, QRCompleteListener {

    /**
     * True from surfaceCreated until surfaceDestroyed; it tells initCamera whether the preview
     * surface can be used right now.
     */
    private boolean hasSurface;
    /**
     * Created when the camera opens and set back to null when released, so a later open builds a
     * new one.
     */
    private CaptureActivityHandler captureActivityHandler;
    private CameraManager cameraManager;
    /**
     * Set when scanning starts and cleared in hideScanner; surfaceCreated opens the camera only
     * while this is true.
     */
    private boolean scannerShowing;
    /**
     * Set only by addCallbackListener, and it must be set before a code is decoded, because
     * handleDecode calls it without a check.
     */
    private QRCompleteHandler handler;
    private AmbientLightManager lightManager;
    private SurfaceView surfaceView;
    private String scanId;
    private static final int CAMERA_PERMISSION_REQUEST = 22;

    public ScanTerminalFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The fragment needs arguments with scanId; the id goes to the decode handler and comes
        // back in handleDecode.
        scanId = getArguments().getString("scanId");
        View v = inflater.inflate(R.layout.scan_terminal, container, false);
        surfaceView = (SurfaceView) v.findViewById(R.id.scanner_preview);
        // The camera opens only after permission is granted; without it, the scanner waits for
        // onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
        } else {
            redeemCouponFromQR();
        }
        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST: {
                // Permission counts as granted only if at least one result came back and every
                // result is granted, so an empty array counts as a denial.
                boolean granted = grantResults.length > 0;
                for (int grant : grantResults) {
                    if (grant != PackageManager.PERMISSION_GRANTED) {
                        granted = false;
                    }
                }
                if (granted) {

                    // Posting delays the camera start until a later turn of the main thread's
                    // message loop instead of starting it inside the permission callback.
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {

                            redeemCouponFromQR();

                        }
                    });

                } else {
                    Log.e("ScanTerminalFragment", "granted = false");
                    getActivity().onBackPressed();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hasSurface = false;
        // These are created in onCreate, which runs before onCreateView, so the immediate-start
        // path in onCreateView can already use them.
        cameraManager = new CameraManager(getActivity().getApplication());
        lightManager = new AmbientLightManager(getActivity());
    }

    public void redeemCouponFromQR() {
        Log.e("ScanTerminalFragment", "redeemCouponFromQR");
        lightManager.start(cameraManager);
        scannerShowing = true;
        initCamera();
    }

    private void initCamera() {
        SurfaceHolder surfaceHolder = surfaceView.getHolder();
        if (hasSurface) {
            // The activity was paused but not stopped, so the surface still exists. Therefore
            // surfaceCreated() won't be called, so init the camera here.
            initCamera(surfaceView);
        } else {
            // Install the callback and wait for surfaceCreated() to init the camera.
            surfaceHolder.addCallback(this);
            // The push-buffer type is needed for camera previews on older Android versions; newer
            // versions set it on their own.
            surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    private void initCamera(SurfaceView surfaceView) {
        try {
            cameraManager.openDriver(surfaceView);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            // Without the camera, e.g. while another app uses it, the scanner is left with a note.
            Toast.makeText(getContext(), R.string.camera_unavailable, Toast.LENGTH_SHORT).show();
            getActivity().onBackPressed();
            return;
        }
        cameraManager.getFramingRect();
        // An existing decode handler is kept, so a repeated initCamera does not start a second
        // one.
        if (captureActivityHandler == null) {
            captureActivityHandler = new CaptureActivityHandler(this, cameraManager, scanId);
        }
    }

    /**
     * The decoded text is passed on as the coupon number together with the scan id. The scanner is
     * shut down before the back press, so the camera is released before the screen leaves.
     */
    public void handleDecode(Result rawResult, String scanId) {
        String couponNumber = rawResult.getText();
        handler.onQRComplete(couponNumber, scanId);
        hideScanner();
        getActivity().onBackPressed();
    }

    public void hideScanner() {
        // Stops light sensing, then the preview, then the driver. It then quits the decode handler
        // and drops it, so a later initCamera creates a fresh one.
        lightManager.stop();
        cameraManager.stopPreview();
        cameraManager.closeDriver();
        scannerShowing = false;
        if (captureActivityHandler != null) {
            captureActivityHandler.quitSynchronously();
            captureActivityHandler = null;
        }
    }

    @Override
    public void onDestroyView() {
        // The camera is released whenever the view is torn down, so it is not held while the
        // fragment sits without a view.
        hideScanner();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null checks skip a handler that hideScanner already released, and they cover a
        // fragment whose camera manager was never created.
        if (captureActivityHandler != null) {
            captureActivityHandler.quitSynchronously();
            captureActivityHandler = null;
        }
        if (cameraManager != null) {
            cameraManager.closeDriver();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
        // The arguments go height first, then width; a surface 1080 wide and 1920 high calls
        // setManualFramingRect(1920, 1080).
        cameraManager.setManualFramingRect(height, width);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        // Only the first callback for each surface counts. The camera opens here only if
        // redeemCouponFromQR has already run; otherwise that method opens it later through
        // initCamera.
        if (!hasSurface) {
            hasSurface = true;
            if (scannerShowing) {
                initCamera(surfaceView);
            }
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
        // Marks the surface as gone, so the next initCamera registers a callback and waits for
        // surfaceCreated.
        hasSurface = false;
    }

    @Override
    public void addCallbackListener(QRCompleteHandler handler) {
        this.handler = handler;
    }
}

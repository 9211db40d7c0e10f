/*
 * Builds its views in code, with no layout resource: a white frame holding one centred square
 * image view, into which a QR bitmap of the intent's coupon code is then drawn; if encoding fails,
 * the square stays blank.
 */
package welvetra.whitelabeled.xxx.activities;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import welvetra.whitelabeled.xxx.fragments.TabCouponDetailsFragment;
import welvetra.whitelabeled.xxx.utils.QrCodeUtil;

/**
 * Shows the coupon code of the "couponCode" extra as a QR code as large as the screen's shorter
 * side, on white, for a terminal to scan.
 */
public class QrDisplayActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String couponCode = getIntent().getStringExtra(TabCouponDetailsFragment.COUPON_CODE);

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Taking the shorter side keeps the square on screen in either orientation, e.g. 1080 ×
        // 1920 gives 1080.
        int size = Math.min(metrics.widthPixels, metrics.heightPixels);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.WHITE);
        ImageView qrCode = new ImageView(this);
        qrCode.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(qrCode, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
        setContentView(root);

        try {
            // The bitmap is encoded at the view's own pixel size, so FIT_CENTER has nothing to
            // rescale.
            qrCode.setImageBitmap(QrCodeUtil.encodeAsBitmap(couponCode, BarcodeFormat.QR_CODE, size, size, true));
        } catch (WriterException e) {
            e.printStackTrace();
        }
    }
}

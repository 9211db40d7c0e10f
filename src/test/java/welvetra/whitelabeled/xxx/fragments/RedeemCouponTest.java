/*
 * Drives MainActivity's coupon details through redemption against a local LoyaltyServer. setUp
 * loads metadata, coupons, news and locations, registers, picks three licence holders and starts
 * the activity, and each test then opens one coupon by code from the coupons tab. scanTerminal
 * walks the whole scanner path: the camera permission, surface creation, an NV21 camera frame
 * holding a QR code, and a wait until the scanner fragment is gone. Answers arrive asynchronously,
 * so results are read from the details view, alert dialogs and toasts, often through
 * TestSupport.idleUntil polling.
 */
package welvetra.whitelabeled.xxx.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.google.zxing.qrcode.QRCodeWriter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import loyalty.LoyaltyServer;
import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.TestSupport;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.activities.QrDisplayActivity;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.fragments.list.CouponsListFragment;
import welvetra.whitelabeled.xxx.utils.DataParser;

/**
 * Redeeming a coupon from its details: the QR code full screen, a terminal's QR code scanned with
 * the camera and authorized by the loyalty-service stand-in, and the reversal. Each test uses its
 * own coupon, since the stand-in authorizes a coupon once for the whole run.
 */
@RunWith(RobolectricTestRunner.class)
public class RedeemCouponTest {
    /**
     * Set fresh in each setUp; every helper reads fragments and permission requests from it.
     */
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // The service is started for every test;
        // reversalAndAuthorizationWithoutTheServiceShowAFailure stops it and restarts it on the
        // same port in finally, so later tests find it again.
        TestSupport.startLoyaltyService();
        TestSupport.resetModule();
        // The returned loader is not kept; the call is made only for its effect on the freshly
        // reset module.
        MobileCouponModule.getInstance().getImageLoader(RuntimeEnvironment.getApplication());
        MobileCouponApplication.setMetadata(DataParser.parseMetadata(TestSupport.data("metadata.xml")));
        MobileCouponApplication.getMetadata().updateData();
        loadCoupons(TestSupport.data("coupons.xml"));
        MobileCouponApplication.setNews(DataParser.parseNews(TestSupport.data("news.xml")));
        MobileCouponApplication.setLocations(DataParser.parseLocation(TestSupport.data("locations.xml")));
        TestSupport.register();
        // The licence holders chosen in onboarding's filter.
        for (String licenceHolder : new String[]{"101", "102", "103"}) {
            MobileCouponModule.getInstance().getPreferences().addFilterCategory(licenceHolder);
        }
        // setup drives the activity through create, start and resume; idling afterwards runs the
        // posted main-looper work so the first fragment is attached.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
    }

    private static void loadCoupons(String xml) {
        // Replaces the whole coupon list with the raw list parsed from the XML, so a test can load
        // edited XML after setUp.
        MobileCouponApplication.getCoupons().setAllCoupons(DataParser.parseCoupons(xml).getRawList());
    }

    private static void idle() {
        // Robolectric's paused main looper runs queued tasks only when idled, so the helpers call
        // this after each UI action.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Coupons tab, then the coupon's row in the list. */
    private TabCouponDetailsFragment openCoupon(String code) {
        // Navigation index 1 selects this tab; idling lets its list fragment attach before the
        // list is read.
        activity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        ListView list = ((CouponsListFragment) activity.getLastFragment()).getListView();
        // Every row whose coupon code matches is clicked; if none matches, the list stays shown
        // and the cast or the assertion below fails.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (code.equals(((Coupon) list.getAdapter().getItem(i)).getCpnCode())) {
                list.performItemClick(null, i, list.getAdapter().getItemId(i));
            }
        }
        idle();
        TabCouponDetailsFragment details = (TabCouponDetailsFragment) activity.getLastFragment();
        // Reads the fragment's coupon field directly to confirm that the requested coupon opened.
        assertEquals(code, details.coupon.getCpnCode());
        return details;
    }

    /** Taps the control that opens the scanner; returns the scanner once it asked for the camera if it had to. */
    private ScanTerminalFragment startScanner(TabCouponDetailsFragment details, int control) {
        details.getView().findViewById(control).performClick();
        idle();
        // The scanner must now be the last fragment; the cast fails if the click opened something
        // else.
        return (ScanTerminalFragment) activity.getLastFragment();
    }

    /** The user's answer to the camera permission dialog, delivered to the activity as Android does. */
    private void answerCameraPermission(boolean grant) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request Robolectric recorded must be for the camera alone, in a one-element array.
        assertEquals(Arrays.asList(Manifest.permission.CAMERA), Arrays.asList(request.requestedPermissions));
        // The shadow application's permission state is set first, so a later checkSelfPermission
        // agrees with the answer delivered next.
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        } else {
            shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        }
        // The result is delivered with the request code the app chose and one grant result for the
        // one requested permission.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        idle();
    }

    private static Camera camera(ScanTerminalFragment scanner) {
        // Reads the private camera inside the scanner's private cameraManager by reflection; null
        // means no camera is held there.
        return ReflectionHelpers.getField(ReflectionHelpers.getField(scanner, "cameraManager"), "camera");
    }

    /**
     * Scans the terminal's QR code: the preview surface appears, the camera delivers a frame
     * showing the code, and once the scanner has left, its surface goes.
     */
    private void scanTerminal(TabCouponDetailsFragment details, int control, String terminal) throws Exception {
        final ScanTerminalFragment scanner = startScanner(details, control);
        // The dialog is answered only when the permission is missing; once granted in a test it
        // stays granted, so the second scan of a test goes straight on.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            answerCameraPermission(true);
        }
        SurfaceView preview = (SurfaceView) scanner.getView().findViewById(R.id.scanner_preview);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // The callbacks are copied so the same set can be told about surface destruction after the
        // scanner has left, when the holder's own list may have changed.
        List<SurfaceHolder.Callback> callbacks = new ArrayList<>(holder.getCallbacks());
        // Robolectric's fake holder never creates a surface by itself, so each registered callback
        // is told it was created; the camera is expected to be open afterwards.
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceCreated(holder);
        }
        Camera camera = camera(scanner);
        assertNotNull("the camera is open", camera);
        // The frame is built for the preview size that the camera reports, so its byte count fits
        // that preview.
        shadowOf(camera).invokePreviewCallback(frame(terminal, camera.getParameters().getPreviewSize()));
        // Decoding and leaving the scanner do not finish within the callback, so the test idles
        // until the scanner is no longer the last fragment.
        TestSupport.idleUntil("the scanner to close", () -> activity.getLastFragment() != scanner);
        // Leaving the scanner must have released the camera.
        assertTrue(shadowOf(camera).isReleased());
        // Destruction is sent only after the scanner has gone, once its view has been torn down.
        for (SurfaceHolder.Callback callback : callbacks) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** An NV21 preview frame: the QR code of the text, black on white, in the middle. */
    private static byte[] frame(String text, Camera.Size size) throws Exception {
        // Asks for a 240 by 240 QR image; the preview must be at least as large as the matrix, or
        // left and top below go negative.
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        // NV21 holds a luminance plane of width times height bytes, followed by chroma at half
        // that size, so a 640 by 480 preview gives 640*480*3/2 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Filling with 255 makes every luminance byte white; only luminance bytes are written
        // below.
        Arrays.fill(frame, (byte) 255);
        // Centres the code; with a 640-wide preview and a 240-wide matrix, left = (640 - 240) / 2
        // = 200.
        int left = (size.width - qr.getWidth()) / 2;
        int top = (size.height - qr.getHeight()) / 2;
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                if (qr.get(x, y)) {
                    // Only the luminance plane is written: byte (top + y) * width + left + x holds
                    // the pixel, and each set module becomes 0, black.
                    frame[(top + y) * size.width + left + x] = 0;
                }
            }
        }
        return frame;
    }

    private static View voucher(TabCouponDetailsFragment details) {
        // Returns null both when the fragment has no view and when the voucher layout is not in
        // it, so callers treat either case as no voucher.
        return details.getView() == null ? null : details.getView().findViewById(R.id.coupon_authorize_root);
    }

    private static void awaitVoucher(final TabCouponDetailsFragment details) throws InterruptedException {
        // Polls with idling until the authorization answer has put the voucher root into the
        // details view.
        TestSupport.idleUntil("the voucher", () -> voucher(details) != null);
    }

    @Test
    public void scannedTerminalCodeShowsTheVoucher() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730100000301");
        scanTerminal(details, R.id.scan_terminal, "ZH-BHF-01");
        // After a successful scan, the same details fragment is shown again, not a new one.
        assertSame(details, activity.getLastFragment());
        awaitVoucher(details);

        String text = ((TextView) details.getView().findViewById(R.id.service_answer_text)).getText().toString();
        // The service's answer text is passed as the assertion message, so a mismatch prints it.
        assertTrue(text, text.contains("Code 730100000301"));
        assertTrue(text, text.contains("Ref. "));
        // While the voucher shows, the redeem controls are hidden.
        assertEquals(View.GONE, details.getView().findViewById(R.id.coupon_redeemLinearLayout).getVisibility());
        final View back = details.getView().findViewById(R.id.back_to_coupon);
        assertEquals(View.GONE, back.getVisibility());
        // Ten seconds later the way back to the coupon appears; the code stays hidden till then.
        TestSupport.idleUntil("back_to_coupon", () -> back.getVisibility() == View.VISIBLE);
        // The reversal controls stay hidden even after the way back has appeared.
        assertEquals(View.GONE, details.getView().findViewById(R.id.coupon_redeem_reverse_LinearLayout).getVisibility());
        back.performClick();
        // Going back removes the voucher root from the view.
        assertNull(voucher(details));
    }

    @Test
    public void reversalRestoresTheCouponView() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730100000302");
        scanTerminal(details, R.id.scan_terminal, "LU-PIL-01");
        awaitVoucher(details);

        // The cancel control reuses the scanner, and the same terminal code is scanned for the
        // reversal.
        scanTerminal(details, R.id.cancel_authorization, "LU-PIL-01");
        // The reversal's answer arrives as an alert dialog, not as a toast.
        TestSupport.idleUntil("the reversal's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        String message = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
        assertTrue(message, message.startsWith("Reversed:") && message.contains("730100000302"));
        assertNull(voucher(details));
        // After the reversal the voucher is gone and the layout with the reverse controls is
        // shown.
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.coupon_redeem_reverse_LinearLayout).getVisibility());
    }

    @Test
    public void reversalOfAnUnknownReferenceKeepsTheVoucher() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730200000304");
        scanTerminal(details, R.id.scan_terminal, "BS-RHN-01");
        awaitVoucher(details);
        // A reference number the service never issued.
        ReflectionHelpers.setField(details, "referenceNumber", "42");

        scanTerminal(details, R.id.cancel_authorization, "BS-RHN-01");
        TestSupport.idleUntil("the reversal's answer", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // The message carries the injected number; the voucher must stay because nothing was
        // reversed.
        assertEquals("Unknown reference number 42.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(voucher(details));
    }

    @Test
    public void authorizationTheServiceRefusesShowsItsMessage() throws Exception {
        // The coffee coupon is valid in Berne and Basel only, not at the Zurich terminal.
        TabCouponDetailsFragment details = openCoupon("730200000303");
        scanTerminal(details, R.id.scan_terminal, "ZH-BHF-01");
        // A refusal comes back as a toast whose text is the service's reason code, not as a
        // dialog.
        TestSupport.idleUntil("the refusal", () -> ShadowToast.getLatestToast() != null);
        assertEquals("NotValidAtThisLocation", ShadowToast.getTextOfLatestToast());
        assertNull(voucher(details));
    }

    @Test
    public void reversalAndAuthorizationWithoutTheServiceShowAFailure() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730300000306");
        scanTerminal(details, R.id.scan_terminal, "LS-OUC-01");
        awaitVoucher(details);
        // The port is kept so that the server can be restarted where the other tests expect it.
        int port = LoyaltyServer.getPort();
        LoyaltyServer.stop();
        try {
            // The reversal is tried with the service down; its failure shows the incorrect-QR-code
            // string in an alert.
            scanTerminal(details, R.id.cancel_authorization, "LS-OUC-01");
            // The push question's dialog is there already.
            TestSupport.idleUntil("the reversal's failure", () -> activity.getString(R.string.incorrrect_qr_code)
                    .equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            // back is effectively final, so the lambda below can capture it.
            View back = details.getView().findViewById(R.id.back_to_coupon);
            TestSupport.idleUntil("back_to_coupon", () -> back.getVisibility() == View.VISIBLE);
            back.performClick();
            // The permission is already granted, so this scan goes straight to the camera; the
            // failed authorization shows a toast reading Unknown.
            scanTerminal(details, R.id.scan_terminal, "LS-OUC-01");
            TestSupport.idleUntil("the authorization's failure", () -> ShadowToast.getLatestToast() != null
                    && "Unknown".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Restarting in finally keeps a failed assertion from leaving later tests without the
            // service.
            LoyaltyServer.start(port);
        }
    }

    @Test
    public void couponsReloadedAfterAScanKeepTheirShop() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730300000305");
        // The reference is kept so the reload is detected as a new list object, not by comparing
        // content.
        final List<Coupon> before = MobileCouponApplication.getCoupons().getRawList();
        scanTerminal(details, R.id.scan_terminal, "XX-NOPE-99");
        TestSupport.idleUntil("the coupons reloaded", () -> MobileCouponApplication.getCoupons().getRawList() != before);
        for (Coupon coupon : MobileCouponApplication.getCoupons().getRawList()) {
            // Every reloaded coupon must still have a licence holder; its title is used as the
            // failure message.
            assertNotNull(coupon.getTitle(), coupon.getLicenceHolder());
        }
    }

    @Test
    public void deniedCameraLeavesTheScanner() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730300000305");
        ScanTerminalFragment scanner = startScanner(details, R.id.scan_terminal);
        // Denying the camera without scanTerminal: the scanner must pop itself and leave the
        // details in place, never having opened a camera.
        answerCameraPermission(false);
        assertSame(details, activity.getLastFragment());
        assertFalse(scanner.isAdded());
        assertTrue(details.isAdded());
        // The reflective read still works on the detached scanner and finds no camera.
        assertNull(camera(scanner));
    }

    @Test
    public void qrCodeOpensFullScreen() throws Exception {
        TabCouponDetailsFragment details = openCoupon("730300000306");
        details.getView().findViewById(R.id.qr_code).performClick();
        Activity shown = TestSupport.nextScreen(activity);
        assertTrue(shown instanceof QrDisplayActivity);
        // The image is the first child of the layout root placed in the content frame.
        ImageView image = (ImageView) ((ViewGroup) ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // The bitmap's pixels are decoded back with ZXing, which proves the shown code carries the
        // coupon code rather than just some image.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        BinaryBitmap read = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)));
        assertEquals("730300000306", new QRCodeReader().decode(read).getText());
    }

    @Test
    public void qrCodeShownAgainAfterACouponWithoutOne() throws Exception {
        // Removing the cpnCode attribute leaves one coupon with no code, and its details are
        // expected to hide the QR container.
        loadCoupons(TestSupport.data("coupons.xml").replace("cpnCode=\"730300000306\"", ""));
        TabCouponDetailsFragment details = openCoupon("730300000305");
        // Previous reaches the coupon whose code was removed; next then returns to one with a
        // code, and the container must be visible again.
        details.getView().findViewById(R.id.coupon_previousButton).performClick();
        assertEquals(View.GONE, details.getView().findViewById(R.id.qr_code_container).getVisibility());
        details.getView().findViewById(R.id.coupon_nextButton).performClick();
        assertEquals(View.VISIBLE, details.getView().findViewById(R.id.qr_code_container).getVisibility());
    }

    /** The subject of the mail that the share menu's item writes. */
    private String shareSubject(TabCouponDetailsFragment details, int item) {
        // The share button opens a dialog of menu items; the chosen item starts a chooser whose
        // EXTRA_INTENT is the mail, and the subject is read from that mail.
        details.getView().findViewById(R.id.coupon_shareButton).performClick();
        ShadowDialog.getLatestDialog().findViewById(item).performClick();
        Intent mail = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return mail.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void couponsWithoutLicenceHolderKnownBranchOrLinkOpenAndShare() throws Exception {
        // Without metadata, as after an offline start that has no metadata backup, no licence
        // holders are linked. The brunch is at a branch the locations lack; the boots are sold at
        // the webshop only, and have no link.
        MobileCouponApplication.setMetadata(null);
        // The edits turn location 204 into 299, cut the list 201,202,207 down to 207, and drop the
        // link attribute.
        loadCoupons(TestSupport.data("coupons.xml").replace("locationsIds=\"204\"", "locationsIds=\"299\"")
                .replace("\"201,202,207\"", "\"207\"").replace(" linkUrl=\"https://sport.example.com/wandern\"", ""));
        TabCouponDetailsFragment details = openCoupon("730200000304");
        TextView discount = (TextView) details.getView().findViewById(R.id.coupon_discountTextView);
        // Giving the coupon by mail uses the discount text as the subject, and recommending the
        // app uses the app name.
        assertEquals(discount.getText().toString(), shareSubject(details, R.id.menu_share_give_my_coupon_by_email));
        assertEquals(activity.getString(R.string.app_name), shareSubject(details, R.id.menu_share_recommend_app_by_email));

        // Back returns to the list before openCoupon selects the tab again.
        activity.onBackPressed();
        details = openCoupon("730100000301");
        details.getView().findViewById(R.id.mapDetails).performClick();
        // For this coupon, the map control starts no activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void locationClientWaitsForLocationsAndDisconnectsWhenTheDetailsGo() throws Exception {
        // With the locations cleared, the location client has to connect while no locations are
        // known.
        MobileCouponApplication.setLocations(null);
        Location zurich = new Location("gps");
        zurich.setLatitude(47.37);
        zurich.setLongitude(8.54);
        // Sets the last known GPS position so that the location client has one to report.
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation("gps", zurich);
        TabCouponDetailsFragment details = openCoupon("730100000301");
        // Reads the details' private client by reflection.
        GoogleApiClient client = ReflectionHelpers.getField(details, "locationClient");
        assertTrue(client.isConnected());

        activity.onBackPressed();
        idle();
        assertFalse(details.isAdded());
        // Leaving the details must have disconnected the client.
        assertFalse(client.isConnected());
    }
}

/*
 * Shows one coupon at a time from a list picked by the filter type in the fragment arguments, and
 * lets the user step through that list, share or delete the coupon, and redeem its code by
 * scanning a terminal. setUpCouponsData chooses the list and the position, then setUpNewCoupon
 * fills the views kept in a CouponHolder; the previous and next buttons move
 * positionOfCouponToShow and run setUpNewCoupon again. A scan goes through ScanTerminalFragment,
 * whose result comes back in onQRComplete, which starts an authorize or reverse-authorization
 * task; onTaskComplete then refreshes the coupon list and either inserts an authorization view in
 * place of the code or removes it. The scanner replaces this fragment's view, so authorizeView and
 * backToCouponPending carry that state into the next view, where onViewCreated applies it. The
 * position and scroll offset go to preferences in onPause, and the fragment stays registered as an
 * observer of MobileCouponModule from construction until onDestroy.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Observer;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.activities.QrDisplayActivity;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Location;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.listeners.RedeemCouponClickListener;
import welvetra.whitelabeled.xxx.listeners.ScaleAnimationListener;
import welvetra.whitelabeled.xxx.listeners.ShineParentBackgroundTouchListener;
import welvetra.whitelabeled.xxx.maps.fragment.CouponMapFragment;
import welvetra.whitelabeled.xxx.scanning.QRCompleteHandler;
import welvetra.whitelabeled.xxx.services.AuthorizeCouponAsyncTask;
import welvetra.whitelabeled.xxx.services.GetCouponsListAsyncTask;
import welvetra.whitelabeled.xxx.services.ReverseAuthorizationAsyncTask;
import welvetra.whitelabeled.xxx.services.data.AsyncTaskParams;
import welvetra.whitelabeled.xxx.services.data.AuthorizeCouponResponse;
import welvetra.whitelabeled.xxx.services.data.RequestParams;
import welvetra.whitelabeled.xxx.services.data.ReverseAuthorizationResponse;
import welvetra.whitelabeled.xxx.services.interfaces.AsyncTaskCompleteListener;
import welvetra.whitelabeled.xxx.utils.NetworkUtils;
import welvetra.whitelabeled.xxx.utils.QrCodeUtil;

/**
 * Fragment to show coupon details. The list of coupons shown depends on the filter type
 * passed in the fragment arguments.
 * All measurements are set according to the device's display information.
 */
public class TabCouponDetailsFragment extends Fragment implements Observer, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, QRCompleteHandler, AsyncTaskCompleteListener {

    /**
     * Animation durations are in milliseconds; these three values go to RedeemCouponClickListener
     * and ScaleAnimationListener, and the scale duration is also used by rotateCode.
     */
    private static final int SCALE_ANIMATION_DURATION = 250;
    private static final int TRANSLATE_ANIMATION_DELTA_Y = 20;
    private static final int TRANSLATE_ANIMATION_DURATION = 300;
    /**
     * Vendor names longer than this are cut to 17 characters plus "...", so a 25-character name is
     * shown as 20 characters.
     */
    private static final int MAX_LENGTH_LOCATION_NAME = 19;
    /**
     * Taken from mainActivity in onCreate and used for every formatted string in this class.
     */
    private Resources resources;
    /**
     * Built once in setUpLocationClientIfNeeded, connected in onCreate and disconnected in
     * onDestroy; onConnected uses it to update distances.
     */
    private GoogleApiClient locationClient;

    /**
     * The two scan ids are stored in the scanner's arguments under SCAN_ID, used as its fragment
     * tag, and handed back to onQRComplete, which compares them to choose the request to send.
     */
    public static final String REVERSE_AUTHORIZE = "reverseAuthorization";
    public static final String AUTHORIZE_COUPON = "authorizeCoupon";
    public static final String COUPON_NUMBER = "couponNumber";
    /**
     * Extra key under which the coupon code is passed to QrDisplayActivity.
     */
    public static final String COUPON_CODE = "couponCode";
    /**
     * Argument key under which runScanTerminal stores the scan id for ScanTerminalFragment.
     */
    public static final String SCAN_ID = "scanId";
    public static final String NEAREST_LOCATION_ID = "nearestLocationId";

    /**
     * Holder object used for views that are often used in the Fragment.
     */
    public static class CouponHolder {
        TextView titleTextView;
        TextView descriptionTextView;
        TextView distanceTextView;
        TextView vendorLocationTextView;
        TextView moreInformationTextView;
        TextView validFromToTextView;
        TextView discountTextView;
        TextView couponCodeTextView;
        TextView mapRouteTitle;
        ImageView couponMapIcon;
        ImageView logoImageView;
        ImageView vendorImageView;
        ImageButton shareButton;
        ImageButton deleteButton;
        ImageButton previousButton;
        ImageButton nextButton;
        Button redeemCouponButton;
        /**
         * Its vertical scroll offset is saved to preferences in onPause.
         */
        ScrollView scrollView;
        /**
         * The scan button and the QR container are shown only when the coupon has a non-empty
         * code.
         */
        Button scanTerminal;
        ImageView qrCode;
        LinearLayout qrCodeContaner;
        /**
         * codeLayout and reverseCodeLayout take turns on screen: attachCodeLayout shows codeLayout
         * and hides the reversed one, and tapping the reversed one rotates back to codeLayout.
         */
        public View dottedLineView;
        public LinearLayout codeLayout;
        /**
         * Hidden by attachCodeLayout whenever the code is attached.
         */
        public View bufferView;
        public LinearLayout reverseCodeLayout;
        RelativeLayout mapDetailsLayout;
    }
    /**
     * Replaced with a new holder on each onCreateView, so listeners, onPause and the authorization
     * methods always work on the views of the latest inflated layout.
     */
    private CouponHolder holder;
    /**
     * Created on the first scan and reused after that; later scans only overwrite the scan id in
     * its arguments.
     */
    protected ScanTerminalFragment scanTerminalFragment;
    /**
     * Set from a successful authorization and sent with the reverse authorization; null until an
     * authorization succeeds.
     */
    private String referenceNumber;
    /**
     * The authorization shown in place of the code, kept until backToCoupon, so that it is shown
     * again in the new view the fragment gets when it comes back from the scanner.
     */
    private View authorizeView;
    /**
     * Set when the coupon is to be shown again while the fragment has no view; done in the next one.
     */
    private boolean backToCouponPending;

    /**
     * Registers with the module singleton at construction, before any view exists, so updateData
     * can be delivered from then until onDestroy removes the registration.
     */
    public TabCouponDetailsFragment(){
        MobileCouponModule.getInstance().registerObserver(this);
    }

    /**
     * The entry of coupons at positionOfCouponToShow; navigation and updateData replace it.
     */
    protected Coupon coupon;
    protected List<Coupon> coupons;
    protected MainActivity mainActivity;
    /**
     * Size of coupons taken at the last setup; the navigation bounds checks use this cached value.
     */
    protected int listSize;
    protected int positionOfCouponToShow;

    /**
     * Used to get display width to move codeLayout to appropiate place on screen.
     */
    private int displayWidth;

    /**
     * Relies on onAttach having already set mainActivity, which the Fragment lifecycle runs before
     * onCreate; the location client connects here so onConnected can update vendor distances.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        resources = mainActivity.getResources();
        setUpLocationClientIfNeeded();
    }

    /**
     * initialiseUIElements must run before setUpCouponsData, because setUpNewCoupon writes into
     * the holder it fills.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View view = inflater.inflate(R.layout.coupon, container, false);
        WindowManager wm = (WindowManager) mainActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        // Passed to the animation listeners and used as the pivot in rotateCode.
        displayWidth = display.getWidth();
        initialiseUIElements(view);

        boolean setup = setUpCouponsData();
        if(!setup){
            // Returning null leaves the fragment without a view; setUpCouponsData has already
            // called onBackPressed in that case.
            view = null;
        }
        return view;

    }

    /**
     * Returns false, after calling onBackPressed, when there is nothing to show; only the four
     * listed filter types assign coupons, any other type keeps the list the field held before.
     */
    protected boolean setUpCouponsData() {
        String searchBy = getArguments().getString(Coupons.KEY_FILTER_ITEM_BY_ID);
        Coupons applicationCoupons = MobileCouponModule.getInstance().getCoupons();

        //Retrieve list of coupons depending on the filter type
        switch(getKeyFilterType()) {
                case Coupons.FILTER_TAB_COUPONS :
                    // An empty or missing search value falls back to the module's filtered list;
                    // otherwise the tab query is run with that value.
                    if(searchBy == null || "".equals(searchBy)) {
                        coupons = applicationCoupons.getFilteredList();
                    }else{
                        coupons = applicationCoupons.getTabCouponsQuery(searchBy);
                    }
                    break;

                case Coupons.FILTER_BY_SEARCH:
                    coupons = applicationCoupons.getCouponsBySearch(searchBy);
                    break;

                case Coupons.FILTER_BY_LOCATION:
                    coupons = applicationCoupons.getCouponsByLocationId(searchBy);
                    break;

                case Coupons.FILTER_BY_NEARBY:
                    coupons = applicationCoupons.getNearbyCoupons();
                    break;
            }

        // Cached for setUpBottomBar and the navigation listeners until the next call of this
        // method.
        listSize = coupons.size();
        if(listSize > 0){
            //Get position of coupon that needs to be shown
            positionOfCouponToShow = MobileCouponModule.getInstance().getPreferences().getCouponNumberToShow(getKeyFilterType());
            // The saved position may point past a list that has since shrunk: a saved 7 with 5
            // coupons becomes 4, the last index.
            if(positionOfCouponToShow  > listSize-1)
            {
                //Controlling if list got modified
                positionOfCouponToShow = listSize-1;
            }
            coupon = coupons.get(positionOfCouponToShow);

            //No coupon to show, so exit fragment.
            if(coupon == null){
                // A null entry and an empty list both leave the screen and return false, so
                // onCreateView returns no view.
                mainActivity.onBackPressed();
                return false;
            }
        }else{
            mainActivity.onBackPressed();
            return false;
        }
        // Fills the current holder's views; updateData reaches this too and redraws the view that
        // is on screen.
        setUpNewCoupon();

        return true;
        }

    @Override
    public void onPause() {
        super.onPause();
        // The position is saved per filter type, so each list reopens at its own coupon, while one
        // scroll offset is shared by all of them.
        MobileCouponModule.getInstance().getPreferences().saveCouponNumberToShow(getKeyFilterType(), positionOfCouponToShow);
        MobileCouponModule.getInstance().getPreferences().saveCouponScrollPosition(holder.scrollView.getScrollY());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MobileCouponModule.getInstance().removeObserver(this);
        // Balances the connect done in onCreate.
        locationClient.disconnect();
    }

    /**
     * Builds a new holder on every call; every setup method in this class reads the views from it.
     */
    private void initialiseUIElements(View view) {
        holder = new CouponHolder();
        holder.titleTextView = (TextView) view.findViewById(R.id.coupon_titleTextView);
        holder.descriptionTextView = (TextView) view.findViewById(R.id.coupon_descriptionTextView);
        holder.distanceTextView = (TextView) view.findViewById(R.id.coupon_distanceTextView);
        holder.vendorLocationTextView = (TextView) view.findViewById(R.id.coupon_vendorTextView);
        holder.moreInformationTextView = (TextView) view.findViewById(R.id.coupon_moreInformation);
        holder.mapRouteTitle = (TextView) view.findViewById(R.id.coupon_map_route_text);
        holder.logoImageView = (ImageView) view.findViewById(R.id.coupon_logoImageView);
        holder.vendorImageView = (ImageView) view.findViewById(R.id.coupon_vendorImageView);
        holder.validFromToTextView= (TextView) view.findViewById(R.id.coupon_from_toTextView);
        holder.discountTextView = (TextView) view.findViewById(R.id.coupon_discountTextView);
        holder.couponCodeTextView = (TextView) view.findViewById(R.id.coupon_codeTextView);
        holder.redeemCouponButton = (Button) view.findViewById(R.id.coupon_redeem_couponButton);
        holder.previousButton = (ImageButton) view.findViewById(R.id.coupon_previousButton);
        holder.nextButton = (ImageButton) view.findViewById(R.id.coupon_nextButton);
        holder.deleteButton = (ImageButton) view.findViewById(R.id.coupon_deleteButton);
        holder.shareButton = (ImageButton) view.findViewById(R.id.coupon_shareButton);
        holder.dottedLineView = view.findViewById(R.id.coupon_dotted_lineView);
        holder.codeLayout = (LinearLayout) view.findViewById(R.id.coupon_redeemLinearLayout);
        holder.reverseCodeLayout = (LinearLayout) view.findViewById(R.id.coupon_redeem_reverse_LinearLayout);
        holder.mapDetailsLayout = (RelativeLayout) view.findViewById(R.id.mapDetails);
        holder.bufferView = view.findViewById(R.id.coupon_buffer);
        holder.scrollView = (ScrollView) view.findViewById(R.id.coupon_scrollView);
        holder.scanTerminal = (Button) view.findViewById(R.id.scan_terminal);
        holder.qrCodeContaner = (LinearLayout) view.findViewById(R.id.qr_code_container);
        holder.qrCode = (ImageView) view.findViewById(R.id.qr_code);
        holder.couponMapIcon = (ImageView) view.findViewById(R.id.coupon_map_icon);
    }

    /**
     * Sets up coupon objects details to fit with object state
     */
    protected void setUpNewCoupon() {
        // attachCodeLayout resets the code layouts before the details are set, and setUpBottomBar
        // rebinds previous and next to the new position; a coupon is marked viewed only the first
        // time.
        attachCodeLayout();
        setUpCouponDetails();
        setUpBottomBar();
        if(!coupon.isViewed()){
            coupon.setViewedTrue();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Attaches all possible coupon details initially - like distance of vendor from device,
     * validity of coupon, coupon code, logo and others.
     */
    private void setUpCouponDetails() {
        holder.titleTextView.setText(coupon.getTitle());
        holder.descriptionTextView.setText(coupon.getDescription());
        MobileCouponModule.getInstance().getImageLoader().displayImage(coupon.getImageUrl(), holder.logoImageView);
        // Opens a zoom fragment in this fragment's container and records it with the activity; any
        // exception is printed and swallowed, so a failed transaction leaves the details on
        // screen.
        holder.logoImageView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                PictureZoomFragment logoZoomFragment = new PictureZoomFragment();
                Bundle bundle = new Bundle();
                bundle.putString("keyImageUrl", coupon.getImageUrl());
                logoZoomFragment.setArguments(bundle);
                //Updating current fragment ID so that when user presses back button he returns to the same fragment
                try{
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(TabCouponDetailsFragment.this.getId(), logoZoomFragment, "pictureZoomFragmentTag").commit();
                    ((MainActivity)getActivity()).addFragmentToStack(logoZoomFragment);
                    ((MainActivity)getActivity()).setCurrentFragmentId(logoZoomFragment.getId());
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        });

        setMoreInformation();

        setLocation();

        // The validity dates are formatted with the activity as context and placed into one
        // formatted string.
        holder.validFromToTextView.setText(resources.getString(
                R.string.coupon_from_to,
                coupon.getCpnValidFrom(mainActivity),
                coupon.getCpnValidTo(mainActivity)));

        holder.discountTextView.setText(getDiscountText());
        // Codes longer than six characters are shown in groups; see putSeparators.
        holder.couponCodeTextView.setText(this.putSeparators(coupon.getCpnCode()));

        // The listener gets the holder and the animation constants; this method clicks it itself
        // at the end.
        holder.redeemCouponButton.setOnClickListener(new RedeemCouponClickListener(
                holder, SCALE_ANIMATION_DURATION,
                TRANSLATE_ANIMATION_DURATION,
                TRANSLATE_ANIMATION_DELTA_Y,
                displayWidth));

        // Tapping the reversed code rotates it back to codeLayout.
        holder.reverseCodeLayout.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                rotateCode(holder.reverseCodeLayout, holder.codeLayout);
            }
        });
        // A null or empty code hides the scan button and the QR image together.
        if(coupon.getCpnCode() != null && !"".equals(coupon.getCpnCode())){
            holder.scanTerminal.setVisibility(View.VISIBLE);
            holder.qrCodeContaner.setVisibility(View.VISIBLE);
            holder.scanTerminal.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    runScanTerminal(AUTHORIZE_COUPON);
                }
            });
            // The code is captured when the view is set up; navigating to another coupon runs this
            // method again and rebinds the click.
            final String couponCode = coupon.getCpnCode();

            try {
                // Encodes a 100 by 100 QR bitmap; on an encoding error or OutOfMemoryError
                // setImageBitmap is skipped and the image view keeps whatever it showed before.
                Bitmap bitmap = QrCodeUtil.encodeAsBitmap(couponCode, BarcodeFormat.QR_CODE, 100, 100, false);
                holder.qrCode.setImageBitmap(bitmap);

            } catch (WriterException e) {
                e.printStackTrace();
            } catch (OutOfMemoryError e){
                e.printStackTrace();
            }
            // Tapping the small QR image opens QrDisplayActivity with the code under COUPON_CODE.
            holder.qrCode.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getActivity(), QrDisplayActivity.class);
                    intent.putExtra(COUPON_CODE, couponCode);
                    startActivity(intent);
                }
            });
        }
        else {
            holder.scanTerminal.setVisibility(View.GONE);
            holder.qrCodeContaner.setVisibility(View.GONE);
        }
        // Runs the redeem listener straight away, so every coupon shown opens its code;
        // showAuthorizeView stops that opening animation on a new view.
        holder.redeemCouponButton.performClick();
    }

    /**
     * Without a network only a toast is shown and no scanner is opened.
     */
    private void runScanTerminal(String scanId) {
        if(!NetworkUtils.isNetworkAvailable(getContext())){
            Toast.makeText(getContext(), R.string.network_unavailable , Toast.LENGTH_SHORT).show();
            return;
        }
        if(scanTerminalFragment == null) {
            scanTerminalFragment = new ScanTerminalFragment();
            scanTerminalFragment.addCallbackListener(this);
            Bundle bundle = new Bundle();
            bundle.putString(SCAN_ID, scanId);
            scanTerminalFragment.setArguments(bundle);
        } else {
            scanTerminalFragment.getArguments().putString(SCAN_ID, scanId);
        }

        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();

        // Removing the scanner first lets the same instance be added again in one transaction; the
        // fragment MainActivity returns from getLastFragment is removed as well, and the scanner
        // is added into this fragment's container, tagged with the scan id.
        transaction.remove(scanTerminalFragment);
        transaction.remove(mainActivity.getLastFragment());
        transaction = transaction.add(getId(), scanTerminalFragment, scanId);

        // add gives the scanner the container's id at once, so both calls record the container
        // before the transaction actually runs.
        mainActivity.setCurrentFragmentId(scanTerminalFragment.getId());
        transaction.commit();

        // Runs after commit, which only schedules the transaction, so the activity's stack and
        // current id are updated before the scanner is actually shown.
        mainActivity.addFragmentToStack(scanTerminalFragment);
        mainActivity.setCurrentFragmentId(scanTerminalFragment.getId());
    }

    /**
     * Creates correct discount text.
     */
    private String getDiscountText() {
        // The currency is put in only for absolute coupons; for other types an empty string takes
        // its place before the value.
        return resources.getString(
                R.string.coupon_discount,
                (coupon.isCpnTypeAbsolute()) ? coupon.getCpnCurrency() : "",
                coupon.getCpnValue());
    }

    /**
     * Attaches bottom bar logic to fit with coupon object state.
     */
    private void setUpBottomBar() {
        //Previous is possible
        if(positionOfCouponToShow <= 0){
            // At index 0 or below, previous is disabled; a disabled view delivers no clicks, so a
            // listener left from an earlier coupon does not fire.
            holder.previousButton.setEnabled(false);
        }
        else {
            holder.previousButton.setEnabled(true);
            holder.previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one step back and redraws; setUpNewCoupon calls setUpBottomBar again,
                    // so going from index 1 to 0 disables previous.
                    positionOfCouponToShow = positionOfCouponToShow - 1;

                    // Both sides of the single & are evaluated; the result is the same as with &&
                    // since both are plain comparisons.
                    if (positionOfCouponToShow >= 0
                            & positionOfCouponToShow < listSize) {
                        coupon = coupons.get(positionOfCouponToShow);
                        setUpNewCoupon();
                    }
                }
            });
            holder.previousButton.setOnTouchListener(new ShineParentBackgroundTouchListener());
        }

        //Next is possible
        if(listSize-1 <= positionOfCouponToShow) {
            holder.nextButton.setEnabled(false);
        }
        else {
            holder.nextButton.setEnabled(true);
            holder.nextButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one step forward; the bounds check keeps the index inside the cached
                    // listSize before coupons.get is called.
                    positionOfCouponToShow = positionOfCouponToShow + 1;

                    if (positionOfCouponToShow >= 0
                            & positionOfCouponToShow < listSize) {
                        coupon = coupons.get(positionOfCouponToShow);
                        setUpNewCoupon();
                    }
                }
            });
            holder.nextButton.setOnTouchListener(new ShineParentBackgroundTouchListener());
        }

        // Delete coupon option
        holder.deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabCouponDetailsFragment.this.showDeleteMenu();
            }
        });
        holder.deleteButton.setOnTouchListener(new ShineParentBackgroundTouchListener());

        // Share coupon
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TabCouponDetailsFragment.this.showShareMenu();
            }
        });
        holder.shareButton.setOnTouchListener(new ShineParentBackgroundTouchListener());
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast requires the host activity to be a MainActivity; any other host throws
        // ClassCastException here.
        mainActivity = (MainActivity) activity;
    }

    /**
     * Attaches codeLayout and dottedLineView when coupon is selected.
     */
    private void attachCodeLayout() {
        // Shows codeLayout, hides the reversed layout and the buffer, and swaps backgrounds so the
        // code card joins the dotted line.
        holder.bufferView.setVisibility(View.GONE);
        holder.reverseCodeLayout.setVisibility(View.GONE);
        holder.codeLayout.setVisibility(View.VISIBLE);

        //When card is attached, remove it's bottom rounded corner - it should be attached to
        //dotted line then. Also make buffer view not visible.
        holder.codeLayout.setBackgroundResource(R.drawable.coupon_bg_attached_code);
        holder.dottedLineView.setBackgroundResource(R.drawable.coupon_bg);
    }

    /**
     * Rotates code to the side so that it looks like it is mirrored.
     */
    private void rotateCode(LinearLayout startLayout, LinearLayout endLayout) {
        // Scales the start layout's width from 1 to 0 while the height stays 1, pivoting at half
        // the display width on the top edge; ScaleAnimationListener gets the end layout and the
        // holder for the end of the animation.
        ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 1,
                displayWidth / 2, 0);

        scaleAnimation.setDuration(SCALE_ANIMATION_DURATION);

        scaleAnimation.setAnimationListener(new ScaleAnimationListener(endLayout, SCALE_ANIMATION_DURATION, TRANSLATE_ANIMATION_DELTA_Y,displayWidth, holder));

        startLayout.startAnimation(scaleAnimation);
    }

    /**
     * Shows toast message with message passed in.
     * @param text to be shown
     */
    private void showToastMessage(String text) {
        // The toast is built with the application context rather than the fragment's.
        Context context = mainActivity.getApplicationContext();
        int duration = Toast.LENGTH_SHORT;
        Toast toast = Toast.makeText(context, text, duration);
        toast.show();
    }

    /**
     * Attach 'more information button' if coupon has link.
     */
    private void setMoreInformation() {
        // The more-information row is visible only for a non-null, non-empty link.
        if (coupon.getLinkUrl() != null && !coupon.getLinkUrl().isEmpty()) {
            holder.moreInformationTextView.setVisibility(View.VISIBLE);
            holder.moreInformationTextView
                    .setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            String url = coupon.getLinkUrl();
                            if (url.startsWith("www")) {
                                url = "http://" + coupon.getLinkUrl();
                            }

                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        }
                    });
        } else {
            holder.moreInformationTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Puts spaces inside a code longer than 6 characters -> XXX XXX X...
     * Shorter codes are returned unchanged.
     * @param code - code to put spaces inside
     */
    private String putSeparators(String code) {
        // Codes of six characters or fewer and null are returned as given; "ABCDEFGH" becomes "ABC
        // DEF GH".
        if(code != null && code.length() > 6)
            return code.substring(0, 3) + " " + code.substring(3, 6) + " " + code.substring(6);
        return code;
    }

    /**
     * Set location of vendor and calculate coupon distance from device.
     * First check if coupon is webshop location and act accordingly
     */
    private void setLocation() {
        // getLocationsIds must not return null, since size is called on it; the location branch
        // also needs the module's locations to be loaded.
        List<String> locationIds = coupon.getLocationsIds();
        if(locationIds.size()  != 0 && MobileCouponModule.getInstance().getLocations() != null) {
            Locations locations = MobileCouponModule.getInstance().getLocations();

            //Take the first location of the coupon.
            List<Location> locationList = locations.getLocationsByIdsList(locationIds);
            // With several ids, the first location the lookup returns is used.
            Location nearestLocation = !locationList.isEmpty() ? locationList.get(0) : null;

            // The map icon, distance and route title are set to their defaults first; a webshop
            // location hides them again below.
            holder.couponMapIcon.setVisibility(View.VISIBLE);
            holder.distanceTextView.setVisibility(View.VISIBLE);
            holder.mapRouteTitle.setText(getString(R.string.coupon_map_route_opening_hours));
            boolean webShop = false;
            //Set location and distance textView inside location details depending if this
            //is webshop location
            if(locationIds.size() == 1){
                // A single id is looked up directly, replacing the first match, and counts as a
                // webshop only when its first address line is exactly "Webshop".
                nearestLocation = locations.getLocationById(locationIds.get(0));
                if (nearestLocation != null && "Webshop".equals(nearestLocation.getAddress1())) {
                    webShop = true;
                    holder.mapRouteTitle.setText(nearestLocation.getName());
                    holder.couponMapIcon.setVisibility(View.GONE);
                    holder.distanceTextView.setVisibility(View.GONE);
                }
            }

             // When no location is found, the vendor name, map click and distance keep whatever
             // the previous coupon set.
             if(nearestLocation != null){
                 try {
                         // A coupon without a licence holder passes null to the image loader; any
                         // exception from the loader is printed and ignored.
                         MobileCouponModule.getInstance().getImageLoader().displayImage(coupon.getLicenceHolder() != null
                                 ? coupon.getLicenceHolder().getLogo() : null, holder.vendorImageView);
                 } catch(Exception e){
                     e.printStackTrace();
                 }
                 String  vendorLocation = nearestLocation.getName();
                 // The link is read once here and captured by the map click listener.
                 final  String url = coupon.getLinkUrl();
                 //Ellipsize full vendor location string to be 20 characters if needed
                 if(vendorLocation.length() > MAX_LENGTH_LOCATION_NAME){
                     // A 25-character name keeps its first 17 characters and gains "...", giving
                     // 20 characters.
                     vendorLocation = vendorLocation.substring(0,MAX_LENGTH_LOCATION_NAME - 2) + "...";
                 }

                 //Set the location final vendorLocation
                 holder.vendorLocationTextView.setText(vendorLocation);
                 // A final copy of webShop, because the anonymous listener below can only capture
                 // final locals.
                 final boolean isWebShop = webShop;

                 //Launch map component
                 holder.mapDetailsLayout.setOnClickListener(new View.OnClickListener() {
                     @Override
                     public void onClick(View view) {
                         if (isWebShop) {
                             // The link is read once when the view is set up; if it lacks a
                             // scheme, http is added before opening it. A coupon without a link
                             // has nothing to open.
                             if (url == null || url.isEmpty()) {
                                 return;
                             }
                             // The "http" prefix test also matches "https" links, which are opened
                             // unchanged.
                             if (!url.startsWith("http")) {
                                 Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                         Uri.parse("http://" + url));
                                 startActivity(browserIntent);
                             }
                             else {
                                 Intent browserIntent = new Intent(Intent.ACTION_VIEW,
                                         Uri.parse(url));
                                 startActivity(browserIntent);
                             }
                         } else {
                             CouponMapFragment fragment = new CouponMapFragment();
                             Bundle bundle = new Bundle();
                             // Reads the ids of the coupon current at click time and joins them
                             // into one comma-separated string.
                             List<String> locationIds = coupon.getLocationsIds();
                             bundle.putString("data", listToString(locationIds));
                             bundle.putString("couponUrl", url);
                             fragment.setArguments(bundle);
                             FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                             transaction.replace(getId(), fragment, "couponMapTag");
                             // The activity's current fragment id and stack are set before commit
                             // runs the replacement.
                             mainActivity.setCurrentFragmentId(fragment.getId());
                             mainActivity.addFragmentToStack(fragment);
                             transaction.commit();
                         }
                     }

                     // Joins the items with commas: a list of "3" and "7" gives "3,7", and an
                     // empty list gives an empty string.
                     private String listToString(List<String> list) {
                         String s = "";
                         if(list.size() == 0) return s;
                         for(String str: list){
                             s+=str+",";
                         }
                         // Drops the trailing comma added after the last item.
                         return s.substring(0, s.length()-",".length());
                     }
                 });

                 //Get route correct value to be shown.
                 String rounded = "-";
                 // A distance of exactly 0 is treated as unknown and keeps the "-" marker;
                 // otherwise up to two decimals are kept, so 1.456 becomes "1.46" and 2.0 becomes
                 // "2".
                 if(nearestLocation.getDistance() != 0){
                     DecimalFormat df = new DecimalFormat("#.##");
                     rounded = df.format(nearestLocation.getDistance());
                 }

                 //Show distance only if it is known and the coupon has a licence holder
                 if(!"-".equals(rounded) && coupon.getLicenceHolder() != null){
                     // Shown only for a known distance on a coupon with a licence holder;
                     // otherwise the text is cleared.
                     holder.distanceTextView.setText(resources.getString(R.string.coupon_distance, rounded));
                 } else {
                     holder.distanceTextView.setText("");
                 }
             }
        } else {
            // No location ids or no loaded locations clear only the distance text.
            holder.distanceTextView.setText("");
        }

    }

    /**
     * Shows menu with delete option.
     */
    public void showDeleteMenu() {
        // Opens a full-screen dialog anchored at the bottom; confirming deletes the current coupon
        // through the module and leaves this screen with onBackPressed.
        final Dialog myDialog = new Dialog(mainActivity, R.style.CustomTheme);
        myDialog.setContentView(R.layout.menu_delete);
        //Delete coupon - on clicking the coupon is removed from adapter list and user
        //returns to coupon list fragment
        TextView deleteButton = (TextView) myDialog
                .findViewById(R.id.menu_delete_actionTextView);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                MobileCouponModule.getInstance().getCoupons().deleteCoupon(coupon);
                mainActivity.onBackPressed();
            }
        });
        // setDialogAndCancelButton looks up menu_delete_cancelTextView, so the delete and share
        // layouts both need a view with that id.
        setDialogAndCancelButton(myDialog);
    }

    /**
     * Shows menu with share options.
     */
    public void showShareMenu() {
        // Each of the three share options dismisses the dialog before starting its action.
        final Dialog myDialog = new Dialog(mainActivity, R.style.CustomTheme);
        myDialog.setContentView(R.layout.menu_share);
        TextView giveMyCouponTextView = (TextView) myDialog
                .findViewById(R.id.menu_share_give_my_coupon_by_email);
        giveMyCouponTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                giveMyCouponByEmail();
            }
        });

        TextView recommendAppTextView = (TextView) myDialog
                .findViewById(R.id.menu_share_recommend_app_by_email);
        recommendAppTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                recommendAppByEmail();
            }
        });

        TextView postAppOnFacebook = (TextView) myDialog
                .findViewById(R.id.menu_share_post_app_on_facebook);
        postAppOnFacebook.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
                postFacebookWall();
            }
        });
        setDialogAndCancelButton(myDialog);
    }

    /**
     * Sets dialog and attaches cancel button to dismiss dialog.
     * @param myDialog to attach to.
     */
    private void setDialogAndCancelButton(final Dialog myDialog) {
        TextView cancelTextView = (TextView) myDialog
                .findViewById(R.id.menu_delete_cancelTextView);
        cancelTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                myDialog.dismiss();
            }
        });
        // The window animation, full-screen size and bottom gravity are set before show so the
        // first display already uses them.
        myDialog.getWindow().getAttributes().windowAnimations = R.style.MenuDialogAnimation;
        myDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        myDialog.getWindow().setGravity(Gravity.BOTTOM);
        myDialog.show();
    }

    /**
     * Initiates emailing to give coupon by sent options.
     */
    private void giveMyCouponByEmail() {
        // A coupon without a licence holder leaves the holder's name out of the subject.
        String theSubject = (coupon.getLicenceHolder() != null ? coupon.getLicenceHolder().getName() + ", " : "") + getDiscountText();
        // The body is filled with title, discount text, description, coupon code and app link, in
        // that order.
        String theBody = resources.getString(R.string.email_body_give_my_coupon, coupon.getTitle(), getDiscountText(), coupon.getDescription(), coupon.getCpnCode(), resources.getString(R.string.app_link));
        sendMail(theSubject, theBody);
    }

    /**
     * Initiates emailing to share app by email options.
     */
    private void recommendAppByEmail() {
        // Without a licence holder the subject is the app's name.
        String theSubject = coupon.getLicenceHolder() != null
                ? resources.getString(R.string.email_subject_recommend_app) + coupon.getLicenceHolder().getName()
                : resources.getString(R.string.app_name);
        // Like giveMyCouponByEmail, but without the coupon code.
        String theBody = resources.getString(R.string.email_body_recommend_app, coupon.getTitle(), getDiscountText(), coupon.getDescription(), resources.getString(R.string.app_link));
        sendMail(theSubject, theBody);
    }

    /**
     * Initiates post on Facebook wall to share app.
     */
    private void postFacebookWall() {
        // Opens a Facebook feed dialog for the coupon; the name always includes the currency,
        // unlike getDiscountText, and the listener below ignores every outcome.
        Facebook facebookClient = new Facebook(resources
                .getString(R.string.facebook_app_id));
        Bundle params = new Bundle();
        params.putString("name", resources.getString(
                        R.string.coupon_discount,
                        coupon.getCpnCurrency(),
                        coupon.getCpnValue()));
        params.putString("picture", coupon.getImageUrl());
        params.putString("caption", coupon.getTitle());
        params.putString("description",
                resources.getString(R.string.facebook_description));

        facebookClient.dialog(mainActivity, "feed", params,
                new Facebook.DialogListener() {

                    @Override
                    public void onFacebookError(FacebookError e) {
                    }

                    @Override
                    public void onError(DialogError e) {
                    }

                    @Override
                    public void onComplete(Bundle values) {
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    /**
     * Prepares sending of mail.
     * @param theSubject is Subject of the message.
     * @param theBody Body of message.
     */
    private void sendMail(String theSubject, String theBody) {
        // The message/rfc822 type narrows the chooser to mail apps; the recipient list is left
        // empty for the user to fill in.
        Intent i = new Intent(Intent.ACTION_SEND);
        i.setType("message/rfc822");
        i.putExtra(Intent.EXTRA_EMAIL, new String[] {});
        i.putExtra(Intent.EXTRA_SUBJECT, theSubject);
        i.putExtra(Intent.EXTRA_TEXT, theBody);
        try {
            // With no app able to handle the intent, a toast is shown instead of throwing.
            startActivity(Intent.createChooser(i, "Send mail..."));
        } catch (ActivityNotFoundException ex) {
            showToastMessage("There are no email clients installed");
        }
    }

    /*
     * Returns value that shows fragment type. Depending on this fragment takes a
     * decision how to fill up details
     */
    private int getKeyFilterType() {
        // Missing arguments and a missing key both fall back to type FILTER_TAB_COUPONS, the
        // filtered or tab list.
        return (getArguments()!=null) ? getArguments().getInt(Coupons.KEY_FILTER_TYPE,
                Coupons.FILTER_TAB_COUPONS) : Coupons.FILTER_TAB_COUPONS;
    }

    /**
     * Implementation of observer method. Called if smth from our observers has been changed or updated.
     */
    @Override
    public void updateData() {
        // Reloads the list and position and redraws the current view, or leaves the screen through
        // onBackPressed when nothing is left to show.
        setUpCouponsData();
    }


    //Location methods
    protected void  setUpLocationClientIfNeeded() {
        // The client is built only once, but connect is called on every call.
        if(locationClient == null) {
            locationClient = new GoogleApiClient.Builder(getActivity())
                    .addApi(LocationServices.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();
        }
        //Connect the client.
        locationClient.connect();
    }

    /**
     * A failed connection leaves the stored distances as they were.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onConnected(Bundle bundle) {
        // The last known location may be null before a fix exists, and the locations may not be
        // loaded yet; then distances keep their earlier values.
        if (locationClient != null && locationClient.isConnected()&& LocationServices.FusedLocationApi.getLastLocation(locationClient) != null
                && MobileCouponModule.getInstance().getLocations() != null)
        {
            // The last location is read again after the null check; setDistances updates every
            // loaded location's distance from this point.
            android.location.Location myLoc = LocationServices.FusedLocationApi.getLastLocation(locationClient);
            double myLat = myLoc.getLatitude();
            double myLon = myLoc.getLongitude();
            MobileCouponModule.getInstance().getLocations().setDistances(myLat, myLon);
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Shows the message in a dialog whose OK button only dismisses it.
     */
    private void showNotificationDialog(String detais) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mainActivity);
        builder.setMessage(detais);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener(){
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        })
                .create()
                .show();
    }

    @Override
    public void onQRComplete(String result, String id) {
        RequestParams params = new RequestParams();
        //Keep only the part after the colon if the result has a prefix.
        String [] resultArray = result.split(":");
        if(resultArray.length == 2){
            result = resultArray[1];
        }
        // An authorization sends the prefixed scan with the coupon code; a reverse authorization
        // sends it with the reference number from the earlier authorization. Both report back to
        // onTaskComplete.
        if(AUTHORIZE_COUPON.equals(id)) {
            result = "XSMA:" + result;
            params.addData("qrCode", result);
            params.addData("number", coupon.getCpnCode());
            AuthorizeCouponAsyncTask asyncTask = new AuthorizeCouponAsyncTask();
            asyncTask.addListener(this);
            asyncTask.execute(params);
        } else if(REVERSE_AUTHORIZE.equals(id)) {
            result = "XSMR:" + result;
            params.addData("qrCode", result);
            params.addData("referenceNumber", referenceNumber);
            ReverseAuthorizationAsyncTask asyncTask = new ReverseAuthorizationAsyncTask();
            asyncTask.addListener(this);
            asyncTask.execute(params);
        }
    }

    /**
     * From HONEYCOMB on, AsyncTask.execute runs tasks one after another, so the thread pool
     * executor is named to let the refresh run alongside other tasks.
     */
    private void updateCouponsList() {
        GetCouponsListAsyncTask asyncTask = new GetCouponsListAsyncTask();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            asyncTask.execute(new AsyncTaskParams(mainActivity));
        } else {
            asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
                    new AsyncTaskParams(mainActivity));
        }
    }

    @Override
    public void onTaskComplete(Object result, String requestType) {
        updateCouponsList();
        if ("AuthorizeCoupon".equals(requestType)) {
            onAuthorizeCouponComplete((AuthorizeCouponResponse) result);
        } else if("ReverseAuthorization".equals(requestType)) {
            onReverseAuthorizationComplete((ReverseAuthorizationResponse) result);
        }
    }

    /**
     * The server's details, or a fixed incorrect-code text when empty, are always shown; only a
     * result without error removes the authorization view.
     */
    private void onReverseAuthorizationComplete(final ReverseAuthorizationResponse result) {
        String message = result.getAuthorizationDetais();
        if (message != null && !message.isEmpty() ) {
            showNotificationDialog(message);
        } else {
            showNotificationDialog(mainActivity.getResources().getString(R.string.incorrrect_qr_code));

        }
        if (!result.isError()) {
            backToCoupon();
        }

    }

    /**
     * On error only a toast is shown. On success the reference number is kept for a later reverse
     * authorization, and the inflated view is kept in authorizeView so a later view can show it
     * too.
     */
    private void onAuthorizeCouponComplete(AuthorizeCouponResponse result) {
        if(result.isError()) {
            String message = result.getMessage();
            showToastMessage(message);
        } else {
            referenceNumber = result.getReferenceNumber();
            LayoutInflater inflater = (LayoutInflater) mainActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.coupon_authorize, null);
            authorizeView = view;
            TextView answerText = (TextView) view.findViewById(R.id.service_answer_text);
            answerText.setText(result.getVoucherText());
            //Insert the authorization view in place of the code layouts
            View fragmentView = getView();
            // Without a view, onViewCreated inserts the result into the next one; the animation
            // and buttons below are set up on it all the same.
            if (fragmentView != null) {
                showAuthorizeView(fragmentView);
            }

            // The gradient animation, delayed back button and cancel link are wired on the
            // inflated view whether or not it is on screen yet.
            View grad = view.findViewById(R.id.ticket_details_gradient_valid);
            initAnimation(grad);
            Button backToCoupon = (Button) view.findViewById(R.id.back_to_coupon);
            initBackToCouponButton(backToCoupon);
            initCancelAuthorization((TextView) view.findViewById(R.id.cancel_authorization));
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (authorizeView != null) {
            showAuthorizeView(view);
        }
        if (backToCouponPending) {
            backToCouponPending = false;
            backToCoupon();
        }
    }

    /**
     * Puts the authorization view at the index of the reversed code container in that container's
     * parent: if the container is child 2, the new view becomes child 2 and the container moves to
     * 3. Both code layouts are hidden.
     */
    private void showAuthorizeView(View fragmentView) {
        LinearLayout rotateContainer = (LinearLayout) fragmentView.findViewById(R.id.coupon_redeem_reverse_LinearLayout);
        LinearLayout parent = (LinearLayout) rotateContainer.getParent();
        int index = parent.indexOfChild(rotateContainer);
        holder.codeLayout.setVisibility(View.GONE);
        holder.reverseCodeLayout.setVisibility(View.GONE);
        // A new view opens the code with an animation whose end shows it again; it stops here.
        Animation opening = holder.codeLayout.getAnimation();
        if (opening != null) {
            opening.setAnimationListener(null);
            holder.codeLayout.clearAnimation();
        }
        // A view can have only one parent; adding it while still attached elsewhere would throw
        // IllegalStateException.
        if (authorizeView.getParent() != null) {
            // Still in the view the fragment had before the scanner replaced it.
            ((ViewGroup) authorizeView.getParent()).removeView(authorizeView);
        }
        parent.addView(authorizeView, index);
    }

    /**
     * Cancelling starts a new scan with the reverse-authorization id.
     */
    private void initCancelAuthorization(TextView cancelAuthorization) {
        cancelAuthorization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                runScanTerminal(REVERSE_AUTHORIZE);
            }
        });
    }

    private void initBackToCouponButton(final Button backToCouponBtn) {
        // The button appears after 10000 ms; the timer fires on its own thread, so the view change
        // is posted to the UI thread.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                mainActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        backToCouponBtn.setVisibility(View.VISIBLE);
                        backToCouponBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                backToCoupon();
                            }
                        });
                    }
                });
            }
        }, 10000);
    }

    /**
     * Shows the reversed code container again and removes the view with id coupon_authorize_root
     * from the current view, which is expected to be there after showAuthorizeView.
     */
    private void backToCoupon() {
        View fragmentView = getView();
        // A late task result can arrive while the fragment has no view, e.g. before it is back
        // from the scanner; the next view then shows the coupon.
        if (fragmentView == null) {
            // The pending flag is handled in onViewCreated of the next view.
            backToCouponPending = true;
            return;
        }
        LinearLayout rotatedCodeContainer = (LinearLayout) fragmentView.findViewById(R.id.coupon_redeem_reverse_LinearLayout);
        rotatedCodeContainer.setVisibility(View.VISIBLE);
        View couponAuthorize = fragmentView.findViewById(R.id.coupon_authorize_root);
        LinearLayout parent = (LinearLayout) couponAuthorize.getParent();
        parent.removeView(couponAuthorize);
        // Clearing it stops onViewCreated from inserting the authorization view again.
        authorizeView = null;
    }

    /**
     * Slides the view horizontally from its place to minus twice its parent's width, every 2000
     * ms, restarting forever at a constant speed.
     */
    private void initAnimation(View view) {
        TranslateAnimation animCircle = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0.0F,
                Animation.RELATIVE_TO_PARENT, -2.0F, Animation.RELATIVE_TO_PARENT, 0.0F,
                Animation.RELATIVE_TO_PARENT, 0.0F);
        // 2000 is the duration in milliseconds of one cycle
        animCircle.setDuration(2000);
        // a value of -1 means it repeats forever
        animCircle.setRepeatCount(Animation.INFINITE);
        animCircle.setRepeatMode(Animation.RESTART);
        // helps it not hang at the end briefly
        animCircle.setInterpolator(new LinearInterpolator());
        animCircle.reset();
        view.setWillNotCacheDrawing(true);
        view.clearAnimation();
        // setAnimation only attaches the animation; it begins when the view is next drawn.
        view.setAnimation(animCircle);

    }
}

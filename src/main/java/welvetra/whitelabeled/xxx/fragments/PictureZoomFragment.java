/*
 * Shows a single picture at full size; the module's shared image loader puts the image from the
 * KEY_IMAGE_URL argument into the layout's image view.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;

public class PictureZoomFragment extends Fragment {

	public static final String KEY_IMAGE_URL = "keyImageUrl";
	
	@Override
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		RelativeLayout v = (RelativeLayout) inflater.inflate(R.layout.picture_zoom, container, false);

		ImageView picFull = (ImageView) v.findViewById(R.id.pictureZoomImageView);
		// Arguments must be set before the view is created, or getArguments returns null and this
		// line throws.
		MobileCouponModule.getInstance().getImageLoader().displayImage(getArguments().getString(KEY_IMAGE_URL), picFull);
		
		return v;
	}
}

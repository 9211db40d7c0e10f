/*
 * Builds map marker drawables for vendors by drawing the vendor's logo onto the nearby-place
 * marker icon. getLogoByVendorId finds the logo URL through the loaded coupons and fetches it with
 * the image loader, then overlay combines the two bitmaps. Each failure path falls back to the
 * plain marker.
 */
package welvetra.whitelabeled.xxx.utils;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;

/**
 * This class includes different methods to work with app resources - i.e. icons, logos etc.
 */
public class ResourceUtils
{

	public static Drawable getLogoByVendorId(String vendorId, Resources resources)
	{

		List<Coupon> coupons = MobileCouponModule.getInstance().getCoupons().getRawList();
		Bitmap markerIcon = BitmapFactory.decodeResource(resources, R.drawable.map_icon_nearby_place);

		if (coupons != null)
		{
			for (Coupon coupon : coupons)
			{
				try
				{
					// The first coupon whose licence holder id equals vendorId wins; any
					// exception, such as a missing licence holder, skips to the next coupon.
					if (coupon.getLicenceHolder().getId().equals(vendorId))
					{
						String logoUrl = coupon.getLicenceHolder().getLogo();
						Bitmap logo = MobileCouponModule.getInstance().getImageLoader().getBitmap(logoUrl);
						return overlay(markerIcon, logo, resources);
					}
				}
				catch (Exception e)
				{

				}
			}
			return new BitmapDrawable(resources, markerIcon);
		}
		else
		{
			return new BitmapDrawable(resources, markerIcon);
		}
	}

	private static Drawable overlay(Bitmap marker, Bitmap logo, Resources resources)
	{
		Bitmap mutableBitmap;
		try
		{
			// Canvas needs a mutable bitmap, so the marker is copied as ARGB_8888; running out of
			// memory returns the plain marker instead.
			mutableBitmap = Bitmap.createBitmap(marker).copy(Bitmap.Config.ARGB_8888, true);
		}
		catch (OutOfMemoryError e)
		{
			return new BitmapDrawable(resources, marker);
		}

		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(marker, new Matrix(), null);

		int markerWidth = marker.getWidth();
		int markerHeight = marker.getHeight();

		// The logo fills the middle 30% of the width and the band from 15% to 50% of the height; a
		// 100 by 200 marker gives left 35, top 30, right 65, bottom 100.
		float logoLeft = 0.35F * markerWidth;
		float logoTop = 0.15F * markerHeight;
		float logoRight = markerWidth - 0.35F * markerWidth;
		float logoBottom = markerHeight - 0.5F * markerHeight;

		try { 
		
		canvas.drawBitmap(logo, null, new RectF(logoLeft, logoTop, logoRight, logoBottom), null);
		
		} catch (NullPointerException exception) {
			// A NullPointerException while drawing the logo is printed, and the marker copy is
			// returned without the logo.
			exception.printStackTrace();
		}

		return new BitmapDrawable(resources, mutableBitmap);
	}

}

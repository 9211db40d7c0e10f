/*
 * Finishes a coupon code flip once its first half, a horizontal collapse, ends. When endLayout is
 * the holder's reverseCodeLayout, it shows that side and expands it back to full width. When
 * endLayout is codeLayout, it expands the code side, slides it up by deltaY and restores the
 * attached look, undoing the separation that RedeemCouponClickListener starts.
 */
package welvetra.whitelabeled.xxx.listeners;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.fragments.TabCouponDetailsFragment;

public class ScaleAnimationListener implements Animation.AnimationListener {

	private LinearLayout endLayout;
	private int duration;
	private int deltaY;
	private int displayWidth;
	private TabCouponDetailsFragment.CouponHolder holder;

	public ScaleAnimationListener(LinearLayout endLayout, int duration, int deltaY, int displayWidth, TabCouponDetailsFragment.CouponHolder holder) {
		this.endLayout = endLayout;
		this.duration = duration;
		this.deltaY = deltaY;
		this.displayWidth = displayWidth;
		this.holder = holder;
	}

	@Override
	public void onAnimationStart(Animation animation) {

	}

	@Override
	public void onAnimationEnd(Animation animation) {
		// These are identity checks against the holder's views; an endLayout that matches neither
		// starts no second half.
		if (endLayout == holder.reverseCodeLayout) {
			showReverseCodeLayout();
			// X scales from 0 to 1 with Y fixed, pivoting at displayWidth / 2 pixels from the
			// view's left edge; for a width of 1081 the integer pivot is 540, so the side widens
			// out from that column.
			ScaleAnimation scale2Animation = new ScaleAnimation(0, 1, 1, 1, displayWidth / 2, 0);
			scale2Animation.setDuration(duration);
			endLayout.startAnimation(scale2Animation);
		}
		if (endLayout == holder.codeLayout) {
			ScaleAnimation scale2Animation = new ScaleAnimation(0, 1, 1, 1, displayWidth / 2, 0);
			scale2Animation.setDuration(duration);
			scale2Animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
					// Swapping visibility as the expansion starts keeps the reverse side hidden
					// and the growing code side visible.
					holder.reverseCodeLayout.setVisibility(View.GONE);
					holder.codeLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, -deltaY);
					translateAnimation.setDuration(duration);
					translateAnimation.setAnimationListener(new TranslateAnimationListener());
					holder.codeLayout.startAnimation(translateAnimation);
				}

			});
			endLayout.startAnimation(scale2Animation);
		}

	}

	private void showReverseCodeLayout() {
		holder.codeLayout.setVisibility(View.GONE);
		holder.reverseCodeLayout.setVisibility(View.VISIBLE);
		holder.reverseCodeLayout.setBackgroundResource(R.drawable.coupon_bg_separated_code);
	}

	@Override
	public void onAnimationRepeat(Animation animation) {

	}

	private class TranslateAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// Reverts the separated backgrounds set by seperateCodeLayout in
			// RedeemCouponClickListener and hides the bufferView that listener made visible.
			holder.codeLayout.setBackgroundResource(R.drawable.coupon_bg_attached_code);
			holder.dottedLineView.setBackgroundResource(R.drawable.coupon_bg);
			holder.bufferView.setVisibility(View.GONE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

}

package welvetra.whitelabeled.xxx.listeners;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.LinearLayout;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.fragments.TabCouponDetailsFragment;

/**
 * The <code>RedeemCouponClickListener</code> class presents animation logic when user presses redeem button on coupons screen.<br>
 * {@link TranslateAnimationListener} - implements logic by separating coupon code from coupon<br>
 * {@link LinearLayout#startAnimation(Animation)} - starts animation of separated part<br>
 * {@link ScaleAnimationListener} - flips the separated code over to its reverse side<br>
 */
public class RedeemCouponClickListener implements View.OnClickListener {

	private TabCouponDetailsFragment.CouponHolder holder;
	private int scaleDuration;
	private int translateDuration;
	private int deltaY;
	private int displayWidth;

	public RedeemCouponClickListener(TabCouponDetailsFragment.CouponHolder holder, int scaleDuration, int translateDuration, int deltaY, int displayWidth) {
		this.holder = holder;
		this.scaleDuration = scaleDuration;
		this.translateDuration = translateDuration;
		this.deltaY = deltaY;
		this.displayWidth = displayWidth;
	}

	@Override
	public void onClick(View v) {
		// The animation does not fill after, so the layout draws in its original place once the
		// move ends.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, 0, 0, deltaY);
		translateAnimation.setDuration(translateDuration);
		translateAnimation.setAnimationListener(new TranslateAnimationListener());
		holder.codeLayout.startAnimation(translateAnimation);
	}

	private class TranslateAnimationListener implements Animation.AnimationListener {

		@Override
		public void onAnimationStart(Animation animation) {
			seperateCodeLayout();
		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The buffer view fills the gap the separated code leaves behind.
			holder.bufferView.setVisibility(View.VISIBLE);
			rotateCode(holder.codeLayout, holder.reverseCodeLayout);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Switches to the separated backgrounds and hides the reverse side before the move starts.
	 */
	private void seperateCodeLayout() {
		holder.reverseCodeLayout.setVisibility(View.GONE);
		holder.dottedLineView.setBackgroundResource(R.drawable.coupon_bg_separated);
		holder.codeLayout.setBackgroundResource(R.drawable.coupon_bg_separated_code);
	}

	/**
	 * Method starts animation to turn the code layout over to endLayout
	 */
	private void rotateCode(LinearLayout startLayout, LinearLayout endLayout) {
		// Scales x from 1 to 0 around the centre; for example displayWidth 1080 puts the pivot at
		// x 540.
		ScaleAnimation scaleAnimation = new ScaleAnimation(1, 0, 1, 1, displayWidth / 2, 0);
		scaleAnimation.setDuration(scaleDuration);
		scaleAnimation.setAnimationListener(new ScaleAnimationListener(endLayout, scaleDuration, deltaY, displayWidth, holder));
		startLayout.startAnimation(scaleAnimation);
	}
}

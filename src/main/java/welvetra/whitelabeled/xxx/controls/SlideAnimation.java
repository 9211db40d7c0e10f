/*
 * Animates a LinearLayout's height between zero and initialHeight, growing when isOpen is true and
 * shrinking otherwise, by rewriting its layout height on each frame.
 */
package welvetra.whitelabeled.xxx.controls;

import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;

public class SlideAnimation extends Animation{
	
	private boolean isOpen;
	private LinearLayout target;
	private int initialHeight;
	
	public SlideAnimation (boolean isOpen, LinearLayout target, int initialHeight) {
		this.isOpen = isOpen;
		this.target = target;
		this.initialHeight = initialHeight;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		int newHeight;
		// With initialHeight 200 at interpolatedTime 0.25, opening gives 50 and closing gives 150;
		// the int cast truncates any fraction.
		if(isOpen){
			newHeight = (int) (initialHeight * interpolatedTime);
		}
		else{
			newHeight = (int) (initialHeight * (1 - interpolatedTime));
		}
		
		target.getLayoutParams().height = newHeight;
		target.requestLayout();
	}
	
	@Override
	public boolean willChangeBounds() {
		return true;
	}

}

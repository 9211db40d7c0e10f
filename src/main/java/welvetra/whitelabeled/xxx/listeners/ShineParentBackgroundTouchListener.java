package welvetra.whitelabeled.xxx.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import welvetra.couponing.whitelabel.ochsner.R;

/**
 * Highlights the parent while pressed; an up or a cancel (for example when the touch turns into a
 * scroll) removes the highlight.
 */
public class ShineParentBackgroundTouchListener implements View.OnTouchListener {

	@Override
	public boolean onTouch(View view, MotionEvent event) {
		final int action = event.getAction();
		// Masking removes pointer index bits, so multi-touch variants match too.
		switch (action & MotionEvent.ACTION_MASK) {
		case MotionEvent.ACTION_DOWN:
			((LinearLayout) view.getParent()).setBackgroundResource(R.drawable.background_shining);
			break;
		case MotionEvent.ACTION_CANCEL:
		case MotionEvent.ACTION_UP: {
			((LinearLayout) view.getParent()).setBackgroundResource(R.drawable.empty);
			break;
		}
		}
		// Returning false lets the view still handle the touch, for example for clicks.
		return false;

	}

}

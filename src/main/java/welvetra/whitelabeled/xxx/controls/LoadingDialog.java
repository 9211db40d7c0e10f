/*
 * Wraps a dialog that has no title, cannot be cancelled and has a transparent background, whose
 * only content is a spinning progress bar; it is shown and dismissed on demand.
 */
package welvetra.whitelabeled.xxx.controls;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ProgressBar;

public class LoadingDialog {
	private Dialog dialog;

	public LoadingDialog (Context context) {
		ProgressBar progressBar = new ProgressBar(context);
		progressBar.setLayoutParams(new ViewGroup.LayoutParams(50, 50));

		dialog = new Dialog(context);
		dialog.setCancelable(false);
		dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
		// The no-title feature must be requested before setContentView, because Android refuses it
		// once content is set.
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(progressBar);
	}

	public void show() {
		dialog.show();
	}

	public void dismiss() {
		// Skipping a dialog that is not showing means repeated dismiss calls have no effect.
		if (dialog.isShowing())
			dialog.dismiss();
	}
}

package welvetra.whitelabeled.xxx.interfaces;

/**
 * Lets a screen handle the back button.
 */
public interface OnBackPressedListener {

	/**
	 * Method is launched when user presses back button on device.
	 */
	boolean onBackPressed();
}

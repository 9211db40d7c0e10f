package welvetra.whitelabeled.xxx.listeners;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import welvetra.whitelabeled.xxx.activities.MainActivity;

/**
 * The <code>TabListener</code> class implements functional of TabListeners.
 */
public class TabListener<T extends Fragment> implements ActionBar.TabListener {

	/**
	 * Tab listener for plain fragments, with an optional callback that runs after each selection.
	 */
	private final MainActivity mainActivity;
	private Fragment fragment;
	private final String tagId;
	private final Class<T> tabClass;
	private OnTabSelectedListener onTabSelectedListener;

	/**
	 * Constructor stores the activity, the tab tag and the fragment class.
	 * 
	 * @param tag - tab tag id
	 * @param cls - class of the tab's fragment
	 */
	public TabListener(Activity activity, String tag, Class<T> cls) {
			this.mainActivity = (MainActivity) activity;
			this.tagId = tag;
			this.tabClass = cls;
	}

	/*
	 * - uses the last fragment's id as container, if there is one. - if the tab fragment already exists, shows the last
	 * fragment again, otherwise - create fragment and add it to fragment stack. - replace conteiner with fragment in
	 * fragmentTransaction.
	 */
	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		Fragment fragment = mainActivity.getLastFragment();
		int conteinerViewId = android.R.id.content;
		if (fragment != null) {
			if (fragment.getId() != 0) {
				conteinerViewId = fragment.getId();
			}
		}
		
		mainActivity.setCurrentSelectedTabTag(tagId);
		
		// When the tab already has a fragment, the activity's last fragment is shown again.
		if (this.fragment != null) {
			fragment = mainActivity.getLastFragment();
			fragmentTransaction.replace(conteinerViewId, fragment);
			mainActivity.addFragmentToStack(fragment);
			mainActivity.setCurrentFragmentId(fragment.getId());
		} else {
			// Unlike TabListListener, this always uses replace, even when the stack is empty.
			this.fragment = Fragment.instantiate(mainActivity, tabClass.getName());
			mainActivity.createStackForTab(tagId);
			fragmentTransaction.replace(conteinerViewId, this.fragment, tagId);
			mainActivity.addFragmentToStack(this.fragment);
			mainActivity.setCurrentFragmentId(this.fragment.getId());
		}
		// The callback gets this tab's root fragment, not the one just shown.
		if (onTabSelectedListener != null) {
			onTabSelectedListener.onTabSelected(this.fragment);
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {

	}

	/*
	 * Go back to the tab's root fragment: replace the container with it, clear the fragment stack and add it again.
	 */
	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
		// Throws if the tab is reselected before it was ever selected, because fragment is still
		// null.
		if (mainActivity.getCurrentFragmentId() != fragment.getId()) {
			int conteinerViewId = android.R.id.content;
			if (mainActivity.getCurrentFragmentId() != 0) {
				conteinerViewId = mainActivity.getCurrentFragmentId();
			}
			fragmentTransaction.replace(conteinerViewId, fragment);
			mainActivity.setCurrentFragmentId(fragment.getId());
			mainActivity.clearFragmentStack();
			mainActivity.addFragmentToStack(fragment);
		}
	}

	/**
	 * Returns this so the call can be chained when the tab is built.
	 */
	public TabListener setOnTabSelectedListener(OnTabSelectedListener onTabSelectedListener) {
		this.onTabSelectedListener = onTabSelectedListener;
		return this;
	}

	public static interface OnTabSelectedListener {
		void onTabSelected(Fragment fragment);
	}
}

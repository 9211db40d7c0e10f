package welvetra.whitelabeled.xxx.listeners;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.support.v7.app.ActionBar;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.beans.Coupons;

/**
 * The <code>TabListListener</code> class implements functional of TabListeners.
 */
public class TabListListener<T extends ListFragment> implements ActionBar.TabListener {

	/**
	 * Tab listener for list fragments. On first selection, the all-coupons tab gets a filter type
	 * argument.
	 */
	private final MainActivity mainActivity;
	private ListFragment listFragment;
	private final String tagId;
	private final Class<T> tabClass;
	
	/**
	 * Constructor stores the activity, the tab tag and the fragment class.
	 * 
	 * @param tag - tab tag id
	 * @param cls - class of the tab's list fragment
	 */
	public TabListListener(Activity activity, String tag, Class<T> cls) {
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
		// The last fragment's id becomes the container to replace; with no fragment or id 0, the
		// content root is used.
		Fragment fragment = mainActivity.getLastFragment();
		int conteinerViewId = android.R.id.content;
		if (fragment != null) {
			if (fragment.getId() != 0) {
				conteinerViewId = fragment.getId();
			}
		}
		
		mainActivity.setCurrentSelectedTabTag(tagId);
		
		// Once created, selecting the tab shows the activity's last fragment again, not
		// necessarily this tab's root list.
		if (listFragment != null) {
			fragment = mainActivity.getLastFragment();
			fragmentTransaction.replace(conteinerViewId, fragment);
			mainActivity.setCurrentFragmentId(fragment.getId());
			mainActivity.addFragmentToStack(fragment);
		} else {
			listFragment = (ListFragment) Fragment.instantiate(mainActivity, tabClass.getName());
			String allCouponsTag = mainActivity.getResources().getString(R.string.coupons_tab_label);
			Bundle args = new Bundle();
			// Matching the tag against the localized label is case-insensitive.
			if(tagId.equalsIgnoreCase(allCouponsTag)) {
				args.putInt(Coupons.KEY_FILTER_TYPE, Coupons.FILTER_TAB_COUPONS);
			}
			listFragment.setArguments(args);
			// Checked before createStackForTab, because creating the stack can change the result.
			boolean isStackEmpty = mainActivity.isStackEmpty();
			mainActivity.createStackForTab(tagId);

			// The first tab ever shown is added to the content root, since no fragment is there to
			// replace.
			if (isStackEmpty) {
				fragmentTransaction.add(android.R.id.content, listFragment, tagId);
			} else {
				fragmentTransaction.replace(conteinerViewId, listFragment, tagId);
			}
			// add and replace have already given the fragment its container id, before the commit.
			mainActivity.setCurrentFragmentId(listFragment.getId());
			mainActivity.addFragmentToStack(listFragment);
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
		// Only acts when something other than the root list is showing; listFragment must already
		// exist.
		if (mainActivity.getCurrentFragmentId() != listFragment.getId()) {
			int conteinerViewId = android.R.id.content;
			// A current id of 0 means nothing is tracked yet, so the content root is used.
			if (mainActivity.getCurrentFragmentId() != 0) {
				conteinerViewId = mainActivity.getCurrentFragmentId();
			}
			fragmentTransaction.replace(conteinerViewId, listFragment);
			mainActivity.setCurrentFragmentId(listFragment.getId());
			mainActivity.clearFragmentStack();
			mainActivity.addFragmentToStack(listFragment);
		}
	}
}

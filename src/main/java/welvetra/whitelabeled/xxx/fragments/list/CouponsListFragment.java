/*
 * Abstract base for coupon list screens: it shows a list of coupons, an optional search box with a
 * category filter entry, and opens a details fragment when a row is tapped. Each instance
 * registers itself with MobileCouponModule as an Observer when constructed and unregisters in
 * onDestroy, and the observer callback updateData reruns the subclass's setUpList. onCreateView
 * inflates the layout and fills the UIHolder before search setup and setUpView run.
 * onActivityCreated then calls setUpList and installs the row click listener. Lists reach the
 * screen through updateList, which creates or refreshes the CouponsArrayAdapter and calls the
 * subclass's showNoCoupons when the list is empty.
 */
package welvetra.whitelabeled.xxx.fragments.list;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Observer;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.adapters.CouponsArrayAdapter;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.fragments.CategoryFilterFragment;
import welvetra.whitelabeled.xxx.fragments.TabCouponDetailsFragment;

public abstract class CouponsListFragment extends ListFragment implements Observer {
	public static final String DISPLAY_SEARCH = "displaySearch";
	protected MainActivity mainActivity;
	/**
	 * Set by subclasses through setCoupons; getCouponPosition scans it, so it must be set before
	 * that method is called.
	 */
	private List<Coupon> coupons;
	/**
	 * Last text typed into the search box, written by the TextWatcher in setupSearch;
	 * TabCouponsListFragment reads it to choose between filtering and searching.
	 */
	protected String searchQuery;
	private String couponDetailsFragmentTag;
	/**
	 * View references looked up once in initialiseHolder, so updateList and the subclasses'
	 * showNoCoupons can reach them without repeated findViewById calls.
	 */
	static class UIHolder {
		public LinearLayout noCouponsLayout;
		public TextView noCouponsTextView;
		public Button deleteButton;
		public RelativeLayout bottomMenu;
	}

	private UIHolder holder;
	
	/**
	 * Registration happens at construction rather than at view creation, so the fragment stays an
	 * observer until onDestroy, including while its view does not exist.
	 */
	public CouponsListFragment() {
		MobileCouponModule.getInstance().registerObserver(this);
	}
	
	
	
	
	
	/**
	 * @return the coupons
	 */
	public List<Coupon> getCoupons() {
		return coupons;
	}
	
	
	
	/**
	 * @param coupons the coupons to set
	 */
	public void setCoupons(List<Coupon> coupons) {
		this.coupons = coupons;
	}




	/**
	 * @return the holder
	 */
	public UIHolder getHolder() {
		return holder;
	}
	/**
	 * Subclasses load their coupons here and pass them to updateList; it receives the saved state
	 * from onActivityCreated and null from updateData.
	 */
	protected abstract void setUpList(Bundle savedInstanceState);
	/**
	 * Adds whatever the subclass needs to the details bundle; both shown subclasses use the
	 * KEY_FILTER_ITEM_BY_ID key.
	 */
	protected abstract void putFilterItemTag(Bundle bundle);
	@Override
	public void updateData() {
		setUpList(null);
	}

	/**
	 * The root of this layout must be a LinearLayout, because onCreateView casts it, and it must
	 * contain the views that initialiseHolder looks up.
	 */
	protected int getLayoutId() {
		return R.layout.tab_coupons;
	}

	protected boolean supportSearch() {
		return true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		mainActivity = (MainActivity) getActivity();
		
		// Refreshes the shared coupon store before the list is built; this step is skipped when no
		// coupons have been loaded yet.
		if(MobileCouponModule.getInstance().getCoupons() != null){
			MobileCouponModule.getInstance().getCoupons().refreshCoupons();
		}

		LinearLayout view = (LinearLayout) inflater.inflate(getLayoutId(), container, false);
		// The holder must be filled before setUpView, because the default setUpView uses
		// holder.bottomMenu.
		initialiseHolder(view);

		if (supportSearch()) {
			setupSearch(view);
		}

		setUpView(view);
		return view;
	}

	/**
	 * The default hides the bottom menu; a subclass overrides this to keep it or to build extra
	 * header views.
	 */
	protected void setUpView(View view) {
		holder.bottomMenu.setVisibility(View.GONE);
	}

	private void setupSearch(View view) {
		// The arguments bundle must be present; a missing DISPLAY_SEARCH flag counts as true, so
		// the search bar is hidden only when a caller passes false.
		boolean displaySearch = getArguments().getBoolean(DISPLAY_SEARCH, true);
		final LinearLayout searchLayout = (LinearLayout) view.findViewById(R.id.searchLayout);
		if (!displaySearch) {
			searchLayout.setVisibility(View.GONE);
		} else {
			searchLayout.setVisibility(View.VISIBLE);
			LinearLayout filterContainer = (LinearLayout) view.findViewById(R.id.filter_coupons_container);
			// Tapping the filter area puts a CategoryFilterFragment into this list's own container
			// and records it in the activity's fragment stack.
			filterContainer.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					CategoryFilterFragment categoryFilterFragment = new CategoryFilterFragment();

					FragmentTransaction transaction = CouponsListFragment.this.getActivity().getSupportFragmentManager()
							.beginTransaction();
					
					
					transaction=transaction
							.replace(CouponsListFragment.this.getId(), categoryFilterFragment, couponDetailsFragmentTag);
					// replace gives the new fragment the container's id at once, so this call and
					// the one after addFragmentToStack both record the container.
					mainActivity.setCurrentFragmentId(categoryFilterFragment.getId());
					transaction.commit();
					mainActivity.addFragmentToStack(categoryFilterFragment);
					mainActivity.setCurrentFragmentId(categoryFilterFragment.getId());
				}
			});

			final Button cancelSearch = (Button) view.findViewById(R.id.cancel_search);
			final EditText searchEditText = (EditText) view.findViewById(R.id.search_edit_text);

			searchEditText.addTextChangedListener(new TextWatcher() {
				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// An empty query hides the cancel button. Every change reruns performSearch,
					// so typing "ab" searches first for "a" and then for "ab".
					searchQuery = s.toString();
					if (searchQuery == null || "".equals(searchQuery)) {
						cancelSearch.setVisibility(View.GONE);
					} else {
						cancelSearch.setVisibility(View.VISIBLE);
					}

					performSearch(searchQuery);
				}
			});

			cancelSearch.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing the text fires afterTextChanged with an empty string, which hides
					// the cancel button and restores the filtered list through performSearch.
					searchEditText.setText("");
					InputMethodManager imm = (InputMethodManager) CouponsListFragment.this
							.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
				}
			});
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here, after onCreateView, so the list view and the holder already exist when
		// setUpList reaches updateList.
		setUpList(savedInstanceState);
		setUpClickListener();
	}

	protected void setUpClickListener() {
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The adapter's row id, cast to int, is what becomes the coupon position in the
				// details bundle and in the preferences.
				showCouponDetails((int) id);
			}

		});
	}

	/**
	 * A null list is ignored and leaves the screen unchanged. The first call creates the adapter;
	 * later calls give the new data to the existing adapter and notify it.
	 */
	public void updateList(List<Coupon> list) {
		if (list != null) {

			if (getListView() != null) {
				holder.noCouponsLayout.setVisibility(View.GONE);
				getListView().setVisibility(View.VISIBLE);
				if (getListView().getAdapter() == null) {

					CouponsArrayAdapter adapter = new CouponsArrayAdapter(mainActivity, R.layout.row_coupon,
							R.id.row_coupon_titleTextView, list);

					getListView().setAdapter(adapter);
				} else {
					CouponsArrayAdapter adapter = (CouponsArrayAdapter) getListView().getAdapter();
					if (list.size() >= 0) {
						adapter.setData(list);
					} else {
						adapter.clear();
					}
					adapter.notifyDataSetChanged();
				}
			}

			// Runs after the list was made visible above, so showNoCoupons can hide it again and
			// show the empty message.
			if (list.size() == 0) {
				showNoCoupons();
			}
		}
	}

	protected abstract void showNoCoupons();

	@Override
	public void onDestroy() {
		super.onDestroy();
		MobileCouponModule.getInstance().removeObserver(this);
	}

	/**
	 * The position is stored both in the arguments and in the preferences under the current filter
	 * type. For example, tapping row id 3 in the default tab saves 3 for FILTER_TAB_COUPONS.
	 */
	private void showCouponDetails(int position) {
		TabCouponDetailsFragment tabCouponDetailsFragment = new TabCouponDetailsFragment();
		Bundle bundle = new Bundle();
		bundle.putInt(Coupons.KEY_COUPON_POSITION, position);
		bundle.putInt(Coupons.KEY_FILTER_TYPE, getKeyFilterType());
		MobileCouponModule.getInstance().getPreferences().saveCouponNumberToShow(getKeyFilterType(), position);
		putFilterItemTag(bundle);
		tabCouponDetailsFragment.setArguments(bundle);
		
		FragmentTransaction transaction = this.getActivity().getSupportFragmentManager()
				.beginTransaction();
		
		
		// The details fragment takes this list's own container; the activity's stack is updated
		// only after the commit.
		transaction=transaction	.replace(getId(), tabCouponDetailsFragment, couponDetailsFragmentTag);
		mainActivity.setCurrentFragmentId(tabCouponDetailsFragment.getId());
		transaction.commit();
		
		
		
		
		mainActivity.addFragmentToStack(tabCouponDetailsFragment);
		mainActivity.setCurrentFragmentId(tabCouponDetailsFragment.getId());
	}

	/**
	 * A non-empty query searches through MobileCouponApplication's coupons. Null or an empty
	 * string falls back to the module's filtered list, and either result goes to updateList.
	 */
	protected void performSearch(String query) {
		List<Coupon> searched;
		if (!"".equals(query) && query != null) {
			searched = MobileCouponApplication.getCoupons().getCouponsBySearch(query);
		} else {
			searched = MobileCouponModule.getInstance().getCoupons().getFilteredList();
		}

		updateList(searched);
	}

	/**
	 * Linear scan that returns the index of the first coupon whose campaign id equals id, or -1
	 * when none matches; id must not be null.
	 */
	public int getCouponPosition(String id) {
		int pos = -1;
		for (int i = 0; i < coupons.size(); i++) {
			if (id.equals(coupons.get(i).getCampaignId())) {
				pos = i;
				break;
			}
		}
		return pos;
	}



	public int getKeyFilterType() {
		// FILTER_TAB_COUPONS is used both when there are no arguments and when the key is missing.
		return getArguments() != null ? getArguments().getInt(Coupons.KEY_FILTER_TYPE,
				Coupons.FILTER_TAB_COUPONS) : Coupons.FILTER_TAB_COUPONS;
	}

	/**
	 * Each lookup depends on the inflated layout; a view that the layout lacks leaves its holder
	 * field null.
	 */
	private void initialiseHolder(View view) {
		holder = new UIHolder();
		holder.noCouponsTextView = (TextView) view.findViewById(R.id.coupons_empty_listTextView);
		holder.noCouponsLayout = (LinearLayout) view.findViewById(R.id.no_resultsLayout);
		holder.deleteButton = (Button) view.findViewById(R.id.tab_coupons_deleteButton);
		holder.bottomMenu = (RelativeLayout) view.findViewById(R.id.tab_coupons_bottom_menuRelativeLayout);
	}

}

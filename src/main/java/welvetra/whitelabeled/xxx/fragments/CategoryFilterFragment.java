/*
 * Shows a list of categories built from the licence holders in the application metadata, with the
 * layout's complete button removed. When the fragment is destroyed it starts
 * SetGeneralUserPreferencesAsyncTask with false.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.adapters.CategoriesArrayAdapter;
import welvetra.whitelabeled.xxx.beans.Category;
import welvetra.whitelabeled.xxx.services.SetGeneralUserPreferencesAsyncTask;

public class CategoryFilterFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout v = (LinearLayout) inflater.inflate(R.layout.category_filter, container, false);
        ListView lv = (ListView) v.findViewById(R.id.category_list);
        // The list is rebuilt from metadata each time the view is created, so it follows the
        // current licence holders.
        List<Category> list = MobileCouponApplication.getMetadata().generateCategoriesFromLicenceHolders();
        CategoriesArrayAdapter adapter = new CategoriesArrayAdapter(getActivity(), R.layout.row_category, list);
        lv.setAdapter(adapter);
        Button complete = (Button) v.findViewById(R.id.complete);
        // GONE takes the button out of the layout, so it leaves no empty space.
        complete.setVisibility(View.GONE);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // This runs when the fragment itself is destroyed, not when only its view goes, so the
        // task starts once per fragment instance.
        new SetGeneralUserPreferencesAsyncTask().execute(false);
    }

}

/*
 * Lists the categories derived from the licence holders and adds every category id to the filter
 * preferences before the user sees them. The complete button calls initFilterCategory, opens
 * BirthdayActivity and finishes this screen.
 */
package welvetra.whitelabeled.xxx.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.adapters.CategoriesArrayAdapter;
import welvetra.whitelabeled.xxx.beans.Category;

public class FilterCategoriesActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.category_filter);

        ListView categoryList = (ListView) findViewById(R.id.category_list);

        List<Category> categories = MobileCouponApplication.getMetadata().generateCategoriesFromLicenceHolders();

        Preferences preferences = MobileCouponApplication.getPreferences();
        // This loop runs on every onCreate, including when the activity is recreated. An empty
        // category list adds nothing.
        for (int i = 0; i < categories.size(); i++) {
            preferences.addFilterCategory(categories.get(i).getId());
        }

        CategoriesArrayAdapter adapter = new CategoriesArrayAdapter(this,
                R.layout.row_category, categories);

        categoryList.setAdapter(adapter);

        Button completeBtn = (Button) findViewById(R.id.complete);
        completeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MobileCouponApplication.getPreferences().initFilterCategory();
                Intent intent = new Intent(FilterCategoriesActivity.this, BirthdayActivity.class);
                startActivity(intent);
                // Calling finish() keeps this screen off the back stack, so pressing back in
                // BirthdayActivity does not return here.
                finish();
            }
        });

    }
}

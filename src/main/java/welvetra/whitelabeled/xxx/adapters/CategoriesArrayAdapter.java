/*
 * Shows categories as rows with a title, a logo and a checkbox that adds the category's id to, or
 * removes it from, the filter categories kept in the shared Preferences. The rows come from the
 * constructor or setData, which back counting, lookup and binding. The base ArrayAdapter gets no
 * list, so its own storage stays empty. Each bind reads the stored filter to set the checkbox, and
 * each toggle writes back to it, so the checked state lives in the Preferences rather than in the
 * rows.
 */
package welvetra.whitelabeled.xxx.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.Preferences;
import welvetra.whitelabeled.xxx.beans.Category;

public class CategoriesArrayAdapter extends ArrayAdapter<Category>
{
    private int layoutResourceIs;
    private List<Category> categories;
    private Context context;

    /**
     * The base class is given no list, so its own add, remove and filter calls would not touch the
     * categories shown here.
     */
    public CategoriesArrayAdapter(Context context, int layoutResourceId, List<Category> categories)
    {
        super(context, layoutResourceId);
        this.categories = categories;
        this.context = context;
        this.layoutResourceIs = layoutResourceId;
    }

    @Override
    public int getCount()
    {
        return categories.size();
    }

    @Override
    public Category getItem(int position)
    {
        return categories.get(position);
    }

    @Override
    public int getPosition(Category item)
    {
        return categories.indexOf(item);
    }

    /**
     * Keeps the passed list itself rather than a copy, then asks the list view to redraw.
     */
    public void setData(List<Category> categories)
    {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        CouponHolder holder;
        View row = convertView;
        // Read on every bind, so a filter changed elsewhere shows as soon as a row is redrawn.
        final Preferences preferences = MobileCouponModule.getInstance().getPreferences();
        List<String> filterCategories = preferences.getFilterCategories();
        if (row == null)
        {
            // The context must be an Activity; any other Context fails this cast the first time a
            // row is inflated.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutResourceIs, parent, false);
            row.setBackgroundResource(R.drawable.selector_layout_grey_gradient);

            holder = new CouponHolder();
            holder.titleTextView = (TextView) row.findViewById(R.id.category_title);
            holder.logoImageView = (ImageView) row.findViewById(R.id.category_logo);
            holder.checkBox = (CheckBox) row.findViewById(R.id.category_checkbox);
            row.setTag(holder);
        }
        else
        {
            holder = (CouponHolder) row.getTag();
        }

        final Category category = categories.get(position);
        boolean contains = false;
        // True when the category's id is already in the stored filter, so a filter holding that id
        // gives a checked box.
        contains = filterCategories.indexOf(category.getId()) != -1;

        holder.titleTextView.setText(category.getName());
        // The listener is replaced before setChecked so that a recycled row's old listener, bound
        // to another category, is not fired by the new state; the new one only writes back the
        // state read above.
        holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (isChecked)
                {
                    preferences.addFilterCategory(category.getId());
                }
                else
                {
                    preferences.removeFilterCategory(category.getId());
                }
            }
        });
        holder.checkBox.setChecked(contains);
        MobileCouponModule.getInstance().getImageLoader().displayImage(category.getImageUrl(), holder.logoImageView);
        return row;
    }

    /**
     * Cached in the row's tag so a recycled row skips the findViewById lookups.
     */
    static class CouponHolder
    {
        TextView titleTextView;
        ImageView logoImageView;
        CheckBox checkBox;
    }

}

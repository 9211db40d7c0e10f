/*
 * Lists locations with their name and the name of one category, found through the licence holder
 * that owns the location. A single click listener serves every row: each row's view id is set to
 * its position, and the listener hands that id to an optional OnItemClickListener. Binding needs
 * metadata in MobileCouponModule, since the licence holder lookup runs on it without a null check.
 */
package welvetra.whitelabeled.xxx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponApplication;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Category;
import welvetra.whitelabeled.xxx.beans.LicenceHolder;
import welvetra.whitelabeled.xxx.beans.Location;

public class LocationsArrayAdapter extends ArrayAdapter<Location>
{

    private List<Location> locations;
    private OnItemClickListener onItemClickListener;

    /**
     * Shared by all rows. It reads the position from the clicked view's id, so it relies on
     * getView having set that id.
     */
    private View.OnClickListener onClickListener = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            int position = view.getId();
            if (onItemClickListener != null)
            {
                onItemClickListener.onItemClick(position);
            }
        }
    };

    public LocationsArrayAdapter(Context context, int textViewResourceId, List<Location> locations)
    {
        super(context, textViewResourceId);
        this.locations = locations;
    }

    @Override
    public int getCount()
    {
        return locations.size();
    }

    @Override
    public Location getItem(int position)
    {
        // Returns null when no list is set.
        return locations == null ? null : locations.get(position);
    }

    @Override
    public View getView(int position, final View view, final ViewGroup parent)
    {
        ViewHolder viewHolder;
        View row;
        Location location = locations.get(position);
        // Null when no holder has the location's id, and then no category name is written.
        LicenceHolder licenceHolder = MobileCouponModule.getInstance().getMetadata().getLicenceHolderById(location.getLicenceHolderId());
        if (view == null)
        {

            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.row_vendor, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.name = (TextView) row.findViewById(R.id.vendorName);
            viewHolder.category = (TextView) row.findViewById(R.id.vendorCategory);
            row.setTag(viewHolder);
        }
        else
        {
            row = view;
            viewHolder = (ViewHolder) row.getTag();
        }
        viewHolder.name.setText(location.getName());
        // Cleared first so a recycled row does not keep the previous location's category.
        viewHolder.category.setText("");
        // Categories are rebuilt from MobileCouponApplication's metadata on every bind. The first
        // one whose id equals the holder's getCategoryIds value wins.
        List<Category> listCategories = MobileCouponApplication.getMetadata().generateCategoriesFromLicenceHolders();
        Iterator itCategories = listCategories.iterator();
        while (itCategories.hasNext())
        {
            Category category = (Category) itCategories.next();
            if (licenceHolder != null)
            {
                if (category.getId().equals(licenceHolder.getCategoryIds()))
                {
                    viewHolder.category.setText(category.getName());
                    break;
                }
            }
        }

        // Replaces the row's id with its position, so the third row gets id 2, which the shared
        // listener reads back.
        row.setId(position);
        row.setOnClickListener(onClickListener);

        return row;
    }

    static class ViewHolder
    {

        TextView category;
        TextView name;

        ViewHolder()
        {
        }
    }

    /**
     * Returns the adapter so the call can be chained after construction.
     */
    public LocationsArrayAdapter setOnItemClickListener(OnItemClickListener onItemClickListener)
    {
        this.onItemClickListener = onItemClickListener;
        return this;
    }

    public interface OnItemClickListener
    {
        void onItemClick(int i);
    }

    /**
     * Swaps the list without notifying the view; the new items appear on the next redraw.
     */
    public void setItems(List<Location> items)
    {
        locations = items;
    }
}

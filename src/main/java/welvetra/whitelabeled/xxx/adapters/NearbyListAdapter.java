/*
 * Shows nearby coupons in an expandable list grouped by the Integer keys of a SortedMap. Each key
 * is shown as an upper bound in km, with its list of CouponDistance entries as the children.
 * Groups follow the map's ascending key order, and a group position is resolved by walking the key
 * set from the start. Child rows mirror the coupon rows of CouponsArrayAdapter. A click opens
 * TabCouponDetailsFragment for that coupon in place of the activity's current fragment, so
 * setActivity must be called before any row is clicked. Binding can also relink and refresh the
 * coupon data held in MobileCouponModule.
 */
package welvetra.whitelabeled.xxx.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.SortedMap;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.activities.MainActivity;
import welvetra.whitelabeled.xxx.beans.Coupon;
import welvetra.whitelabeled.xxx.beans.CouponDistance;
import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.fragments.TabCouponDetailsFragment;

public class NearbyListAdapter extends BaseExpandableListAdapter
{
    private LayoutInflater inflater;
    /**
     * The keys are the group labels in km, and their ascending order defines the group positions.
     */
    private SortedMap<Integer, List<CouponDistance>> couponDistances;
    private MainActivity activity;
    private Context context;

    public NearbyListAdapter(Context context, SortedMap<Integer, List<CouponDistance>> couponDistances)
    {
        super();
        this.couponDistances = couponDistances;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * Needed by the child click handler, which uses the activity's fragment manager and its
     * fragment bookkeeping.
     */
    public void setActivity(MainActivity activity)
    {
        this.activity = activity;
    }

    /**
     * The new map's key order redefines every group position.
     */
    public void setData(SortedMap<Integer, List<CouponDistance>> couponDistances)
    {
        this.couponDistances = couponDistances;
        notifyDataSetChanged();
    }

    /**
     * Walks the keys to the one at groupPosition. With keys 1, 5 and 10 and group 2, it skips two
     * keys and reads the list under 10. A group past the last key returns null, and a child past
     * the end of its list makes List.get throw.
     */
    public Object getChild(int groupPosition, int childPosition)
    {
        Object object = null;
        int index = 0;

        Set<Integer> keysSet = couponDistances.keySet();
        for (Iterator<Integer> it = keysSet.iterator(); it.hasNext();)
        {
            if (index == groupPosition)
            {
                Integer key = it.next();
                object = couponDistances.get(key).get(childPosition);
                break;
            }
            it.next();
            index++;
        }
        return object;
    }

    /**
     * Child ids are unique only within one group, since each group counts from 0.
     */
    public long getChildId(int groupPosition, int childPosition)
    {
        return childPosition;
    }

    /**
     * Uses the same walk as getChild; a group past the last key gives 0.
     */
    public int getChildrenCount(int groupPosition)
    {
        int count = 0;
        int index = 0;

        Set<Integer> keysSet = couponDistances.keySet();
        for (Iterator<Integer> it = keysSet.iterator(); it.hasNext();)
        {
            if (index == groupPosition)
            {
                Integer key = it.next();
                count = couponDistances.get(key).size();
                break;
            }
            it.next();
            index++;
        }
        return count;
    }

    /**
     * The click itself goes through the listener that each child row sets in getChildView.
     */
    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        return true;
    }

    /**
     * Returns the key at groupPosition by the same walk, or null when the position is past the
     * last key.
     */
    public Object getGroup(int groupPosition)
    {
        Integer keyToReturn = null;
        int index = 0;

        Set<Integer> keysSet = couponDistances.keySet();
        for (Iterator<Integer> it = keysSet.iterator(); it.hasNext();)
        {
            if (index == groupPosition)
            {
                keyToReturn = it.next();
                break;
            }
            it.next();
            index++;
        }
        return keyToReturn;
    }

    public int getGroupCount()
    {
        return couponDistances.size();
    }

    /**
     * Positions are used as ids, so they change whenever setData changes the keys; hasStableIds
     * reports false.
     */
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        CouponHolder holder;
        View view;

        if (convertView == null)
        {
            view = inflater.inflate(R.layout.row_coupon, parent, false);
            holder = new CouponHolder();
            holder.titleTextView = (TextView) view.findViewById(R.id.row_coupon_titleTextView);
            holder.subtitleTextView = (TextView) view.findViewById(R.id.row_coupon_descriptionTextView);
            holder.optionTextView = (TextView) view.findViewById(R.id.row_coupon_optionTextView);
            holder.logoImageView = (ImageView) view.findViewById(R.id.row_coupon_logoImageView);
            holder.statusImageView = (ImageView) view.findViewById(R.id.row_coupon_statusImageView);
            holder.validTextView = (TextView) view.findViewById(R.id.row_coupon_validTextView);
            holder.valueTextView = (TextView) view.findViewById(R.id.row_coupon_valueTextView);
            view.setTag(holder);
        }
        else
        {
            view = convertView;
            holder = (CouponHolder) view.getTag();
        }

        // The cast relies on every map value being a list of CouponDistance entries.
        CouponDistance couponDistance = (CouponDistance) getChild(groupPosition, childPosition);
        final Coupon coupon = couponDistance.getCoupon();
        // A missing licence holder triggers a relink and a refresh from inside the bind, when there
        // is metadata to link against.
        if (coupon.getLicenceHolder() == null && MobileCouponModule.getInstance().getMetadata() != null)
        {
            MobileCouponModule.getInstance().getCoupons().updateCouponsLicenceHolder(MobileCouponModule.getInstance().getMetadata());
            MobileCouponModule.getInstance().updateData();
        }
        // Here the title is the licence holder's name, empty without one, and the subtitle is the
        // coupon title. This differs from CouponsArrayAdapter.
        holder.titleTextView.setText(coupon.getLicenceHolder() == null ? "" : coupon.getLicenceHolder().getName());
        MobileCouponModule.getInstance().getImageLoader().displayImage(coupon.getImageUrl(), holder.logoImageView);

        holder.subtitleTextView.setText(coupon.getTitle());
        if (couponDistance.getCoupon().isCpnTypeAbsolute())
        {
            holder.optionTextView.setVisibility(View.VISIBLE);
            holder.optionTextView.setText(couponDistance.getCoupon().getCpnCurrency());
        }
        else
        {
            holder.optionTextView.setVisibility(View.INVISIBLE);
        }

        holder.valueTextView.setText(coupon.getCpnValue());
        String labelValidText = context.getResources().getString(R.string.coupons_tab_valid, coupon.getCpnValidTo(context));
        holder.validTextView.setText(labelValidText);
        // Unseen coupons show the status icon. Seen ones are set to the transparent color 0, so a
        // recycled row loses the icon.
        if (!coupon.isViewed())
        {
            holder.statusImageView.setBackgroundResource(R.drawable.coupons_icon_status);
        }
        else
        {
            holder.statusImageView.setBackgroundColor(0);
        }

        // A new listener on every bind captures this row's coupon and replaces the one left from a
        // recycled row.
        view.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                // The position is looked up in the module's nearby coupon list, not in this
                // adapter's groups. indexOf gives -1 when the coupon is not there.
                int couponNumber = MobileCouponModule.getInstance().getCoupons().getNearbyCoupons().indexOf(coupon);
                TabCouponDetailsFragment couponDetailsFragment = new TabCouponDetailsFragment();
                Bundle args = new Bundle();
                args.putInt(Coupons.KEY_COUPON_POSITION, couponNumber);
                // FILTER_BY_NEARBY is passed with the coupon position. The same value is used
                // as the key when the coupon number is saved.
                args.putInt(Coupons.KEY_FILTER_TYPE, Coupons.FILTER_BY_NEARBY);
                couponDetailsFragment.setArguments(args);
                // Stores the same number in the preferences under FILTER_BY_NEARBY.
                MobileCouponModule.getInstance().getPreferences().saveCouponNumberToShow(Coupons.FILTER_BY_NEARBY, couponNumber);

                // Swaps the fragment in the activity's current container; the activity comes from
                // setActivity.
                FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
                transaction.replace(activity.getCurrentFragmentId(), couponDetailsFragment);
                // This runs before commit; replace has already set the fragment's id to the
                // container id.
                activity.setCurrentFragmentId(couponDetailsFragment.getId());
                transaction.commit();
                // Added to the activity's own stack after the commit is scheduled; commit itself
                // runs asynchronously.
                activity.addFragmentToStack(couponDetailsFragment);
            }
        });
        return view;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        View view;
        if (convertView == null)
        {
            view = inflater.inflate(R.layout.place_row_country, parent, false);
        }
        else
        {
            view = convertView;
        }
        TextView item = (TextView) view.findViewById(R.id.countryItem);
        // The label is "<", the key and the km string, so key 5 gives "< 5 " followed by the km
        // text.
        item.setText(String.format("< %s %s", getGroup(groupPosition).toString(), context.getResources().getString(R.string.km)));
        return view;
    }

    public boolean hasStableIds()
    {
        return false;
    }

    /**
     * Holds the same view slots as CouponsArrayAdapter's holder, minus the checkbox field.
     */
    static class CouponHolder
    {
        TextView titleTextView;
        TextView subtitleTextView;
        TextView optionTextView;
        ImageView logoImageView;
        ImageView statusImageView;
        TextView validTextView;
        TextView valueTextView;
    }
}

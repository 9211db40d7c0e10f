/*
 * Binds coupons to list rows that show the title, description, logo, value with an optional
 * currency, a validity label and an unviewed marker, with the row itself left unclickable and the
 * checkbox hidden. Like the other array adapters here, it keeps its own list, and the base class
 * storage goes unused. While binding, a coupon with no licence holder can cause the whole coupon
 * set in MobileCouponModule to be relinked and refreshed. Two static helpers load a Drawable
 * straight from a URL.
 */
package welvetra.whitelabeled.xxx.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;

public class CouponsArrayAdapter extends ArrayAdapter<Coupon>
{
    private int layoutResourceIs;
    private List<Coupon> coupons;
    private Context context;

    /**
     * The context must be an Activity, because getView casts it to get the inflater.
     * textViewResourceId only reaches the base class, whose own row binding is bypassed because
     * getView is overridden.
     */
    public CouponsArrayAdapter(Context context, int layoutResourceId, int textViewResourceId, List<Coupon> coupons)
    {
        super(context, layoutResourceId, textViewResourceId);
        this.coupons = coupons;
        this.context = context;
        this.layoutResourceIs = layoutResourceId;
    }

    @Override
    public int getCount()
    {
        return coupons.size();
    }

    @Override
    public Coupon getItem(int position)
    {
        return coupons.get(position);
    }

    @Override
    public int getPosition(Coupon item)
    {
        return coupons.indexOf(item);
    }

    /**
     * Stores the given list as it is and asks the list view to redraw.
     */
    public void setData(List<Coupon> coupons)
    {
        this.coupons = coupons;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent)
    {
        CouponHolder holder;
        View row = convertView;
        if (row == null)
        {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();

            row = inflater.inflate(layoutResourceIs, parent, false);
            row.setBackgroundResource(R.drawable.selector_layout_grey_gradient);

            holder = new CouponHolder();
            holder.titleTextView = (TextView) row.findViewById(R.id.row_coupon_titleTextView);
            holder.subtitleTextView = (TextView) row.findViewById(R.id.row_coupon_descriptionTextView);
            holder.optionTextView = (TextView) row.findViewById(R.id.row_coupon_optionTextView);
            holder.logoImageView = (ImageView) row.findViewById(R.id.row_coupon_logoImageView);
            holder.statusImageView = (ImageView) row.findViewById(R.id.row_coupon_statusImageView);
            holder.validTextView = (TextView) row.findViewById(R.id.row_coupon_validTextView);
            holder.valueTextView = (TextView) row.findViewById(R.id.row_coupon_valueTextView);
            holder.checkBox = (CheckBox) row.findViewById(R.id.row_coupon_checkBox);

            row.setTag(holder);
        }
        else
        {
            holder = (CouponHolder) row.getTag();
        }

        Coupon coupon = coupons.get(position);
        // A coupon without a licence holder triggers a relink of all coupons against the metadata,
        // then a data refresh, from inside getView. Without metadata there is nothing to link, so
        // nothing is refreshed. The title and logo are the coupon's own and are always shown.
        if (coupon.getLicenceHolder() == null && MobileCouponModule.getInstance().getMetadata() != null)
        {
            MobileCouponModule.getInstance().getCoupons().updateCouponsLicenceHolder(MobileCouponModule.getInstance().getMetadata());
            MobileCouponModule.getInstance().updateData();
        }
        holder.titleTextView.setText(coupon.getTitle());
        MobileCouponModule.getInstance().getImageLoader().displayImage(coupon.getImageUrl(), holder.logoImageView);

        holder.subtitleTextView.setText(coupon.getDescription());
        // Only absolute coupons show a currency next to the value. For the others the currency
        // view is INVISIBLE, which keeps its space, so the value does not shift.
        if (coupon.isCpnTypeAbsolute())
        {
            holder.optionTextView.setVisibility(View.VISIBLE);
            holder.optionTextView.setText(coupon.getCpnCurrency());
        }
        else
        {
            holder.optionTextView.setVisibility(View.INVISIBLE);
        }

        holder.valueTextView.setText(coupon.getCpnValue());
        // The validity date, formatted by the coupon using the context, fills the placeholder in
        // the coupons_tab_valid string.
        String labelValidText = context.getResources().getString(R.string.coupons_tab_valid, coupon.getCpnValidTo(context));
        holder.validTextView.setText(labelValidText);
        // An unseen coupon shows the status icon. A seen one gets color 0, which is fully
        // transparent and also clears an icon left on a recycled row.
        if (!coupon.isViewed())
        {
            holder.statusImageView.setBackgroundResource(R.drawable.coupons_icon_status);
        }
        else
        {
            holder.statusImageView.setBackgroundColor(0);
        }

        // Reset on every bind, recycled rows included, so no row takes clicks or focus itself and
        // none shows the checkbox.
        row.setClickable(false);
        row.setFocusable(false);
        holder.checkBox.setVisibility(View.GONE);

        return row;
    }

    static class CouponHolder
    {
        TextView titleTextView;
        TextView subtitleTextView;
        TextView optionTextView;
        ImageView logoImageView;
        ImageView statusImageView;
        TextView validTextView;
        TextView valueTextView;
        CheckBox checkBox;
    }

    /**
     * Reads the URL's content and decodes it into a Drawable with the source name "src". On a
     * malformed URL or a read error it returns null instead of throwing.
     */
    static Drawable ImageOperations(Context ctx, String url)
    {
        Drawable d = null;
        try
        {
            InputStream is = (InputStream) fetch(url);

            d = Drawable.createFromStream(is, "src");
            is.close();
        }
        catch (MalformedURLException e)
        {

        }
        catch (IOException e)
        {
        }
        return d;
    }

    /**
     * Returns whatever URL.getContent gives for the address; ImageOperations casts that result to
     * an InputStream.
     */
    static Object fetch(String address) throws MalformedURLException, IOException
    {
        URL url = new URL(address);
        return url.getContent();
    }

}

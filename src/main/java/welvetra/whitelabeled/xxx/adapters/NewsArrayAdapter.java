/*
 * Binds a list of Coupon objects to list rows that show a logo, title, shortened description and
 * start date. The list lives in this adapter's own field, not in ArrayAdapter's storage, so
 * getCount, getItem and getPosition read that field, and setData swaps it and asks the list to
 * redraw. getView reuses rows through a holder kept in each row's tag, cuts the description down
 * to one short line, and hands image loading to the shared MobileCouponModule image loader.
 */
package welvetra.whitelabeled.xxx.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;

/**
 * Adapter used for news list, wrapper for news, connecting (view and news objects)
 */
public class NewsArrayAdapter extends ArrayAdapter<Coupon> {

    /**
     * Caches a row's child views so that a recycled row skips the findViewById lookups; it is
     * stored as the row's tag.
     */
    static class CouponHolder {
        ImageView newsLogo;
        TextView newsTitle;
        TextView newsDescription;
        TextView newsPublishedDate;
    }

    private Context context;
    private int resourceId;
    private List<Coupon> news;

    /**
     * The superclass gets no list, so its own storage stays empty and every shown item comes from
     * the news field.
     */
    public NewsArrayAdapter(Context context, int resource, List<Coupon> news) {
        super(context, resource);
        this.news = news;
        this.context = context;
        this.resourceId = resource;
    }

    @Override
    public int getCount() {
        // A null list reports zero rows instead of failing.
        return news != null ? news.size() : 0;
    }

    @Override
    public Coupon getItem(int position) {
        return news.get(position);
    }

    @Override
    public int getPosition(Coupon item) {
        return news.indexOf(item);
    }

    /**
     * Replaces the shown list by reference and triggers a redraw; passing null empties the view.
     */
    public void setData(List<Coupon> news) {
        this.news = news;
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View row = convertView;
        CouponHolder holder;

        if (row == null) {
            // The context given to the constructor must be an Activity, or this cast fails.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(resourceId, parent, false);
            // The background is set only when a row is first inflated, and recycled rows keep it.
            row.setBackgroundResource(R.drawable.selector_layout_grey_gradient);

            holder = new CouponHolder();
            holder.newsLogo = (ImageView) row.findViewById(R.id.news_logo);
            holder.newsTitle = (TextView) row.findViewById(R.id.news_title);
            holder.newsDescription = (TextView) row.findViewById(R.id.news_description);
            holder.newsPublishedDate = (TextView) row.findViewById(R.id.news_published_date);
            row.setTag(holder);

        } else {
            holder = (CouponHolder) row.getTag();
        }

        // Leading line feeds, carriage returns and tabs are stripped in a loop, one character per
        // pass. A news item without a description shows an empty one.
        Coupon news = this.news.get(position);
        String description = news.getDescription() == null ? "" : news.getDescription();
        while (description.startsWith("\n") || description.startsWith("\r") || description.startsWith("\t")) {
            description = description.substring(1);
        }
        if (description.startsWith("<p>")) {
            description = description.substring(3);
        }
        if (description.endsWith("</p>")) {
            description = description.substring(0, description.length() - 4);
        }
        // Long text is cut at the first space at or after index 50. For a 60-character text with a
        // space at index 53, the first 53 characters plus "..." remain; with no such space, the
        // text stays whole.
        if (description.length() > 50) {
            int index = description.indexOf(" ", 50);
            if (index > -1) {
                description = description.substring(0, index) + "...";
            }
        }
        // Cuts at the first embedded line break or tab. Index 0 means none was found yet; a line
        // feed or tab is taken when none was found or it comes before the one already found.
        int index = 0;
        if (description.indexOf("\r") > 0) {
            index = description.indexOf("\r");
        }
        if (description.indexOf("\n") > 0 && (index == 0 || description.indexOf("\n") < index)) {
            index = description.indexOf("\n");
        }
        if (description.indexOf("\t") > 0 && (index == 0 || description.indexOf("\t") < index)) {
            index = description.indexOf("\t");
        }
        // Example: for "ab\ncd\tx" the line feed at 2 wins over the tab at 5, which leaves "ab". A
        // break at index 0 is never used as a cut point.
        if (index > 0) {
            description = description.substring(0, index);
        }
        Calendar calendar = news.getCpnValidFrom();
        // Shows the coupon's valid-from time as day.month.year hour:minute.
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
        String publishedDate = dateFormat.format(calendar.getTime());

        holder.newsTitle.setText(news.getTitle());
        holder.newsDescription.setText(description);
        holder.newsPublishedDate.setText(publishedDate);

        MobileCouponModule.getInstance().getImageLoader().displayImage(news.getImageUrl(), holder.newsLogo);
        // Rows are made non-clickable and non-focusable so that touches reach the ListView's own
        // item click handling.
        row.setClickable(false);
        row.setFocusable(false);
        return row;
    }
}

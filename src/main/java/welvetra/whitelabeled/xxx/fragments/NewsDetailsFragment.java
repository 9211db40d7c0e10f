/*
 * Renders one news item, found by the campaignId argument, as a small HTML page in a WebView with
 * its title, image, description, start date and a link. Opening the item marks it as viewed. Text
 * fields are HTML-escaped before they go into the markup.
 */
package welvetra.whitelabeled.xxx.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.beans.Coupon;

public class NewsDetailsFragment extends Fragment {

    /**
     * Formats the item's valid-from time as day.month.year and then hours:minutes on a 24-hour
     * clock.
     */
    public static final String DATE_FORMAT = "dd.MM.yyyy HH:mm";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


        View v = inflater.inflate(R.layout.news_details, container, false);

        String campaignId = getArguments().getString("campaignId");
        // The campaignId argument must name an existing news item, because the result is used
        // without a null check.
        Coupon news = MobileCouponModule.getInstance().getNews().findCouponByCampaignId(campaignId);

        if (!news.isViewed()) {
            news.setViewedTrue();
        }

        Calendar cal = news.getCpnValidFrom();
        DateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.getDefault());
        String dateText = dateFormat.format(cal.getTime());

        String link = news.getLinkUrl();
        if (link.indexOf("http://", 0) == -1 && link.indexOf("https://", 0) == -1) {
            link = "http://" + link;
        }

        WebView content = (WebView) v.findViewById(R.id.news_details_view);
        WebSettings webSettings = content.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        String html = "<html><body style=\"font-family:sans-serif;\">" +
                "<h2 style=\"margin-bottom:10px;font-size:14px;\">" + encode(news.getTitle()) + "</h2>" +
                "<div style=\"overflow:auto;\">" +
                "<IMG SRC=\"" + encode(news.getImageUrl()) + "\" style=\"width:100px;height:100px;float:left;margin-right:10px;margin-bottom:10px;\">" +
                "<p style=\"margin-top:0px;\">" + encode(news.getDescription()) + "</p>" +
                "</div>" +
                "<div style=\"overflow:auto;\">" +
                "<div style=\"float:left;font-size:12px;padding-top:3px;\">" + dateText + "</div>" +
                "<div style=\"float:right;\"><a style=\"color:black;font-weight: bold;\" href=\"" + encode(link) + "\">More information ></a></div>" +
                "</div>" +
                "</body></html>";
        // The charset in the MIME type makes the WebView decode the page as UTF-8, which matches
        // the default encoding set above.
        content.loadData(html, "text/html; charset=UTF-8", null);


        return v;
    }

    private static String encode(String text) {
        // String.valueOf turns a null field into the text "null" instead of throwing. htmlEncode
        // then escapes characters such as < and & so they show as plain text.
        return TextUtils.htmlEncode(String.valueOf(text));
    }


}

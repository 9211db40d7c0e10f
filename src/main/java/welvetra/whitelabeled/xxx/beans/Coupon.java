/*
 * Simple XML bean for a coupon element whose attributes are all optional and kept as raw strings.
 * Getters convert on read: dates are parsed into new Calendar objects, comma-separated id strings
 * become trimmed lists, and the value becomes display text that depends on the coupon type.
 * setViewedTrue marks the coupon as seen and reports it to the server, choosing the coupon or the
 * campaign request by whether a coupon id is present. The licence holder and the checked flag are
 * not read from XML; other code sets them.
 */
package welvetra.whitelabeled.xxx.beans;

import android.content.Context;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

import welvetra.whitelabeled.xxx.services.RegisterCampaignActionsAsyncTask;
import welvetra.whitelabeled.xxx.services.RegisterCouponActionsAsyncTask;
import welvetra.whitelabeled.xxx.services.data.RegisterCouponActionsParams;
import welvetra.whitelabeled.xxx.utils.StringUtils;

@Element(name = "coupon")
public class Coupon {
    @Attribute(required = false)
    private String couponId;

    @Attribute(required = false)
    private String campaignId;

    @Attribute(required = false)
    private String title;

    @Attribute(required = false)
    private String description;

    @Attribute(required = false)
    private String cpnValidFrom;

    @Attribute(required = false)
    private String cpnValidTo;

    @Attribute(required = false)
    private String licenceHolderIds;

    @Attribute(required = false)
    private String categoryIds;

    @Attribute(required = false)
    private boolean generateCouponOnRequest;

    @Attribute(required = false)
    private String subCategoryIds;

    @Attribute(required = false)
    private String locationsIds;

    @Attribute(required = false)
    private String imageUrl;

    @Attribute(required = false)
    private String linkUrl;

    @Attribute(required = false)
    private String cpnCurrency;

    @Attribute(required = false)
    private String cpnValue;

    @Attribute(required = false)
    private String cpnType;

    @Attribute(required = false)
    private String cpnCode;

    @Attribute(required = false)
    private String viewed;

    @Attribute(required = false)
    private boolean isSoldOut;

    private LicenceHolder licenceHolder;
    public static final String COUPON_TYPE = "couponType";
    public static final String SEPERATOR = ",";
    private static final String CPN_TYPE_ABSOLUTE = "absolute";
    /**
     * Each coupon has its own day.month.year formatter, used by the string date getters.
     */
    private DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault());

    private boolean checked;

    @Attribute(required = false)
    private boolean extendedAccessRequired;

    public String getCampaignId() {
        return campaignId;
    }

    public String getCouponId() {
        return couponId;
    }

    public String getLicenceHolderIds() {
        return licenceHolderIds;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public Calendar getCpnValidFrom() {
        return stringDateToCalendar(cpnValidFrom);
    }

    /**
     * Gives only the start date, as day.month.year, from the same parsing as getCpnValidFrom().
     */
    public String getCpnValidFrom(Context ctx) {
        return dateFormat.format(getCpnValidFrom().getTime());
    }

    public Calendar getCpnValidTo() {
        return stringDateToCalendar(cpnValidTo);
    }

    public String getCpnValidTo(Context ctx) {
        return dateFormat.format(getCpnValidTo().getTime());
    }

    public String getCpnType() {
        return cpnType;
    }

    /**
     * A missing type counts as absolute; any other text, compared ignoring case, selects the
     * percentage display.
     */
    public boolean isCpnTypeAbsolute() {
        return cpnType == null || cpnType.equalsIgnoreCase(CPN_TYPE_ABSOLUTE);
    }

    /**
     * Absolute values are stored in hundredths: "1250" becomes "12.50", and "1500" becomes "15.00"
     * and then "15.-". Other types show the raw text with a percent sign, so "20" becomes "20%". A
     * null or unparsable value gives an empty string.
     */
    public String getCpnValue() {
        String sValue = "";
        if (cpnValue == null) {
            sValue = "";
        } else if (isCpnTypeAbsolute()) {
            if (cpnValue != null) {
                float newValue = 0.0f;
                try {
                    newValue = Float.parseFloat(cpnValue) / 100;
                } catch (Exception e) {
                    return sValue;
                }
                // English symbols fix the decimal separator as a dot whatever the device locale,
                // and the ".00" ending replacement below depends on that.
                DecimalFormat myFormatter = new DecimalFormat("##0.00", DecimalFormatSymbols.getInstance(Locale.ENGLISH));
                // only whole amounts get the ".-" ending
                sValue = myFormatter.format(newValue).replaceFirst(".00$", ".-");
            }
        } else {
            sValue = cpnValue + "%";
        }
        return sValue;
    }

    public String getCpnCurrency() {
        return cpnCurrency == null ? "" : cpnCurrency;
    }

    public String getCpnCode() {
        return cpnCode == null ? "" : cpnCode;
    }

    public boolean isViewed() {
        // Only the text "true", in any case, counts as viewed; null or anything else is false.
        return Boolean.parseBoolean(viewed);
    }

    /**
     * The id goes in the first slot of the request parameters, while deletions in Coupons pass it
     * in the second. With an empty coupon id, the campaign id is reported through the campaign
     * request instead.
     */
    public void setViewedTrue() {
        viewed = Boolean.TRUE.toString();
        ArrayList<String> ids = new ArrayList<String>();
        if (StringUtils.isNotEmpty(couponId)) {
            ids.add(getCouponId());
            new RegisterCouponActionsAsyncTask().execute(new RegisterCouponActionsParams(ids, null));
        } else {
            ids.add(getCampaignId());
            new RegisterCampaignActionsAsyncTask().execute(new RegisterCouponActionsParams(ids, null));
        }
    }

    public List<String> getLocationsIds() {
        return getListFromString(locationsIds);
    }

    /**
     * Splits on commas and trims each part, so "3, 7" gives ["3", "7"]. Null gives an empty list,
     * but an empty string gives a list holding one empty string.
     */
    public List<String> getListFromString(String s) {
        List<String> ids = new ArrayList<String>();
        if (s != null) {
            String[] ss = s.split(SEPERATOR);
            for (int i = 0; i < ss.length; i++) {
                ids.add(ss[i].trim());
            }
        }
        return ids;
    }

    public List<String> getLicenseHolderIdList() {
        return getListFromString(licenceHolderIds);
    }

    public List<String> getCategoryIdList() {
        return getListFromString(categoryIds);
    }

    public String getCategoryIds() {
        return categoryIds;
    }

    public String getSubCategoryIds() {
        return subCategoryIds;
    }

    /**
     * Parses the text in the device's default locale and time zone into a fresh Calendar on every
     * call.
     */
    private static Calendar stringDateToCalendar(String strDate) {
        if ("".equals(strDate)) {
        }

        // A missing or unreadable date counts as the start of 1970, so such coupons sort last.
        Date date = new Date(0);
        // DateFormat.parse may stop before the end of the text, so anything after the seconds,
        // such as a zone, is ignored rather than rejected.
        String pattern = "yyyy-MM-dd'T'HH:mm:ss";
        try {
            SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.getDefault());
            if (strDate != null)
                date = sdf.parse(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        Calendar result = Calendar.getInstance();
        result.setTime(date);

        return result;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public LicenceHolder getLicenceHolder() {
        return licenceHolder;
    }

    public void setLicenceHolder(LicenceHolder licenceHolder) {
        this.licenceHolder = licenceHolder;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public boolean isSoldOut() {
        return isSoldOut;
    }

    public boolean isExtendedAccessRequired() {
        return extendedAccessRequired;
    }

    public boolean isGenerateCouponOnRequest() {
        return generateCouponOnRequest;
    }
}

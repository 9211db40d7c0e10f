/*
 * Holds the string constants shared by the service tasks: endpoint names appended to URL, query
 * fragments concatenated in order, and XML element and attribute names the parsers match. The
 * fragments carry their own ? and & separators, so callers join them without adding any.
 */
package welvetra.whitelabeled.xxx.services;

public class RequestFields {

	public static final String AUTHORIZE = "Authorize";
	/**
	 * Used as the endpoint name for reverse authorization requests.
	 */
	public static final String REVERSE_AUTHORIZATION = "ReverseAuthorization";

	/**
	 * The pull parsers compare these element names case-sensitively against local names, so their
	 * case must match the replies.
	 */
	public static final String RESPONSE_CODE = "ResponseCode";
	public static final String REFERENCE_NUMBER = "ReferenceNumber";
	public static final String VOUCHER_TEXT = "VoucherText";
	public static final String CAMPAIGN_ID = "campaignId";
	public static final String AUTHORIZATION_DETAILS = "AuthorizationDetails";
	public static final String ANY_TYPE = "anyType";
	public static final String AUTHORIZATION_CODE = "AuthorizationCode";

	public static final String QR_QODE = "qrCode";
	public static final String NUMBER = "number";

	/**
	 * Must stay one character, because RegisterCouponActionsAsyncTask trims exactly one trailing
	 * character after joining.
	 */
	public static final String ITEMS_SEPARATOR = ",";

	public static final String HEADER_X_COUPON_TOKEN = "X-Coupon-Token";
	public static final String LANGUAGE = "&language=";

	public static final String APP_TOKEN = "appToken";
	/**
	 * Includes the ? and appId=, so APP_ID is appended directly after it.
	 */
	public static final String REGISTER_APPLICATION_APP_ID = "registerApplication?appId=";
	public static final String VENDOR_DEVICE_ID = "&vendorDeviceId=";
	/**
	 * Base URL every endpoint name is appended to; it must keep its trailing slash. The system
	 * property "loyalty.url" replaces it, e.g. to reach a local stand-in of the service.
	 */
	public static final String URL = System.getProperty("loyalty.url", "https://loyalty.service.example/LoyaltyRSI/");
	public static final String APP_ID = "YOUR_APP_ID";
	public static final String AUTHORIZE_COUPON = "authorizeCoupon";
	public static final String REFERENCE_NUMBER_REQUEST = "referenceNumber";
	public static final String GET_COUPONS = "getCoupons";
	public static final String REGISTER_COUPON_ACTIONS = "registerCouponActions";
	public static final String GET_LOCATIONS = "getLocations";
	public static final String GET_NEWS = "getNews";
	public static final String GET_META_DATA = "getMetaData";
	public static final String GET_USER_PREFERENCES = "getUserPreferences";
	public static final String SET_USER_PREFERENCES = "setUserPreferences";

}

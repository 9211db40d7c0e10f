/*
 * Simple XML bean for a location element with optional address, contact and coordinate attributes.
 * Missing coordinates stay 0.0, and the validity checks treat a zero latitude or longitude as no
 * position. The distance field is not read from XML; other code stores it through setDistance.
 */
package welvetra.whitelabeled.xxx.beans;

import android.text.Html;

import com.google.android.gms.maps.model.LatLng;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "location")
public class Location {

	public static final String WEB_SHOP = "Webshop";

	@Attribute(required = false)
	private String locationId;

	@Attribute(required = false)
	private String licenceHolderId;

	@Attribute(required = false)
	private String name;

	@Attribute(required = false)
	private String address1;

	@Attribute(required = false)
	private String address2;

	@Attribute(required = false)
	private String zip;

	@Attribute(required = false)
	private String city;

	@Attribute(required = false)
	private String phone;

	@Attribute(required = false)
	private String url;

	@Attribute(required = false)
	private String openingHours;

	@Attribute(required = false)
	private double lat;

	@Attribute(required = false)
	private double lon;

	private float distance;

	public String getLocationId() {
		return locationId;
	}

	public String getLicenceHolderId() {
		return licenceHolderId;
	}

	public String getName() {
		// The name may hold HTML; it is rendered to plain text. A location without one gets "".
		return Html.fromHtml(name == null ? "" : name).toString();
	}

	public String getAddress1() {
		return address1;
	}

	public String getAddress2() {
		return address2;
	}

	public String getZip() {
		return zip;
	}

	public String getCity() {
		return city;
	}

	public String getPhone() {
		return phone;
	}

	public String getUrl() {
		return url;
	}

	public String getOpeningHours() {
		return openingHours;
	}

	/**
	 * Builds a new LatLng on each call from the stored coordinates.
	 */
	public LatLng getLatLng() {
		return new LatLng(lat, lon);
	}

	/**
	 * Both coordinates must be non-zero, so a point lying exactly on the equator or the zero
	 * meridian counts as having no position.
	 */
	public boolean isValidPosition() {
		return (lat != 0 && lon != 0);
	}

	/**
	 * Passes with a non-empty URL alone, or with non-zero coordinates alone.
	 */
	public boolean isValid() {
		return (url != null && !"".equals(url)) || (lat != 0 && lon != 0);
	}

	public float getDistance() {
		return distance;
	}

	public void setDistance(float distance) {
		this.distance = distance;
	}
}

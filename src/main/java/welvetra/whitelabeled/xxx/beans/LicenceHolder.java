/*
 * Simple XML bean for a licenceHolder element with optional attributes, plus a myVendor flag that
 * is not read from XML and is set by other code.
 */
package welvetra.whitelabeled.xxx.beans;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "licenceHolder")
public class LicenceHolder {

	@Attribute(required = false)
	private String id;

	@Attribute(required = false)
	private String name;

	@Attribute(required = false)
	private String logo;

	@Attribute(required = false)
	private String url;

	@Attribute(required = false)
	private String categoryIds;

	@Attribute(required = false)
	private String licenceHolderGroupId;

	private boolean myVendor;

	public String getId() {
		return id;
	}

	/**
	 * Never returns null, so callers such as the coupon search can lowercase the name directly.
	 */
	public String getName() {
		return name == null ? "" : name;
	}

	public String getLogo() {
		return logo;
	}

	public String getUrl() {
		return url;
	}

	public String getCategoryIds() {
		return categoryIds;
	}

	public String getLicenceHolderGroupId() {
		return licenceHolderGroupId;
	}

	public boolean isMyVendor() {
		return myVendor;
	}

	public void setMyVendor(boolean isMyVendor) {
		this.myVendor = isMyVendor;
	}

}

/*
 * Simple XML bean for a licenceHolderGroup element that holds only its optional id and name
 * attributes.
 */
package welvetra.whitelabeled.xxx.beans;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name = "licenceHolderGroup")
public class LicenceHolderGroup {

	@Attribute(required = false)
	private String id;

	@Attribute(required = false)
	private String name;

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

}

package welvetra.whitelabeled.xxx.beans;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Parsed from XML: a <category> entry of the metadata's <categories>; every attribute is optional.
 * The app also builds categories from licence holders through the setters.
 */
@Element(name = "category")
public class Category {

    /**
     * Every attribute may be absent from the XML, so any getter can return null.
     */
    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String name;

    @Attribute(required = false)
    private String imageUrl;

    /**
     * Kept as text; CategoryComparator parses it as a number.
     */
    @Attribute(required = false)
    private String orderNumber;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public String getOrderNumber() {
        // There is no setter, so categories built from licence holders keep a null order number.
        return orderNumber;
    }
}

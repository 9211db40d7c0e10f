package welvetra.whitelabeled.xxx.beans;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

/**
 * Parsed from XML: a <region> entry listed inline in its <country>; every attribute is optional.
 */
@Element(name = "region")
public class Region {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String name;

    /**
     * Not parsed; set by the app from the stored push regions.
     */
    private boolean selected;

    /**
     * Both id and name may be null, since the attributes are optional; the settings screen falls
     * back to the id when the name is missing.
     */
    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }
}

/*
 * Simple XML bean for a country element, with optional id and name attributes and its Region
 * elements listed directly inside it, without a wrapper element.
 */
package welvetra.whitelabeled.xxx.beans;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;

@Element(name = "country")
public class Country {

    @Attribute(required = false)
    private String id;

    @Attribute(required = false)
    private String name;

    @ElementList(inline = true)
    private List<Region> list;

    public List<Region> getList() {
        return list;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

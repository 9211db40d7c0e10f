/*
 * Holds the metadata document: categories, licence holder groups, licence holders and regions.
 * Each is optional and is null when its element is absent. Besides plain getters, it filters
 * holders by name, finds one by id and turns holders into categories. updateData copies the user's
 * stored choices onto the holders and regions.
 */
package welvetra.whitelabeled.xxx.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import welvetra.whitelabeled.xxx.MobileCouponModule;
import welvetra.whitelabeled.xxx.utils.CategoryComparator;

@Root(name = "metadata")
public class Metadata {

    @ElementList(required = false)
    private List<Category> categories;

    @ElementList(required = false)
    private List<LicenceHolderGroup> licenceHolderGroups;

    @ElementList(required = false)
    public List<LicenceHolder> licenceHolders;

    @ElementList(required = false)
    private List<Country> regions;

    public List<Country> getRegions() {
        return regions;
    }

    public List<LicenceHolder> getLicenceHolders() {
        return licenceHolders;
    }

    /**
     * An empty query returns the stored list itself. Otherwise names are lowercased before the
     * contains test while the query is used as given, and matches go into a new list.
     * licenceHolders must be non-null.
     */
    public List<LicenceHolder> getLicenceHolders(String query) {
        List<LicenceHolder> result;

        if ("".equals(query))
            result = licenceHolders;
        else {
            result = new ArrayList<LicenceHolder>();
            for (LicenceHolder vendor : licenceHolders)
                if (vendor.getName().toLowerCase().contains(query))
                    result.add(vendor);
        }

        return result;
    }

    public List<LicenceHolderGroup> getLicenceHolderGroups() {
        return licenceHolderGroups;
    }

    public List<Category> getCategories() {
        // Sorts the stored list in place on every call, so all holders of that list see the new
        // order. Without a categories element the list stays null.
        if (categories != null)
            Collections.sort(categories, new CategoryComparator());
        return categories;
    }

    /**
     * Builds one category per holder, copying its id, name and logo; with no holders the result is
     * an empty list, never null.
     */
    public List<Category> generateCategoriesFromLicenceHolders() throws NullPointerException {
        List<Category> categories = new ArrayList<Category>();

        if (licenceHolders != null) {
            Category category;
            for (LicenceHolder licenceHolder : licenceHolders) {
                category = new Category();
                category.setId(licenceHolder.getId());
                category.setName(licenceHolder.getName());
                category.setImageUrl(licenceHolder.getLogo());
                categories.add(category);
            }
        }
        Collections.sort(categories, new CategoryComparator());
        return categories;
    }

    /**
     * Returns the first holder whose id matches ignoring case, or null; licenceHolders must be
     * non-null.
     */
    public LicenceHolder getLicenceHolderById(String id) {
        for (LicenceHolder holder : licenceHolders)
            if (holder.getId().equalsIgnoreCase(id))
                return holder;
        return null;
    }

    /**
     * Each holder's myVendor flag is set by whether its id is among the stored vendor ids, and
     * each region's selected flag by the preferences' isAtRegion check. With no licence holders
     * loaded, the stored preferences are cleared instead.
     */
    public void updateData() throws NullPointerException {
        if (licenceHolders != null) {

            List<String> myvendorIds = MobileCouponModule.getInstance().getPreferences().getMyVendorsIds();
            for (LicenceHolder vendor : licenceHolders)
                vendor.setMyVendor(myvendorIds.contains(vendor.getId()));
            List<Country> countries = getRegions();

            // Without a regions element the list is null and there is nothing to mark.
            if (countries != null)
                for (Country country : countries)
                    for (Region region : country.getList())
                        region.setSelected(MobileCouponModule.getInstance().getPreferences().isAtRegion(country, region));
        } else
            MobileCouponModule.getInstance().getPreferences().clear();
    }
}

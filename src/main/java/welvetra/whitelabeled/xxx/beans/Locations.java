/*
 * Holds the location list read from a locations XML element and finds locations by id, one at a
 * time or from a comma-separated id string. setDistances must run first for distance order to mean
 * anything: it stores each location's distance in kilometres from a given point, and the
 * comparator then sorts nearest first.
 */
package welvetra.whitelabeled.xxx.beans;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import welvetra.whitelabeled.xxx.MobileCouponModule;

@Root(name="locations")
public class Locations {

	@ElementList(inline=true , required=false)
	private List<Location> list;
	private boolean distancesWasSet = false;
	
	public List<Location> getList() {
		return list;
	}

	/**
	 * Matches ids ignoring case and returns the first hit or null; the list must be non-null
	 * because it is iterated directly.
	 */
	public Location getLocationById(String locationId){
		for (Location location : list)
			if (location.getLocationId().equalsIgnoreCase(locationId))
				return location;
		return null;		
	}

	/**
	 * Sorts the given list in place and returns that same list.
	 */
	public List<Location> getSortedByDistance(List <Location> locations){
		Collections.sort(locations, new LocationByDistanceComparator());
		return locations;
	}
	
	public List<Location> getLocationsByIds(String locationIds){
		List<String> locationIdList = getLocationsIdsList(locationIds);
		return getLocationsByIdsList(locationIdList);
	}

	public void setDistances(double myLat, double myLon){

        for (Location location : list) {
            float[] results = new float[1];

            // distanceBetween writes the distance in metres into results[0], so 2500 m is stored
            // as 2.5.
            android.location.Location.distanceBetween(myLat, myLon,
                    location.getLatLng().latitude, location.getLatLng().longitude, results);

            // metres to kilometres
            location.setDistance(results[0] / 1000);
        }
    	distancesWasSet = true;
	}
	
	public boolean isDistancesWasSet() {
		return distancesWasSet;
	}

	/**
	 * Splits on commas and trims each part, so "a, b ,c" gives [a, b, c]; null gives an empty
	 * list.
	 */
	private List<String> getLocationsIdsList(String string) {
		List<String> result = new ArrayList<String>();
		
		if (string != null) {
			String[] array = string.split(",");
			for (int i = 0; i < array.length; i++)
				result.add(array[i].trim());
		}
		
		return result;
	}
	
	/**
	 * Unknown ids and locations failing isValid are dropped, and a repeated id adds its location
	 * again; the result comes back nearest first.
	 */
	public List<Location> getLocationsByIdsList(List<String> locationIdList) {
		MobileCouponModule.getInstance().getMetadata();
		List<Location> result = new ArrayList<Location>();
		for (String id : locationIdList) {
			Location location = getLocationById(id);
			if (location != null && location.isValid())
					result.add(location);
		}
		Collections.sort(result, new LocationByDistanceComparator());
		return result;
    }

    private class LocationByDistanceComparator implements Comparator<Location> {		
    	public int compare(Location lhs, Location rhs){
    		return lhs.getDistance() == rhs.getDistance() ? 0 : lhs.getDistance() < rhs.getDistance() ? -1 : 1;
	    }
    }
}

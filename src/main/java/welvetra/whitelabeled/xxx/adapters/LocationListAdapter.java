/*
 * Shows locations in a list and one chosen location in a separate header layout.
 * setLocationInfoLayout takes the header's views, and setCurrentLocation then moves a location out
 * of the list and into that header, so the header layout must be set first. Rows show the name,
 * the address and a bare distance number. The header shows name, street, and zip with city on
 * separate lines, plus a distance with the km unit. The base ArrayAdapter gets no list, and
 * counting and lookups use the list field.
 */
package welvetra.whitelabeled.xxx.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.List;

import welvetra.couponing.whitelabel.ochsner.R;
import welvetra.whitelabeled.xxx.beans.Location;
import welvetra.whitelabeled.xxx.utils.StringUtils;

public class LocationListAdapter extends ArrayAdapter<Location>
{
    private List<Location> locations;

    /**
     * Views inside the header layout. They stay null until setLocationInfoLayout runs, and
     * fillLocationHeader writes to title and distance.
     */
    private TextView title;
    private TextView openHours;
    private TextView distance;

    private Location currentItem;

    public LocationListAdapter(Context context, int textViewResourceId, List<Location> locations)
    {
        super(context, textViewResourceId);
        this.locations = locations;
    }

    public void setLocationInfoLayout(RelativeLayout relativeLayout)
    {
        title = (TextView) relativeLayout.findViewById(R.id.locationTitle);
        openHours = (TextView) relativeLayout.findViewById(R.id.locationOpenHours);
        distance = (TextView) relativeLayout.findViewById(R.id.locationDistance);
    }

    @Override
    public int getCount()
    {
        return locations.size();
    }

    @Override
    public Location getItem(int position)
    {
        return locations.get(position);
    }

    @Override
    public int getPosition(Location item)
    {
        return locations.indexOf(item);
    }

    public void setData(List<Location> locations)
    {
        this.locations = locations;
        notifyDataSetChanged();
    }

    /**
     * Adds to the same list that getView reads from.
     */
    public void addItem(Location item)
    {
        locations.add(item);
    }

    /**
     * Removal uses equals, so the chosen location no longer appears as a row. It is kept for
     * getCurrentLocation and written into the header.
     */
    public void setCurrentLocation(Location location)
    {
        locations.remove(location);
        currentItem = location;
        fillLocationHeader(location);
    }

    public Location getCurrentLocation()
    {
        return currentItem;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent)
    {
        Location locationRow = locations.get(position);

        if (row == null)
        {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            row = inflater.inflate(R.layout.location_row, null);
        }

        TextView name = (TextView) row.findViewById(R.id.locationName);
        TextView address = (TextView) row.findViewById(R.id.locationAddress);
        // This local shadows the header's distance field; inside getView it is the row's own
        // distance view.
        TextView distance = (TextView) row.findViewById(R.id.distanceTextView);

        name.setText(locationRow.getName());
        String addressString;
        // With a city, the line reads "A, C" for street A and city C; without one, it is only the
        // street.
        if (StringUtils.isNotEmpty(locationRow.getCity()))
        {
            addressString = String.format("%s, %s", locationRow.getAddress1(), locationRow.getCity());
        }
        else
        {
            addressString = locationRow.getAddress1();
        }
        address.setText(addressString);
        // A distance of exactly 0 and the "Webshop" entry show no distance; the view is cleared,
        // so a recycled row keeps no old value.
        if (locationRow.getDistance() != 0 && !"Webshop".equals(locationRow.getAddress1()))
        {
            // "#.##" keeps at most two decimals and drops trailing zeros, so 3.456 becomes 3.46
            // and 2.0 becomes 2.
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            distance.setText(decimalFormat.format(locationRow.getDistance()));
        }
        else
        {
            distance.setText("");
        }
        return row;
    }

    private void fillLocationHeader(Location location)
    {
        String address = String.format("%s\n%s", location.getName(), location.getAddress1());
        // The zip-and-city line is added only when both are non-null. A null name or street still
        // formats as the text "null".
        if (location.getZip() != null && location.getCity() != null)
        {
            address += "\n" + String.format("%s %s", location.getZip(), location.getCity());
        }
        title.setText(address);

        // Unlike the rows, the header appends the km string and has no "Webshop" case. A distance
        // of exactly 0 clears the view.
        if (location.getDistance() != 0)
        {
            DecimalFormat decimalFormat = new DecimalFormat("#.##");
            distance.setText(decimalFormat.format(location.getDistance()) + getContext().getResources().getString(R.string.km));
        }
        else
        {
            distance.setText("");
        }
    }

}

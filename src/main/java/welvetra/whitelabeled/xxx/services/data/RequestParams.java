package welvetra.whitelabeled.xxx.services.data;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Name-value pairs of a service request; they are read back in the order they were added.
 */
public class RequestParams {

    private Map<String, String> data = new LinkedHashMap<String, String>();

    /**
     * Adding a name again replaces its value but keeps its first position.
     */
    public void addData(String name, String value) {
        data.put(name, value);
    }

    /**
     * Returns the live map, not a copy: changes to it change these params.
     */
    public Map<String, String> getData() {
        return data;
    }
}

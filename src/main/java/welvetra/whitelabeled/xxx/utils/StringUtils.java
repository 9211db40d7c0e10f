package welvetra.whitelabeled.xxx.utils;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Class witch contain usefull static methods
 */
public class StringUtils
{
    /**
     * This is usefull method, that converts list of string (lis) to one
     * string object with delimiter (delimiter).
     * 
     * @param list - list of the string, that should be converted to the one
     *            string object
     * @param delimiter - is the string, that should be placed between list item
     * @return the string object, contains items from the list, delimited by
     *         delimiter.
     */
    public static String listToString(List<String> list, String delimiter)
    {
        String res = "";

        // A null list throws here.
        for (String l : list)
        {
            res += l + delimiter;
        }
        if (list.size() == 0)
        {
            res = "";
        }
        else
        {
            // Cuts off the trailing delimiter, so ["a","b"] with ", " gives "a, b".
            res = res.substring(0, res.length() - delimiter.length());
        }
        return res;
    }

    /**
     * This is usefull method, that return true if string object is not null and
     * contain not empty string.
     * 
     * @param str - string object to check.
     * @return true if string object is not null and contain not empty string.
     */
    public static boolean isNotEmpty(String str)
    {
        // Whitespace-only strings count as not empty.
        return str != null && !"".equals(str);
    }

    /**
     * Method for converting date to string in SHORT format using default
     * locale.
     * 
     * @param date - date to convert.
     * @return the result string object.
     */
    public static String birthdayToString(Date date)
    {
        // The format depends on the device locale, so the same date gives different text on
        // different devices.
        DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT,
                Locale.getDefault());
        return df.format(date);
    }
}

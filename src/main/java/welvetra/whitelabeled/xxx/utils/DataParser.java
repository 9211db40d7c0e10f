/*
 * Turns XML strings into the app's coupon, news, metadata, location and user-preference beans
 * using the Simple XML framework. Each method builds its own Persister and reads one root type. If
 * the XML cannot be read, the method prints the stack trace and returns null, so callers must
 * expect null.
 */
package welvetra.whitelabeled.xxx.utils;

import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import welvetra.whitelabeled.xxx.beans.Coupons;
import welvetra.whitelabeled.xxx.beans.Locations;
import welvetra.whitelabeled.xxx.beans.Metadata;
import welvetra.whitelabeled.xxx.beans.News;
import welvetra.whitelabeled.xxx.beans.UserPreferences;

/**
 * Class to parse .xml to java objects
 */
public class DataParser
{

	public static Coupons parseCoupons(String xmlCoupons)
	{
		Coupons res = null;
		Serializer st = new Persister();
		try
		{
			// Passing false reads in non-strict mode, so XML elements and attributes with no
			// matching bean field are ignored instead of failing the parse.
			res = st.read(Coupons.class, xmlCoupons, false);
		}
		catch (Exception e)
		{
			// The exception is not rethrown; res stays null and is returned.
			e.printStackTrace();
		}
		return res;
	}

	public static News parseNews(String xml)
	{
		News res = null;
		Serializer st = new Persister();
		try
		{
			res = st.read(News.class, xml, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}


	public static Metadata parseMetadata(String xml)
	{
		Metadata res = null;
		Serializer st = new Persister();
		try
		{
			res = st.read(Metadata.class, xml, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public static Locations parseLocation(String xml)
	{
		Locations res = null;
		Serializer st = new Persister();
		try
		{
			res = st.read(Locations.class, xml, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	public static UserPreferences parseUserPreferences(String xml)
	{
		UserPreferences res = null;
		Serializer st = new Persister();
		try
		{
			res = st.read(UserPreferences.class, xml, false);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

}

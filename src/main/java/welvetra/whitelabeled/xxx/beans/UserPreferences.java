/*
 * Maps the attributes of a userpreferences XML element to read-only getters. Each attribute is
 * optional and is null when absent, and the push values stay raw strings.
 */
package welvetra.whitelabeled.xxx.beans;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

@Element(name="userpreferences")
public class UserPreferences {
	@Attribute(required=false)
	private String msisdn;
	
	@Attribute(required=false)
	private String sex;
	
	@Attribute(required=false)
	private String birthdate;

	@Attribute(required=false)
	private String pushLicenceHolderIds;

	@Attribute(required=false)
	private String pushRegions;

	@Attribute(required=false)
	private String pushCategoryIds;
	
	public String getMsisdn() {
		return msisdn;
	}
	
	public String getSex() {
		return sex;
	}

	/**
	 * Parses birthdate with the pattern yyyy-MM-dd into a Calendar set to midnight of that day in
	 * the default time zone. Null, empty or unparseable text returns null, and a parse failure
	 * only prints its stack trace.
	 */
	public Calendar getBirthdate() {
		
		Calendar calendar = null;
		
		if (birthdate != null && !"".equals(birthdate)){
			String pattern = "yyyy-MM-dd";
			Date date = null;

			try {
				date = new SimpleDateFormat(pattern).parse(birthdate);
			} catch (ParseException e) {
				e.printStackTrace();
			}

			if (date != null) {
				calendar = Calendar.getInstance();
				calendar.setTime(date);
			}
		}
		return	calendar;
	}

	public String getPushLicenceHolderIds() {
		return pushLicenceHolderIds;
	}

	public String getPushRegions() {
		return pushRegions;
	}
	
	public String getPushCategoryIds() {
		return pushCategoryIds;
	}
}

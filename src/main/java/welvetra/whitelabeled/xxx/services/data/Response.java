/*
 * Maps the status attribute of a response element; when the attribute is missing, getStatus
 * returns null.
 */
package welvetra.whitelabeled.xxx.services.data;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Binding for xml response
 * <response status="ok"> </response>
 * 
 */
@Root(name = "response")
public class Response {

	public static final String OK = "ok";

	@Attribute(required = false)
	private String status;

	public String getStatus() {
		return status;
	}
	
	
}

/*
 * Holds the code and details returned for a reverse authorization. isError is true for any code
 * other than exactly "OK", including null and other letter case.
 */
package welvetra.whitelabeled.xxx.services.data;

public class ReverseAuthorizationResponse {

	private static final String AUTHORIZATION_CODE_OK = "OK";

	private String authorizationCode;
	private String authorizationDetais;

	public ReverseAuthorizationResponse(String code, String detais) {
		this.authorizationCode = code;
		this.authorizationDetais = detais;
	}

	public String getAuthorizationCode() {
		return authorizationCode;
	}

	public String getAuthorizationDetais() {
		return authorizationDetais;
	}

	public boolean isError() {
		return !AUTHORIZATION_CODE_OK.equals(authorizationCode);
	}
}

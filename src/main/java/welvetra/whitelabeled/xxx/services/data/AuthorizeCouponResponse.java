package welvetra.whitelabeled.xxx.services.data;

import android.annotation.SuppressLint;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * Response code to an activate promo request. After parsing a terminal reader
 * must also parse and handle the returned response code.
 * 
 */
public class AuthorizeCouponResponse {

	private String referenceNumber;
	private String voucherText;
	private String campaignId;

	private ResponseCode code;

	/**
	 * An empty code maps to UNKNOWN. A non-numeric strCode throws NumberFormatException. A number
	 * not in ResponseCode leaves code null, which makes getMessage throw.
	 */
	public AuthorizeCouponResponse(String strCode, String referenceNumber, String voucherText, String campaignId) {
		this.referenceNumber = referenceNumber;
		this.voucherText = voucherText;
		this.campaignId = campaignId;
		code = TextUtils.isEmpty(strCode)? ResponseCode.UNKNOWN : ResponseCode.fromCode(Integer.parseInt(strCode));
	}

	public boolean isError() {
		// Every code other than OK, UNKNOWN included, counts as an error.
		return code != ResponseCode.OK;
	}

	public String getMessage() {
		return code.getMessage();
	}

	public String getReferenceNumber() {
		return referenceNumber;
	}

	public String getVoucherText() {
		return voucherText;
	}

	public String getCampaignId() {
		return campaignId;
	}

	@Override
	public String toString() {
		return "AuthorizeCouponResponse{"
				+ "referenceNumber='" + referenceNumber + '\''
				+ ", voucherText='" + voucherText + '\''
				+ ", code=" + code
				+ '}';
	}

	/**
	 * Numeric codes from the authorize reply. Each code must stay unique, or fromCode returns only
	 * the last enum constant with that value.
	 */
	public static enum ResponseCode {
		NOT_VERIFIED(0, "NotVerified"),
		OK(1, "OK"),//only this is mandatory to response with a "1" !!!
		UNKNOWN_OR_EXPIRED(2, "UnknownOrExpired"),
		NOT_YET_VALID(3, "NotYetValid"),
		ALREADY_USED(4, "AlreadyUsed"),
		NOT_VALID_AT_THIS_LOCATION(5, "NotValidAtThisLocation"),
		UNKNOWN(6, "Unknown"),
		EXPIRED(7, "Expired"),
		TERMINAL_CODE_PARAMETER_ERROR(100, "TerminalCode_ParameterError"),
		TERMINAL_CODE_NOT_YET_VALID(101, "TerminalCode_NotYetValid"),
		TERMINAL_CODE_EXPIRED(102, "TerminalCode_Expired"),
		TERMINAL_CODE_NOT_ACTIVE(103, "TerminalCode_NotActive"),
		TERMINAL_CODE_WRONG_TYPE(104, "TerminalCode_WrongType"),
		TERMINAL_CODE_UNKNOWN(105, "TerminalCode_Unknown"),
		TERMINAL_CODE_INVALID(106, "TerminalCode_Invalid");


		private static volatile Map<Integer, ResponseCode> codeToEnumMap;

		private int code;
		private String message;

		private ResponseCode(int nCode, String strMessage) {
			code = nCode;
			message = strMessage;
		}

		public int getCode() {
			return code;
		}

		public String getMessage() {
			return message;
		}

		/**
		 * Changes the message of a shared enum constant, which affects every response that uses
		 * it.
		 */
		public void setMessage(String message) {
			this.message = message;
		}

		@SuppressLint("UseSparseArrays")//this suppress is needed for Android lint checks
		public static ResponseCode fromCode(int code) {
			// The map is built lazily on first use without synchronisation and published only once
			// full, so a race between threads only rebuilds it with the same contents.
			if (codeToEnumMap == null) {
				// Initialize map from code to enum constant
				Map<Integer, ResponseCode> map = new HashMap<Integer, AuthorizeCouponResponse.ResponseCode>();
				for (ResponseCode response : values()) {
					map.put(response.getCode(), response);
				}
				codeToEnumMap = map;
			}
			ResponseCode enumForGivenCode = codeToEnumMap.get(code);

			// Returns null for a code that has no constant.
			return enumForGivenCode;
		}

	};

}

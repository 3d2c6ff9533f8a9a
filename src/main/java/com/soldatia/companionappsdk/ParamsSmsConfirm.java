package com.soldatia.companionappsdk;

/**
 * The phone number with the code that the SMS brought.
 */
class ParamsSmsConfirm extends ParamsSmsRequest {

	private String confirmationCode;

	public ParamsSmsConfirm(String accessToken, String phoneNumber, String confirmationCode) {
		super(accessToken, phoneNumber);
		this.confirmationCode = confirmationCode;
	}

	public String getConfirmationCode() {
		return confirmationCode;
	}
}

package com.soldatia.companionappsdk;

/**
 * The phone number that the confirmation code is sent to.
 */
class ParamsSmsRequest extends ParamsTokenBase {

	private String phoneNumber;

	public ParamsSmsRequest(String accessToken, String phoneNumber) {
		super(accessToken);
		this.phoneNumber = phoneNumber;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
}

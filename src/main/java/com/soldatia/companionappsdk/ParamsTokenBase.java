package com.soldatia.companionappsdk;

/**
 * Base of the request parameters: the access token that a request may carry. A null token leaves
 * the key out of the request body.
 */
class ParamsTokenBase {

	private String accessToken;

	public ParamsTokenBase() {
	}

	public ParamsTokenBase(String accessToken) {
		this.accessToken = accessToken;
	}

	public String getAccessToken() {
		return accessToken;
	}
}

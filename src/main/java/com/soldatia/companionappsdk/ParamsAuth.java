/*
 * Parameters for an authentication call: an application id and a social network user id added to
 * the access token held by ParamsTokenBase, with the network type starting as "Facebook" in both
 * constructors.
 */
package com.soldatia.companionappsdk;

class ParamsAuth extends ParamsTokenBase {

	private String applicationId;
	private String socialNetworkType = "Facebook";
	private String socialNetworkUserId;

	public ParamsAuth() {
		super();
	}

	public ParamsAuth(String appId, String accessToken, String socUserId) {
		super(accessToken);
		applicationId = appId;
		socialNetworkUserId = socUserId;
	}

	public String getSocialNetworkUserId() {
		return socialNetworkUserId;
	}

	public void setSocialNetworkUserId(String socialNetworkUserId) {
		this.socialNetworkUserId = socialNetworkUserId;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getSocialNetworkType() {
		return socialNetworkType;
	}

	public void setSocialNetworkType(String socialNetworkType) {
		this.socialNetworkType = socialNetworkType;
	}

}

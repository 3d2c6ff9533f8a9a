/*
 * Holds a user's upload folder, identifier, device list, stream length and release info, which
 * CurrentUserModel.readUserData copies out field by field. The release info sits in a private
 * inner object, read only through updateIsMandatory and getCurrentReleaseVersion.
 */
package uk.co.ee.soldatia.models;

import java.util.List;

public class UserData {

	private String mUploadFolder;
	private String mUserIdentifier;
	private List<DeviceModel> mDevices;
	private int mStreamLength;
	/**
	 * Defaults to not mandatory with version "0.0", so the two release getters return those values
	 * until setCurrentRelease runs.
	 */
	private CurrentRelease mCurrentRelease = new CurrentRelease(false, "0.0");

	public String getUploadFolder() {
		return mUploadFolder;
	}

	public void setUploadFolder(String userUploadFolder) {
		mUploadFolder = userUploadFolder;
	}

	public String getUserIdentifier() {
		return mUserIdentifier;
	}

	public void setUserIdentifier(String userIdentifier) {
		mUserIdentifier = userIdentifier;
	}

	public List<DeviceModel> getDevices() {
		return mDevices;
	}

	public void setDevices(List<DeviceModel> devices) {
		mDevices = devices;
	}

	public int getStreamLength() {
		return mStreamLength;
	}

	public void setStreamLength(int streamLength) {
		mStreamLength = streamLength;
	}

	public boolean updateIsMandatory() {
		return mCurrentRelease.isMandatory;
	}

	public String getCurrentReleaseVersion() {
		return mCurrentRelease.version;
	}

	/**
	 * Non-static inner class, so each instance holds a reference to its enclosing UserData.
	 */
	private class CurrentRelease {
		private boolean isMandatory;
		private String version;

		CurrentRelease(boolean isMandatory, String version) {
			this.isMandatory = isMandatory;
			this.version = version;
		}
	}

	/**
	 * Replaces the whole release object, so both values always change together.
	 */
	public void setCurrentRelease(boolean isMandatory, String version) {
		mCurrentRelease = new CurrentRelease(isMandatory, version);
	}

}

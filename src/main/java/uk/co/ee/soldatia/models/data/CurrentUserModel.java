/*
 * Keeps the current user's tokens, profile, devices, notifications and release info in one
 * process-wide instance, created on the first getInstance call. readUserData overwrites the
 * identifier, upload folder, devices, stream length and release fields from a UserData.
 * asCircleMember presents the profile as a CircleMember. Lists are stored and returned by
 * reference, so a caller that changes a returned list changes this shared state.
 */
package uk.co.ee.soldatia.models.data;

import android.app.Notification;

import java.util.ArrayList;
import java.util.List;

import uk.co.ee.soldatia.models.CircleMember;
import uk.co.ee.soldatia.models.DeviceModel;
import uk.co.ee.soldatia.models.UserData;

public class CurrentUserModel {

	/**
	 * Static, so it lives for the whole process once getInstance has created it.
	 */
	private static CurrentUserModel instance;

	/**
	 * transient, so Java serialization skips this token while the other fields are kept.
	 */
	private transient String mFacebookAccessToken;
	private String mApiAccessToken;
	private String mSocialUserId;
	private String mFirstName;
	private String mLastName;
	private String mPhoneNumber;
	private String mUserUploadFolder;
	private String mUserIdentifier;
	private int mStreamLength;
	private boolean mSmsResendUsed;
	/**
	 * Only readUserData sets this and mCurrentReleaseVersion. Until it runs they stay false and
	 * null.
	 */
	private boolean mIsMandatory;

	private String mCurrentReleaseVersion;

	/**
	 * Starts empty, but replaceDevices or readUserData can swap in any list. addDevice then
	 * appends to that list and throws NullPointerException if it is null.
	 */
	private List<DeviceModel> mDevices = new ArrayList<DeviceModel>();
    /**
     * Holds android.app.Notification objects and is swapped whole by replaceNotifications.
     */
    private List<Notification> mNotifications = new ArrayList<Notification>();

	private CurrentUserModel() {
		mSmsResendUsed = false;
	}

	/**
	 * Creates the instance on the first call and returns that same instance on every later call.
	 */
	public static CurrentUserModel getInstance() {
		if (instance == null) {
			instance = new CurrentUserModel();
		}

		return instance;
	}

	public String getFacebookAccessToken() {
		return mFacebookAccessToken;
	}

	public void setFacebookAccessToken(String facebookAccessToken) {
		mFacebookAccessToken = facebookAccessToken;
	}

	public String getSocialUserId() {
		return mSocialUserId;
	}

	public void setSocialUserId(String socialUserId) {
		mSocialUserId = socialUserId;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getUserUploadFolder() {
		return mUserUploadFolder;
	}

	public void setUserUploadFolder(String userUploadFolder) {
		mUserUploadFolder = userUploadFolder;
	}

	public void setUserIdentifier(String identifier) {
		mUserIdentifier = identifier;
	}

	public String getUserIdentifier() {
		return mUserIdentifier;
	}

	public int getStreamLength() {
		return mStreamLength;
	}

	public void setStreamLength(int streamLength) {
		mStreamLength = streamLength;
	}

	public boolean updateIsMandatory() {
		return mIsMandatory;
	}

	public String getCurrentReleaseVersion() {
		return mCurrentReleaseVersion;
	}

	/**
	 * Builds a new CircleMember on each call. The social user id becomes the contact identifier,
	 * the user identifier becomes the identifier, and the type is always FACEBOOK.
	 */
	public CircleMember asCircleMember() {

		CircleMember circleMember = new CircleMember();

		circleMember.setContactFirstName(mFirstName);
		circleMember.setContactLastName(mLastName);
		circleMember.setContactIdentifier(mSocialUserId);
		circleMember.setContactType(CircleMember.MemberTypes.FACEBOOK);
		circleMember.setIdentifier(mUserIdentifier);

		return circleMember;
	}

	public void replaceDevices(List<DeviceModel> devices) {
		mDevices = devices;
	}

	public List<DeviceModel> getDevices() {
		return mDevices;
	}

	/**
	 * Appends to whichever list is current, which after readUserData is the UserData's own list.
	 */
	public void addDevice(DeviceModel deviceToAdd) {
		mDevices.add(deviceToAdd);
	}

	public void setSmsResendUsed(boolean used) {
		mSmsResendUsed = used;
	}

	public boolean isSmsResendUsed() {
		return mSmsResendUsed;
	}

	/**
	 * Copies six values and leaves the names, phone number, tokens, SMS flag and notifications as
	 * they were. The device list is taken by reference, not copied.
	 */
	public void readUserData(UserData userData) {
		mUserIdentifier = userData.getUserIdentifier();
		mUserUploadFolder = userData.getUploadFolder();
		mDevices = userData.getDevices();
		mStreamLength = userData.getStreamLength();
		mIsMandatory = userData.updateIsMandatory();
		mCurrentReleaseVersion = userData.getCurrentReleaseVersion();
	}

	public List<Notification> getNotifications() {
		return mNotifications;
	}

	public void replaceNotifications(List<Notification> notifications) {
		mNotifications = notifications;
	}

	public String getApiAccessToken() {
		return mApiAccessToken;
	}

	public void setApiAccessToken(String apiAccessToken) {
		mApiAccessToken = apiAccessToken;
	}

}

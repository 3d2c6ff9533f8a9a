/*
 * Holds the fields sent as JSON over the watchers socket. Gson maps each field to the key in its
 * SerializedName, and each action constant to its event string. Values are filled either through
 * the plain setters or through the inner Builder, which writes straight into one outer instance.
 */
package uk.co.ee.soldatia.helpers.watchers_check;

import com.google.gson.annotations.SerializedName;

public class WatchersCheckParams {
    /**
     * Serialized under the key "message". Gson writes the constant's own SerializedName value, so
     * LIKE becomes "eventWatcherLike".
     */
    @SerializedName("message")
    private MyActionType mActionType;

    @SerializedName("applicationId")
    private String mAppId;

    @SerializedName("eventId")
    private String mEventIdentifier;

    @SerializedName("userId")
    private String mUserIdentifier;

    /**
     * Sent as "deviceAccessToken". The Builder sets it through setDeviceToken.
     */
    @SerializedName("deviceAccessToken")
    private String mDeviceLoginToken;

    public MyActionType getActionType() {
        return mActionType;
    }

    public void setActionType(MyActionType actionType) {
        this.mActionType = actionType;
    }

    public String getAppId() {
        return mAppId;
    }

    public void setAppId(String appId) {
        this.mAppId = appId;
    }

    public String getEventIdentifier() {
        return mEventIdentifier;
    }

    public void setEventIdentifier(String eventIdentifier) {
        this.mEventIdentifier = eventIdentifier;
    }

    public String getUserIdentifier() {
        return mUserIdentifier;
    }

    public void setUserIdentifier(String userIdentifier) {
        this.mUserIdentifier = userIdentifier;
    }

    public String getDeviceLoginToken() {
        return mDeviceLoginToken;
    }

    public void setDeviceLoginToken(String deviceLoginToken) {
        this.mDeviceLoginToken = deviceLoginToken;
    }

    /**
     * Each call makes a fresh outer instance, so two builders never share state.
     */
    public static Builder newBuilder() {
        return new WatchersCheckParams().new Builder();
    }

    /**
     * Non-static inner class: each Builder is bound to the outer instance made in newBuilder and
     * changes its fields directly.
     */
    public class Builder {
        private Builder() {

        }

        public Builder setActionType(MyActionType actionType) {
            WatchersCheckParams.this.mActionType = actionType;
            return this;
        }

        public Builder setAppId(String appId) {
            WatchersCheckParams.this.mAppId = appId;
            return this;
        }

        public Builder setUserIdentifier(String userIdentifier) {
            WatchersCheckParams.this.mUserIdentifier = userIdentifier;
            return this;
        }

        public Builder setDeviceToken(String deviceToken) {
            WatchersCheckParams.this.mDeviceLoginToken = deviceToken;
            return this;
        }

        public Builder setEventIdentifier(String eventIdentifier) {
            WatchersCheckParams.this.mEventIdentifier = eventIdentifier;
            return this;
        }

        /**
         * Returns that same outer instance rather than a copy, so setters called on the builder
         * after build still change the built object.
         */
        public WatchersCheckParams build() {
            return WatchersCheckParams.this;
        }

    }

    public enum MyActionType {
        @SerializedName("eventWatch")
        WATCH,
        @SerializedName("eventStartStream")
        STREAM,
        @SerializedName("eventWatcherLike")
        LIKE
    }
}

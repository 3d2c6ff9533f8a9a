/*
 * Pairs a Facebook permission name with its status string. Both stay null when built with the
 * no-argument constructor until their setters run.
 */
package uk.co.ee.soldatia.models;

public class FacebookPermissionModel {
    public FacebookPermissionModel() {
    }

    public FacebookPermissionModel(String permission, String status) {
        mPermission = permission;
        mStatus = status;

    }

    private String mPermission;
    private String mStatus;

    public String getPermission() {
        return mPermission;
    }

    public void setPermission(String permission) {
        this.mPermission = permission;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        this.mStatus = status;
    }

}

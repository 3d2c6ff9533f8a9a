// Stand-in for the Facebook SDK 4 (sign-in service): the permissions a login newly granted.
package com.facebook.login;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class LoginResult {

    private final Set<String> mRecentlyGrantedPermissions;

    LoginResult(Set<String> recentlyGrantedPermissions) {
        mRecentlyGrantedPermissions = Collections.unmodifiableSet(new HashSet<String>(recentlyGrantedPermissions));
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mRecentlyGrantedPermissions;
    }
}

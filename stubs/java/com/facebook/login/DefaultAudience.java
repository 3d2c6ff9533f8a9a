// Stand-in for the Facebook SDK 4 (sign-in service): who sees what the app publishes.
package com.facebook.login;

public enum DefaultAudience {
    ONLY_ME,
    FRIENDS,
    EVERYONE
}

// Stand-in for the Facebook SDK 4 (sign-in service): logins complete without an activity result, so none is taken.
package com.facebook;

import android.content.Intent;

public class CallbackManager {

    public static class Factory {

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    private CallbackManager() {
    }

    /**
     * The stand-in's logins never start another activity, so no result belongs to them.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}

// Stand-in for the Facebook SDK 4 (sign-in service): the error body of a refused graph request.
package com.facebook;

import org.json.JSONObject;

public final class FacebookRequestError {

    private final JSONObject mRequestResultBody;

    FacebookRequestError(JSONObject requestResultBody) {
        mRequestResultBody = requestResultBody;
    }

    public JSONObject getRequestResultBody() {
        return mRequestResultBody;
    }
}

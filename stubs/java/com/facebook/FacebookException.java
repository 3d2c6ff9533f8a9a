// Stand-in for the Facebook SDK 4 (sign-in service): the error a login can end in.
package com.facebook;

public class FacebookException extends RuntimeException {

    public FacebookException(String message) {
        super(message);
    }
}

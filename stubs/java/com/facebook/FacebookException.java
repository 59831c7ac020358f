// Stand-in for the Facebook SDK 3.x FacebookException (see Request.java for why the SDK is stood in
// for).
package com.facebook;

public class FacebookException extends RuntimeException {
    public FacebookException(String message) {
        super(message);
    }
}

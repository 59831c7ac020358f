// Stand-in for socialauth-android's SocialAuthError (socialauth-android is not served): an error
// with a message and the exception behind it.
package org.brickred.socialauth.android;

public class SocialAuthError extends Throwable {
    public SocialAuthError(String message, Exception e) {
        super(message, e);
    }
}

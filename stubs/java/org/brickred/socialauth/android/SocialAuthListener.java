// Stand-in for socialauth-android's SocialAuthListener (socialauth-android is not served): the
// outcome of an asynchronous call.
package org.brickred.socialauth.android;

public interface SocialAuthListener<T> {
    void onExecute(String provider, T t);

    void onError(SocialAuthError e);
}

// Stand-in for Google Play services' ConnectionResult (play-services is not served): the result
// code the push-service stand-in gives.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}

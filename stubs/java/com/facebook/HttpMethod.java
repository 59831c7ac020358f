// Stand-in for the Facebook SDK 3.x HttpMethod (see Request.java for why the SDK is stood in for).
package com.facebook;

public enum HttpMethod {
    GET, POST, DELETE
}

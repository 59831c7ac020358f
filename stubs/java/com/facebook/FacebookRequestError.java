// Stand-in for the Facebook SDK 3.x FacebookRequestError (see Request.java): the error of a Graph
// request, with the server's message or the connection failure's.
package com.facebook;

public class FacebookRequestError {
    private final int statusCode;
    private final String errorMessage;

    FacebookRequestError(int statusCode, String errorMessage) {
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "{HttpStatus: " + statusCode + ", errorMessage: " + errorMessage + "}";
    }
}

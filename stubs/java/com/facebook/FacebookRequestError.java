// Stand-in for the Facebook SDK 3.x FacebookRequestError (see Request.java): the error of a Graph
// request, with the server's message or the connection failure's.
package com.facebook;

public class FacebookRequestError {
    private final String errorMessage;

    FacebookRequestError(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}

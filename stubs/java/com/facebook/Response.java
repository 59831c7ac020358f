// Stand-in for the Facebook SDK 3.x Response (see Request.java): a Graph answer, either a JSON
// object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

public class Response {
    private final GraphObject graphObject;
    private final FacebookRequestError error;

    Response(final JSONObject object, FacebookRequestError error) {
        this.graphObject = object == null ? null : new GraphObject() {
            @Override
            public JSONObject getInnerJSONObject() {
                return object;
            }
        };
        this.error = error;
    }

    public GraphObject getGraphObject() {
        return graphObject;
    }

    public FacebookRequestError getError() {
        return error;
    }
}

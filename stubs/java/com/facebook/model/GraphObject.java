// Stand-in for the Facebook SDK 3.x GraphObject (see com/facebook/Request.java): a Graph answer's
// JSON object.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {
    JSONObject getInnerJSONObject();
}

/*
 * Keeps a copy of the server timeline in shared preferences and returns chosen events from it.
 * updateTimeline fetches the JSON through API.timeline and saves it whole as a string. getTimeline
 * only reads that saved copy, keeps the events buildTimeline accepts, then filters them by the
 * segment of each event's number, so filtering is redone on every read.
 */
package vmh.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import helpers.API;
import helpers.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vmh.models.VMHNumber;

public class Timeline {
    /**
     * Keeps only events whose event_type is 2 or 5, in array order. On a JSON error it logs and
     * returns the events collected so far, so the result is never null.
     */
    private static ArrayList<JSONObject> buildTimeline(JSONObject timeline) {
        ArrayList<JSONObject> res = new ArrayList<>();
        try {
            JSONArray events = timeline.getJSONArray("timeline");
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                int eventType = event.getInt("event_type");
                switch (eventType) {
                    case 2:
                        res.add(event);
                        break;
                    case 5:
                        res.add(event);
                        break;
                }
            }
        } catch (JSONException e) {
            Log.e("VMH", "Utils.getTimeline", e);
        }
        return res;
    }

    public static ArrayList<JSONObject> getTimeline(int segment) {
        ArrayList<JSONObject> res = new ArrayList<>();
        try {
            SharedPreferences preferences = Utils.app.getSharedPreferences("VMH_timeline", Context.MODE_PRIVATE);
            // Any failure here or in the loop, such as unparsable saved text or a missing number
            // field, is caught below, and the events gathered so far are returned.
            ArrayList<JSONObject> events = buildTimeline(new JSONObject(preferences.getString("timeline", "")));
            if (events != null) {
                for (JSONObject event : events) {
                    VMHNumber phone = VMHNumber.getNumber(event.getInt("number"));
                    // A segment of -1 turns the filter off and returns every accepted event.
                    if (segment == -1 || phone.getSegment() == segment)
                        res.add(event);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return res;
    }

    public static boolean updateTimeline() {
        SharedPreferences preferences = Utils.app.getSharedPreferences("VMH_timeline", Context.MODE_PRIVATE);
        JSONObject json = API.timeline();
        if (json != null) {
            if (buildTimeline(json) != null) {
                // The unfiltered response is saved, and true tells the caller the cache was
                // replaced; a null response leaves the old copy in place and returns false.
                preferences.edit().putString("timeline", String.valueOf(json)).apply();
                return true;
            }

        }
        return false;
    }

}

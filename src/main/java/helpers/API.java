package helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import vmh.models.UpdateTime;

/**
 * Calls of the VMH API. register, sync, sendEvent, refuseCookies and vote run on their own thread
 * and only log a failure; the others block (their callers run them off the main thread) and give
 * null, false or an error code on failure.
 */
public class API {

    /**
     * The notification types each channel has switches for in the settings screen.
     */
    private static final String[] TYPES = {"provider_infos", "newsletter"};

    private static void async(final String method, final String route, final HashMap<String, String> params) {
        new Thread() {
            @Override
            public void run() {
                try {
                    VMHHTTP.requestSuccess(method, route, params, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static JSONObject get(String route, HashMap<String, String> params) {
        try {
            return VMHHTTP.requestObject("GET", route, params, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * On success the settings subscribed and appVersion are written, so App registers again only
     * for a new version. The runnable runs on the request's thread.
     */
    public static void register(final Runnable onSuccess) {
        new Thread() {
            @Override
            public void run() {
                try {
                    VMHHTTP.requestSuccess("POST", "register", Utils.map(
                            "identifier", Utils.getAndroidID(),
                            "app_version", Utils.getAppVersion(),
                            "referrer", Utils.constants.getReferrer()), null);
                    Utils.setSetting("subscribed", Utils.getTimestamp(Calendar.getInstance()));
                    Utils.setSetting("appVersion", Utils.getAppVersion());
                    VMHHTTP.subscribed = true;
                    onSuccess.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    /**
     * Writes the rows of each table changed since the stored update time, then stores the
     * server's update time. Any failure keeps the old time, so the same rows come again next
     * time. The quick numbers of the three segments are refreshed after the tables.
     */
    public static void sync(final String[] tables) {
        new Thread() {
            @Override
            public void run() {
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
                String updateTime = null;
                SQLiteDatabase db = Utils.vmhDB.getWritableDatabase();
                try {
                    Calendar since = UpdateTime.getUpdateTime();
                    for (String table : tables) {
                        JSONObject res = VMHHTTP.requestObject("GET", "sync/" + table,
                                since == null ? null : Utils.map("since", format.format(since.getTime())), null);
                        DataBaseHelper.TableModel model = DataBaseHelper.dataSet.get(table);
                        JSONArray rows = res.getJSONArray("rows");
                        for (int i = 0; i < rows.length(); i++) {
                            JSONObject row = rows.getJSONObject(i);
                            if (row.isNull(model.primaryKey))
                                continue;
                            ArrayList<String> columns = new ArrayList<>();
                            ArrayList<Object> values = new ArrayList<>();
                            for (String column : model.columns)
                                if (row.has(column)) {
                                    columns.add(column);
                                    values.add(row.isNull(column) ? null : row.get(column));
                                }
                            db.execSQL("INSERT OR REPLACE INTO " + table + " (" + TextUtils.join(",", columns) + ") VALUES ("
                                    + TextUtils.join(",", Collections.nCopies(columns.size(), "?")) + ")", values.toArray());
                        }
                        updateTime = res.getString("update_time");
                    }
                    if (updateTime != null) {
                        Calendar cal = Calendar.getInstance();
                        cal.setTime(format.parse(updateTime));
                        UpdateTime.updateTime(cal);
                    }

                    JSONObject quick = VMHHTTP.requestObject("GET", "quick_numbers", null, null);
                    SharedPreferences.Editor editor = Utils.app.getSharedPreferences("quick_numbers", Context.MODE_PRIVATE).edit();
                    for (String segment : new String[]{"par", "pro", "ent"})
                        editor.putString(segment, quick.getJSONArray(segment).toString());
                    editor.commit();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    public static JSONArray getCampaigns() {
        JSONObject res = get("campaigns", null);
        return res == null ? null : res.optJSONArray("campaigns");
    }

    public static void sendEvent(String type, int id) {
        async("POST", "events", Utils.map("type", type, "id", String.valueOf(id)));
    }

    public static void refuseCookies() {
        async("POST", "cookies/refuse", null);
    }

    public static void enableNotif(String regId) {
        try {
            VMHHTTP.requestSuccess("PUT", "notifications", Utils.map("registration_id", regId), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject timeline() {
        return get("timeline", null);
    }

    public static JSONObject numberInfos(int number) {
        return get("numbers/" + number, null);
    }

    /**
     * The number's Zen services; with a code, only that service.
     */
    public static JSONArray numberServices(int number, String code) {
        JSONObject res = get("numbers/" + number + "/services", code == null ? null : Utils.map("code", code));
        return res == null ? null : res.optJSONArray("services");
    }

    /**
     * Returns 0 on success, or the code the server refuses with: -2 when a call-back on this
     * number is already pending, -3 when the chosen timeslot is no longer open. Any other failure
     * gives -1.
     */
    public static int zenCall(HashMap<String, String> payload, boolean appoint) {
        try {
            VMHHTTP.requestSuccess("POST", appoint ? "zen/appointments" : "zen/calls", payload, null);
            return 0;
        } catch (VMHException e) {
            try {
                return new JSONObject(e.vmhError).getInt("code");
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public static JSONObject getZenRequest(int request) {
        return get("zen/requests/" + request, null);
    }

    public static boolean cancelZenCall(String scheduledRequest) {
        try {
            return VMHHTTP.requestSuccess("DELETE", "zen/appointments/" + scheduledRequest, null, null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The file lists hold the form's FileItem objects, sent with their bytes, name and type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static JSONObject sendForm(Activity activity, HashMap<String, String> data, HashMap<String, ArrayList<Uri>> files) {
        try {
            return VMHHTTP.requestObject("POST", "forms", data, (HashMap) files);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void vote(int kind, int number, int value) {
        async("POST", "votes", Utils.map("kind", String.valueOf(kind), "number", String.valueOf(number), "value", String.valueOf(value)));
    }

    public static boolean app_vote(String comment) {
        try {
            return VMHHTTP.requestSuccess("POST", "app_votes", Utils.map(
                    "comment", comment,
                    "note", Utils.getSetting("noteAppli"),
                    "email", Utils.getSetting("email")), null);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Stores the server's state of each type as the setting channel:type, "true" or "false".
     */
    public static void getChannel(String channel) {
        JSONObject res = get("channels/" + channel, null);
        if (res != null)
            for (String type : TYPES)
                Utils.setSetting(channel + ":" + type, String.valueOf(res.optBoolean(type)));
    }

    public static void setChannel(String channel) {
        HashMap<String, String> params = new HashMap<>();
        for (String type : TYPES)
            params.put(type, String.valueOf(Utils.getSetting(channel + ":" + type).equals("true")));
        try {
            VMHHTTP.requestSuccess("PUT", "channels/" + channel, params, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

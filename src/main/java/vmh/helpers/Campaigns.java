/*
 * Stores campaign definitions fetched from the API in default shared preferences, picks the first
 * stored campaign whose fields match a filter set, and displays it as an alert dialog or by
 * opening the main activity with the campaign payload. Per-campaign viewing state lives in a
 * separate "campaignsRead" JSON array of objects holding an id, lastSeen in minutes and an
 * optional never flag. show updates that state, the cancel button sets never, and mustShow reads
 * it along with display_delay and whether the action target exists. Until fetchCampaigns has
 * stored data, searchCampaigns searches an empty list.
 */
package vmh.helpers;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.util.Date;
import java.util.HashMap;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.models.Category;
import vmh.models.Node;
import vmh.models.Provider;
import vmh.models.VMHNumber;

public class Campaigns {
    public static void fetchCampaigns() {
        // The request runs on its own thread; a null result leaves the previously stored list in
        // place.
        new Thread() {
            public void run() {
                JSONArray campaigns = API.getCampaigns();
                if (campaigns == null) return;
                SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Utils.app);
                SharedPreferences.Editor editor = settings.edit();
                editor.putString("campaigns", campaigns.toString());
                editor.commit();
            }
        }.start();
    }

    /**
     * Each filter value must equal the campaign's field of the same key as a string, so an empty
     * filter map matches the first campaign. Only the first match is passed to show, and the
     * search stops even if mustShow then rejects it.
     */
    public static void searchCampaigns(HashMap<String, String> filters, VMHFragment fragment) {
        JSONArray campaigns;
        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Utils.app);
            String json = settings.getString("campaigns", "[]");
            campaigns = new JSONArray(json);
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        Set<String> keys = filters.keySet();
        for (int i = 0; i < campaigns.length(); i++) {
            JSONObject campaign = campaigns.optJSONObject(i);
            for (String key : keys) {
                // optString gives an empty string for a missing key, so a filter value of "" also
                // matches a campaign that lacks that field.
                if (!filters.get(key).equals(campaign.optString(key))) {
                    campaign = null;
                    break;
                }
            }
            if (campaign != null) {
                show(campaign, fragment);
                break;
            }
        }
    }

    /**
     * Records the view and sends a read_campaign event before displaying anything; a display_type
     * other than Alert or WebView is recorded and reported but not displayed.
     */
    public static void show(final JSONObject campaign, final VMHFragment fragment) {
        if (!mustShow(campaign))
            return;

        try {
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Utils.app);
            String readJson = settings.getString("campaignsRead", "[]");
            JSONArray campaignsRead = new JSONArray(readJson);
            JSONObject seen = null;
            for (int i = 0; i < campaignsRead.length(); i++) {
                if (campaignsRead.optJSONObject(i).optLong("id") == campaign.optLong("id")) {
                    seen = campaignsRead.optJSONObject(i);
                    break;
                }
            }
            if (seen == null) {
                seen = new JSONObject();
                seen.putOpt("id", campaign.optLong("id"));
                campaignsRead.put(seen);
            }
            // Stored in whole minutes since the epoch so mustShow can compare it directly with
            // display_delay.
            seen.putOpt("lastSeen", new Date().getTime() / (60 * 1000));

            SharedPreferences.Editor editor = settings.edit();
            editor.putString("campaignsRead", campaignsRead.toString());
            editor.commit();
        } catch (Exception e) {
            e.printStackTrace();
        }

        API.sendEvent("read_campaign", campaign.optInt("id"));

        if (campaign.optString("display_type").equals("Alert")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(fragment.getActivity());
            builder.setTitle(campaign.optString("title"));

            View content = LayoutInflater.from(fragment.getActivity()).inflate(R.layout.campaign_dialog,null);
            ((TextView)content.findViewById(R.id.message)).setText(campaign.optString("message"));
            // A title that is missing, an explicit JSON null or empty hides that button together
            // with its separator bar.
            if (campaign.isNull("action_title_ok")||campaign.optString("action_title_ok").length()<=0){
                content.findViewById(R.id.ok).setVisibility(View.GONE);
                content.findViewById(R.id.okBar).setVisibility(View.GONE);
            }else {
                ((Button)content.findViewById(R.id.ok)).setText(campaign.optString("action_title_ok"));
            }
            if (campaign.isNull("action_title_later")||campaign.optString("action_title_later").length()<=0){
                content.findViewById(R.id.later).setVisibility(View.GONE);
                content.findViewById(R.id.laterBar).setVisibility(View.GONE);
            }else {
                ((Button)content.findViewById(R.id.later)).setText(campaign.optString("action_title_later"));
            }
            if (campaign.isNull("action_title_cancel")||campaign.optString("action_title_cancel").length()<=0){
                content.findViewById(R.id.cancel).setVisibility(View.GONE);
                content.findViewById(R.id.cancelBar).setVisibility(View.GONE);
            }else {
                ((Button)content.findViewById(R.id.cancel)).setText(campaign.optString("action_title_cancel"));
            }
            builder.setView(content);
            final AlertDialog alert = builder.create();
            // OK opens the campaign screen. Later only dismisses, so mustShow can accept the
            // campaign again once display_delay has passed.
            content.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openNotif(campaign, fragment.getActivity());
                    alert.dismiss();
                }
            });
            content.findViewById(R.id.later).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    alert.dismiss();
                }
            });
            content.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Re-reads the list written in show and flags this campaign never, which makes
                    // mustShow reject it from then on.
                    try {
                        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(Utils.app);
                        String readJson = settings.getString("campaignsRead", "[]");
                        JSONArray campaignsRead = new JSONArray(readJson);
                        JSONObject seen = null;
                        for (int i = 0; i < campaignsRead.length(); i++) {
                            if (campaignsRead.optJSONObject(i).optLong("id") == campaign.optLong("id")) {
                                seen = campaignsRead.optJSONObject(i);
                                break;
                            }
                        }
                        seen.putOpt("never", true);
                        SharedPreferences.Editor editor = settings.edit();
                        editor.putString("campaignsRead", campaignsRead.toString());
                        editor.commit();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    alert.dismiss();
                }
            });
            alert.show();

        } else if (campaign.optString("display_type").equals("WebView")) {
            openNotif(campaign, fragment.getActivity());
        }
    }

    /**
     * The main activity receives the campaign JSON as "payload" with type ACTION_CAMPAIGN, the
     * same extras the push notification uses.
     */
    public static void openNotif(JSONObject campaign, Activity activity){
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("type", MainActivity.ACTION_CAMPAIGN);
        intent.putExtra("payload", campaign.toString());
        activity.startActivity(intent);
    }

    /**
     * Rejects a null campaign, an unreadable read list, a never flag, a negative delay or a view
     * that is too recent, and otherwise checks that the content suits its display type.
     */
    public static boolean mustShow(JSONObject campaign) {
        if (campaign==null)
            return false;
        SharedPreferences settings;
        JSONArray campaignsRead;
        try {
            settings = PreferenceManager.getDefaultSharedPreferences(Utils.app);
            String readJson = settings.getString("campaignsRead", "[]");
            campaignsRead = new JSONArray(readJson);
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
        for (int i = 0; i < campaignsRead.length(); i++) {
            if (campaignsRead.optJSONObject(i).optLong("id") == campaign.optLong("id")) {
                if (campaignsRead.optJSONObject(i).has("never")){
                    return false;
                }
                // A delay of 0 means no wait. Otherwise the elapsed minutes must exceed the delay:
                // with delay 60 and lastSeen 1000, minute 1060 gives 60 <= 60 and is rejected,
                // while 1061 passes. Campaigns never seen skip these checks.
                long delay = campaign.optLong("display_delay");
                if (delay < 0)
                    return false;
                if (delay != 0 && (new Date().getTime() / (60 * 1000)) - campaignsRead.optJSONObject(i).optLong("lastSeen") <= delay) {
                    return false;
                }
                break;
            }
        }
        // A WebView campaign needs a non-empty message to show.
        if (campaign.optString("display_type").equals("WebView")){
            if (campaign.optString("message").length()>0){
                return true;
            }
            return false;
        }
        if (campaign.optString("display_type").equals("Alert")){
            String destination=campaign.optString("action_destination");
            // An alert that leads to a WebView only needs a non-empty action_id; any other
            // destination needs a numeric id that resolves to an existing model object.
            if (destination.equals("WebView")){
                if (campaign.optString("action_id").length()>0){
                    return true;
                }
                return false;
            }
            int id;
            try {
                // An empty or non-numeric action_id throws here, and the campaign is rejected.
                id = Integer.parseInt(campaign.optString("action_id"));
            }catch (Exception e){
                return false;
            }
            if (destination.equals("Category") && Category.getCategory(id) != null)
                return true;
            if (destination.equals("Provider") && Provider.getProvider(id) != null)
                return true;
            if (destination.equals("Number") && VMHNumber.getNumber(id) != null)
                return true;
            if (destination.equals("Node") && Node.getNode(id) != null)
                return true;
            return false;
        }
        // Any other display_type is rejected.
        return false;
    }
}

/*
 * Holds one call-back product for a number, built from JSON, and drives both the screen choice and
 * the request for it. The constructor and refresh read label, timeslots and the workflow name and
 * dialer. makeZen uses the dialer and the number's SviNode tree to pick a CallZenFragment, a
 * ZenFormFragment or a ListSviNodeFragment. sendZen completes the caller's payload on a background
 * thread, sends it with API.zenCall, then shows the outcome on the UI thread with buttons that
 * reset the back stack and may open the phone dialer. reloadAsync fetches fresh data for the
 * number and code and refreshes the same fields.
 */
package vmh.helpers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

import com.fr.ag2r.serviceclient.R;

import helpers.API;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.numbers.NumberFragment;
import vmh.fragment.zen.CallZenFragment;
import vmh.fragment.zen.ListSviNodeFragment;
import vmh.fragment.zen.ZenFormFragment;
import vmh.models.SviNode;
import vmh.models.VMHNumber;

/**
 * Product to allow a ZenCall with a workflow or not
 */
public class ZenCall extends VMHProduct {

    private String label;
    private VMHNumber number;
    /**
     * A non-empty array makes sendZen send the request as an appointment: the workflow goes under
     * zen_workflow_id and API.zenCall gets true.
     */
    private JSONArray timeslots;
    private String workflow_name;
    /**
     * Phone number dialled from the success alert's OK button; any value other than null or the
     * text "null" also makes makeZen return CallZenFragment at once.
     */
    private String workflow_dialer;

    /**
     * The number id is written into the caller's JSONObject before refresh runs, so the data
     * passed in is changed; a JSONException from put is only logged and construction goes on.
     */
    public ZenCall(int number, JSONObject data) {
        super();

        try {
            data.put("number_id", number);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        this.number = VMHNumber.getNumber(number);
        this.refresh(data);
    }

    /**
     * Fields are read in order, and missing keys give empty strings through optString. With no
     * workflow object, optJSONObject gives null and the NullPointerException is caught after label
     * and timeslots are set, so both workflow fields keep their earlier values.
     */
    @Override
    public void refresh(JSONObject data){
        super.refresh(data);

        try {
            label = data.optString("label");
            timeslots = data.optJSONArray("timeslots");
            workflow_name = data.optJSONObject("workflow").optString("name");
            workflow_dialer = data.optJSONObject("workflow").optString("dialer");
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The given payload is changed in place and the work runs on a new thread, so the caller is
     * not blocked; if the fragment has lost its activity by the time the answer comes, nothing is
     * shown.
     */
    public void sendZen(final HashMap<String, String> payload, final VMHFragment fragment, final ProgressDialog progress) {

        new Thread() {
            @Override
            public void run() {

                // Example: timeslots holding two entries give appoint true and the key
                // zen_workflow_id; null or an empty array give the key workflow_id and a plain
                // call.
                boolean appoint = getTimeslots() != null && getTimeslots().length() > 0;
                                payload.put(appoint?"zen_workflow_id":"workflow_id", workflow_name);
                                payload.put("number", String.valueOf(number.getId()));
                // Get alertText from payload
                final String alertText = payload.get("alert");
                // The alert text is read first and then dropped, so it only shapes the success
                // message and is not sent with the request.
                payload.remove("alert");
                if (offer != null)
                    payload.put("offer", offer);


                System.out.println("ZEN CALL DATA : " + payload);
                // Blocks this background thread. The result code is matched below: 0 is success,
                // -3 and -2 each have their own failure text, and any other code gets the generic
                // one.
                final int res = API.zenCall(payload, appoint);
                // A fragment the user has left meanwhile has no activity to show the result in.
                Activity activity = fragment.getActivity();
                if (activity == null) return;
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {

                                        if (progress != null) progress.dismiss();

                                        switch (res){
                                            case 0:
                                                // Success
                                                String message = fragment.getActivity().getString(R.string.zen_success_init);

                                                // If there is a text for the alert
                                                if (alertText != null )
                                                    message += "Nous vous rappellerons" + alertText + fragment.getActivity().getString(R.string.zen_success_orange);
                                                else
                                                    message += fragment.getActivity().getString(R.string.zen_success_jaune);

                                                // The success message has three parts: the opening
                                                // text, then either the sentence built around the
                                                // alert text or the other closing string, then the
                                                // record info text.
                                                message +=   fragment.getActivity().getString(R.string.record_infos);

                                                new AG2RAlert.Builder(fragment.getActivity(), message).addButton("INFOS", new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        // INFOS empties the whole back stack before opening
                                                        // ReadInfos, so the form screens are gone when the
                                                        // user returns.
                                                        fragment.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                        Intent intent = new Intent(fragment.getActivity(), ReadInfos.class);
                                                        fragment.getActivity().startActivity(intent);
                                                    }
                                                }, false).addButton("OK", new Runnable(){
                                                    @Override
                                                    public void run() {
                                                        // A missing svi_node gives -1. Only a positive node
                                                        // id takes the back-navigation path; 0 or no value
                                                        // ends in the dialer.
                                                        int sviNode = payload.get("svi_node") != null ? Integer.parseInt(payload.get("svi_node")) : -1;
                                                        if (sviNode > 0) {
                                                            // Go back to the number screen if it is in the back stack
                                                            for (int i = fragment.getFragmentManager().getBackStackEntryCount() - 1; i >= 0; i--) {
                                                                // Entries are searched from the top by the tag
                                                                // "child" plus index. Popping to the first
                                                                // NumberFragment with flag 0 keeps that entry on
                                                                // screen; if none is found, the whole stack is
                                                                // cleared.
                                                                if (fragment.getFragmentManager().findFragmentByTag("child" + i) instanceof NumberFragment) {
                                                                    fragment.getFragmentManager().popBackStackImmediate("child" + i, 0);
                                                                    return;
                                                                }
                                                            }
                                                            fragment.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                            return;
                                                        }
                                                        fragment.getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                                                        // ACTION_DIAL only fills in the dialer; the user
                                                        // still has to start the call.
                                                        Intent intent = new Intent(Intent.ACTION_DIAL);
                                                        intent.setData(Uri.parse("tel:" + workflow_dialer));
                                                        fragment.startActivity(intent);
                                                    }
                                                }, false).show();
                                                break;
                                            case -3:
                                                AG2RAlert.alert(fragment.getActivity(), R.string.zenfail4text);
                                                break;
                                            case -2:
                                                AG2RAlert.alert(fragment.getActivity(), R.string.zenfail3text);
                                                break;
                                            default:
                                                // Error
                                                AG2RAlert.alert(fragment.getActivity(), R.string.zenfail2text);
                                                break;
                                        }
                                    }
                                });
                            }
        }.start();

    }

    /**
     * Example: with no dialer and a parent whose only child is A, where A has children B and C,
     * the loop moves to A and returns a ListSviNodeFragment for A's id. A level with no nodes
     * returns the form instead. A null parent starts from the number's root nodes and passes id 0.
     */
    public Fragment makeZen(SviNode parent_svi, String last_text){

        if (workflow_dialer != null && !workflow_dialer.equals("null"))
            return CallZenFragment.newInstance(this);

        ArrayList<SviNode> sviNodes;

        while (true){

            if (parent_svi == null){
                sviNodes = SviNode.getRootSviNodesFromNumber(number.getId());
            }
            else{
                sviNodes = SviNode.getSviNodesFromParent(parent_svi.getId());
            }

            if (sviNodes.size() == 0)
                return ZenFormFragment.newInstance(this, parent_svi!=null?parent_svi.getId():0, last_text);

            if (sviNodes.size()!=1)
                return ListSviNodeFragment.newInstance(this, parent_svi!=null?parent_svi.getId():0, last_text);

            // A lone node is not shown as a choice: it becomes the parent, and the next pass reads
            // its children.
            parent_svi = sviNodes.get(0);

        }


    }

    /**
     * Runs on the calling thread. The first object of the array from API.numberServices for this
     * number and code replaces the fields. Any failure before that returns null and leaves the
     * fields as they were.
     */
    @Override
    public JSONObject reloadAsync() {
        JSONObject data = null;
        try {
            data = API.numberServices(getNumber().getId(), getCode()).getJSONObject(0);
            refresh(data);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    public String getLabel() {
        return label;
    }

    public VMHNumber getNumber() {
        return number;
    }

    public JSONArray getTimeslots() {
        return timeslots;
    }

    public String getWorkflow_name() {
        return workflow_name;
    }

    public String getWorkflow_dialer() {
        return workflow_dialer;

    }
}

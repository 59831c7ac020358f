/*
 * Collects what is needed to book a ZenCall and passes it to sendZen. The arguments carry the
 * serialized call, an optional SVI node id and a JSON map of extras, which onCreate rebuilds. With
 * an SVI node, onCreateView builds a caller phone field plus one text field for each DTMF form
 * field found while walking from that node up through its parents. When the call has timeslots,
 * each slot becomes a tappable row that validates, asks for confirmation, then sends; otherwise a
 * single button validates and sends. send merges the field values, node id and chosen slot into
 * extras, then calls sendZen with a progress dialog.
 */
package vmh.fragment.zen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;
import vmh.helpers.ZenCall;
import vmh.helpers.formFields.TextField;
import vmh.models.DtmfFormField;
import vmh.models.SviNode;

public class ZenFormFragment extends VMHFragment {
    private ZenCall zenCall;
    private SviNode svinode;
    /**
     * Parameters sent with the request. It starts from the "extras" argument and send adds to it.
     */
    private HashMap<String, String> extras;
    /**
     * When svinode is set, index 0 holds the caller field. The confirmation message and send both
     * rely on that position.
     */
    private ArrayList<TextField> dtmfviews = new ArrayList<TextField>();
    /**
     * True when the call offers timeslots, which switches the form from a send button to slot
     * rows.
     */
    private boolean isOrange;
    /**
     * selectedTimeslot and alert_msg are set by a slot row's click handler before send reads them.
     */
    private JSONObject selectedTimeslot;
    private String alert_msg;

    public static ZenFormFragment newInstance(ZenCall zenCall, int idsvi, String sTitle) {
        Bundle args = new Bundle();
        args.putString("zenCall", zenCall.getData().toString());
        args.putInt("svinode_id", idsvi);
        args.putString("stitle", sTitle);
        // Extras start as an empty JSON object, so this path begins with an empty map.
        args.putString("extras", "{}");
        ZenFormFragment fragment = new ZenFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    public static ZenFormFragment newInstance(ZenCall zenCall, int idsvi) {
        return newInstance(zenCall, idsvi, "");
    }

    /**
     * An svinode_id of 0 makes onCreate leave svinode null, so no input fields are built. The
     * caller number for the confirmation then comes from the "caller" key of these extras.
     */
    public static ZenFormFragment newInstance(ZenCall zenCall, HashMap<String, String> extras) {
        Bundle args = new Bundle();
        args.putString("zenCall", zenCall.getData().toString());
        args.putInt("svinode_id", 0);
        args.putString("extras", new JSONObject(extras).toString());
        ZenFormFragment fragment = new ZenFormFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        extras = new HashMap<String, String>();
        try {
            // Only positive ids are looked up; 0 gives null.
            svinode = getArguments().getInt("svinode_id") > 0 ? SviNode.getSviNode(getArguments().getInt("svinode_id")) : null;
            zenCall = (ZenCall) ZenCall.deserialize(getArguments().getString("zenCall"));
            title = zenCall.getNumber().getSkill();
            // All steps share one try, so an exception in an earlier step leaves later fields at
            // their defaults, such as isOrange false or extras empty.
            isOrange = zenCall != null && zenCall.getTimeslots() != null;
            JSONObject extra = new JSONObject(getArguments().getString("extras"));
            // Each key is copied as a string through optString.
            for (Iterator<String> it = extra.keys(); it.hasNext(); ) {
                String key = it.next();
                extras.put(key, extra.optString(key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View res = inflater.inflate(R.layout.fragment_linear, container, false);

        displayBackFragment();

        LinearLayout l = (LinearLayout) res.findViewById(R.id.container);

        /* Header */
        View row = LayoutInflater.from(getActivity()).inflate(R.layout.lv_header, null);


        ((TextView) row.findViewById(R.id.name)).setText(isOrange ? R.string.zen_orange_header : R.string.zen_jaune_header);
        row.setPadding(6, 20, 6, 0);
        l.addView(row);


        // Cleared so that building the view again does not add the fields from an earlier
        // onCreateView a second time.
        dtmfviews.clear();
        if (svinode != null) {
            // The pattern accepts ten digits starting with 0, so "0123456789" passes and
            // "123456789" does not.
            DtmfFormField callerField = new DtmfFormField(0, zenCall.getNumber().getProvider(), "caller", getString(R.string.dtmffield1_hint), true, "", "^0[0-9]{9}$", null, null);
            TextField t = new TextField();
            t.configureFromDTMF(callerField);
            dtmfviews.add(t);
            // Walks from the given node up to the root and skips nodes without a form field.
            // Fields are added in order from the node up to its ancestors.
            for (SviNode n = svinode; n != null; n = n.getParent()) {
                DtmfFormField f = n.getDtmfFormField();
                if (f != null) {
                    TextField t2 = new TextField();
                    t2.configureFromDTMF(f);
                    dtmfviews.add(t2);
                }
            }
            for (TextField v : dtmfviews) {
                l.addView(v.getRow(this));
            }
        }


        if (isOrange) {
            try {
                TextView title = new TextView(getContext());
                title.setTypeface(getResources().getFont(R.font.gotham_book));
                title.setText("VOS DISPONIBILITÉS");
                title.setTextSize(16);
                title.setTextColor(getResources().getColor(R.color.tint));
                LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                llp.setMargins(20, 20, 0, 0);
                title.setLayoutParams(llp);
                l.addView(title);

                for (int i = 0; i < zenCall.getTimeslots().length(); i++) {
                    final JSONObject timeslot = zenCall.getTimeslots().optJSONObject(i);
                    View v = inflater.inflate(R.layout.zenorangerow, null);
                    // The last row hides its separator.
                    if (i == zenCall.getTimeslots().length() - 1) {
                        v.findViewById(R.id.separator).setVisibility(View.GONE);
                    }
                    String date = timeslot.optString("date");

                    // The catch sits outside the loop, so a slot date that cannot be parsed stops
                    // the rows that follow it from being built.
                    final Date dateOrange = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date);
                    ((TextView) v.findViewById(R.id.date)).setText(date.substring(8));
                    ((TextView) v.findViewById(R.id.day)).setText(Utils.getDateDescription(dateOrange, true));
                    ((TextView) v.findViewById(R.id.time)).setText(Html.fromHtml((timeslot.optString("start_time") + " - " + timeslot.optString("end_time")).replace(":", "h")));

                    v.setTag(timeslot);
                    v.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The slot is recorded before validation so isValid's slot check
                            // passes. It stays recorded even when the fields are invalid.
                            selectedTimeslot = timeslot;
                            if (!isValid()) {
                                return;
                            }

                            // The number comes from the caller field when fields exist, otherwise
                            // from the "caller" extra.
                            String msg = "Vous souhaitez être rappelé au " + (svinode != null ? dtmfviews.get(0).getValue() : extras.get("caller"));
                            // Kept in a field so send can put it in extras under "alert". A slot
                            // from "10:00" to "12:00" ends in " entre 10h00 et 12h00".
                            alert_msg = " le " + DateFormat.format("dd MMMM yyyy", dateOrange) + (" entre " + timeslot.optString("start_time") + " et " + timeslot.optString("end_time")).replace(":", "h");
                            msg += alert_msg;

                            // "MODIFIER" closes the dialog with no action, and "VALIDER" runs
                            // send.
                            new AG2RAlert.Builder(getActivity(), msg).addButton("MODIFIER", null, false).addButton("VALIDER", new Runnable() {
                                @Override
                                public void run() {
                                    send();
                                }
                            }, false).show();

                        }
                    });
                    l.addView(v);
                }
            } catch (ParseException e) {
                e.printStackTrace();
            }


        } else {
            View v = inflater.inflate(R.layout.lv_row_button, null);
            v.setPadding(20, 0, 20, 0);
            ((Button) v.findViewById(R.id.name)).setText(R.string.zenform_send);
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!isValid()) {
                        return;
                    }
                    send();
                }
            });
            l.addView(v);
        }

        return res;
    }

    /**
     * Every field's isValid is called, with no early exit, before the result is checked. Field
     * errors are reported before a missing slot.
     */
    private boolean isValid() {
        boolean valid = true;
        for (TextField v : dtmfviews) {
            if (!v.isValid()) {
                valid = false;
            }
        }
        if (!valid) {
            AG2RAlert.alert(getActivity(), "Veuillez vérifier votre saisie dans les champs.");
            return false;
        }
        if (isOrange && selectedTimeslot == null) {
            AG2RAlert.alert(getActivity(), "Vous devez sélectionner un créneau de rappel !");
            return false;
        }
        return true;
    }

    private void send() {
        if (svinode != null) {
            // The node id is sent as a string.
            extras.put("svi_node", "" + svinode.getId());
            for (TextField v : dtmfviews) {
                // Each field value is stored under that field's name.
                extras.put(v.getName(), v.getValue().toString());
            }
            // Saves the caller number in the "caller" setting.
            Utils.setSetting("caller", dtmfviews.get(0).getValue().toString());
        }
        if (isOrange) {
            extras.put("alert", alert_msg);
            // The slot id and date come from the slot chosen in the row handler.
            extras.put("timeslot", selectedTimeslot.optString("timeslot_id"));
            extras.put("timeslot_date", selectedTimeslot.optString("date"));
        }
        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getActivity().getString(R.string.sending));
        dialog.show();
        // This method shows the dialog but never closes it; the dialog is handed to sendZen along
        // with the fragment.
        zenCall.sendZen(extras, this, dialog);
    }
}

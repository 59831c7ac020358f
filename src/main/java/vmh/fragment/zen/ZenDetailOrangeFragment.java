/*
 * Shows one scheduled callback, held as a JSON event: the number's skill and provider logo, the
 * planned date and time window read from the first two entries of "scheduled_request_timeslot",
 * share buttons, an app rating bar, and a status line with a cancel button. The event travels as a
 * string argument, is parsed in onCreate, and is then read by onCreateView and refresh. A cancel
 * calls the API on a background thread. On success it marks the event "cancelled" in place and
 * calls refresh, so the status text and cancel button follow the new status.
 */
package vmh.fragment.zen;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.user.NoteFragment;
import vmh.helpers.AG2RAlert;
import vmh.helpers.Timeline;
import vmh.helpers.social.SocialAccount;
import vmh.models.VMHNumber;

public class ZenDetailOrangeFragment extends VMHFragment {
    /**
     * Parsed from the "event" argument in onCreate and left null if that text is not valid JSON.
     * It is changed in place when a cancel succeeds.
     */
    private JSONObject event;
    private View res;
    /**
     * These two views are kept as fields so refresh can update them later, which means refresh
     * must not run before onCreateView has assigned them.
     */
    private View _delete;
    private TextView _status;


    /**
     * Stores the event as JSON text in the arguments bundle, so the fragment can rebuild it in
     * onCreate when it is recreated.
     */
    public static ZenDetailOrangeFragment newInstance(JSONObject event) {
        Bundle data = new Bundle(1);
        data.putString("event", event.toString());
        ZenDetailOrangeFragment f = new ZenDetailOrangeFragment();
        f.setArguments(data);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleFromRes(R.string.zennow);

        try {
            event = new JSONObject(getArguments().getString("event"));
        } catch (JSONException e) {
            Log.e("VMH", "ZenDetailFragment:onCreate", e);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = inflater.inflate(R.layout.zendetailorangefragment, container, false);

        displayBackFragment();

        // Replaces the title set from resources in onCreate with this literal text before
        // updateTitle shows it.
        title = "journal";
        updateTitle();

        VMHNumber number = VMHNumber.getNumber(event.optInt("number"));

        ((TextView) res.findViewById(R.id.name)).setText(number.getSkill());
        ((ImageView) res.findViewById(R.id.logo)).setImageDrawable(number.getProvider().getLogo());

        // Each timeslot entry is read as a "yyyy-MM-dd HH:mm" string, so characters 0 to 10 are
        // its date part.
        String date = event.optJSONArray("scheduled_request_timeslot").optString(0).substring(0, 10);
        TextView tv = (TextView) res.findViewById(R.id.date);
        String requestSchedule = "";

        // The quoted text becomes a fixed prefix of the formatted value. If parsing fails,
        // requestSchedule stays "" and the date label is left blank.
        SimpleDateFormat targ = new SimpleDateFormat("'Planifié le' dd/MM/yyyy HH:mm", Locale.getDefault());
        SimpleDateFormat src = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());

        Date scheduleDate;
        try {
            scheduleDate = src.parse(event.optJSONArray("scheduled_request_timeslot").optString(0));
            requestSchedule = targ.format(scheduleDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        tv.setText(requestSchedule);
        // Characters 11 to 16 are the HH:mm part, so the first entry gives the start of the window
        // and the second gives its end.
        String start = event.optJSONArray("scheduled_request_timeslot").optString(0).substring(11, 16);
        String end = event.optJSONArray("scheduled_request_timeslot").optString(1).substring(11, 16);

        tv = (TextView) res.findViewById(R.id.date2);
        // Characters from index 8 of "yyyy-MM-dd" are the two-digit day of the month.
        tv.setText(date.substring(8));
        tv = (TextView) res.findViewById(R.id.day);
        try {
            // date is reused to hold the day description. On a parse failure the day label keeps
            // its layout text.
            date = Utils.getDateDescription(new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).parse(date), true);
            tv.setText(date);
        } catch (ParseException e1) {
            e1.printStackTrace();
        }
        tv = (TextView) res.findViewById(R.id.time);
        // Each ":" becomes the switch from big to small text, so hours show large and minutes
        // small. For example, start "09:30" and end "10:00" give "<big>09</big><small>30 -
        // <big>10</big><small>00</small>".
        tv.setText(Html.fromHtml("<big>" + (start + " - <big>" + end).replace(":", "</big><small>") + "</small>"));


        res.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialAccount.postFacebook(getActivity(), "Avec #AppelZen,\u00a0j’évite l’attente inutile au téléphone en planifiant un rappel automatique vers mon service client ! via NORDIA PREVOYANCE", null, null);
            }
        });

        res.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SocialAccount.postTwitter(getActivity(), "Avec #AppelZen, j'évite l'attente inutile au téléphone en planifiant un rappel automatique vers mon service client ! via @NordiaPrevoyance");
            }
        });

        // An empty setting counts as 0. The rating is set before the listener is attached, so
        // loading the screen does not fire the listener.
        int rating = Utils.getSetting("noteAppli").length() > 0 ? Integer.parseInt(Utils.getSetting("noteAppli")) : 0;
        ((RatingBar) res.findViewById(R.id.rating)).setRating(rating);
        ((RatingBar) res.findViewById(R.id.rating)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
                // The value is stored truncated to an int. Above 3 opens the app's store page
                // through a market URI, and if no app can handle that URI the exception is
                // ignored. A value of 3 or less opens NoteFragment.
                Utils.setSetting("noteAppli", String.valueOf((int) value));
                if ((int) value > 3) {
                    try {
                        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + Utils.app.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                    }
                } else {
                    openFragment(new NoteFragment());
                }
            }
        });

        _status = (TextView) res.findViewById(R.id.state);
        _delete = res.findViewById(R.id.cancel);
        _delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                // The dialog is shown before the thread starts, so the wait is visible until the
                // result comes back on the UI thread.
                final ProgressDialog dialog = new ProgressDialog(getActivity());
                dialog.show();

                // The cancel request runs off the main thread. Its result is posted back to the UI
                // thread, where the dialog is closed. The activity is taken now, as the screen may
                // be left before the result; a failure is then no longer alerted.
                final Activity activity = getActivity();
                new Thread() {
                    @Override
                    public void run() {
                        // The request is identified by the event's "scheduled_request" value.
                        final boolean success = API.cancelZenCall(event.optString("scheduled_request"));

                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The dialog is closed on both the success and the failure path.
                                dialog.cancel();
                                if (success) {
                                    try {
                                        // Setting the status locally lets refresh show "annulé"
                                        // and hide the cancel button without reloading the event.
                                        event.put("scheduled_request_status", "cancelled");
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    refresh();
                                    Timeline.updateTimeline();
                                } else if (getActivity() != null) {
                                    AG2RAlert.alert(getActivity(), "Impossible d'annuler l'appel");
                                }
                            }
                        });
                    }
                }.start();
            }
        });
        // Sets the first status text and cancel button visibility from the event as received.
        refresh();

        return res;
    }

    @Override
    public void refresh() {
        // optString gives "" when the key is absent. Any status other than the three below keeps
        // the label's current text and hides the cancel button.
        String status = event.optString("scheduled_request_status");

        boolean canDelete = false;
        if (status.equals("pending")) {
            _status.setText("Appel Zen planifié");
            canDelete = true;
        } else if (status.equals("cancelled")) {
            _status.setText("Appel Zen annulé");
        } else if (status.equals("succeeded")) {
            _status.setText("Appel Zen terminé");
        }

        // Cancel is offered only for "pending" requests.
        _delete.setVisibility(canDelete ? View.VISIBLE : View.GONE);
    }
}

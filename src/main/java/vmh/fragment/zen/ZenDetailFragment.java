/*
 * Shows the outcome of one Zen call request from its JSON: a status line, the start time and a
 * description built from the request status and waiting time, with share buttons when it
 * succeeded. Below it, an app rating bar stores the grade, sending high grades to the store page
 * and lower ones to the comment screen. The request arrives as a JSON string in the arguments and
 * is parsed in onCreate; onCreateView reads request_status, sequence_init_date and
 * sequence_waiting_time from it.
 */
package vmh.fragment.zen;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.user.NoteFragment;
import vmh.helpers.social.SocialAccount;

/**
 * Screen displaying a Zen call run by the user.
 * It shows the results in a graphic way with Facebook or Twitter sharing if the call has succeeded.
 */
public class ZenDetailFragment extends VMHFragment {
    private View res;

    /**
     * Parsed from the request argument in onCreate and read by onCreateView.
     */
    private JSONObject request;

    public static ZenDetailFragment newInstance(JSONObject event, JSONObject request) {
        Bundle args = new Bundle(1);
        // Only the request goes into the arguments.
        args.putString("request", request.toString());

        ZenDetailFragment fragment = new ZenDetailFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        titleFromRes(R.string.zennow);
        if (getArguments() != null) {
            try {
                request = new JSONObject(getArguments().getString("request"));
            } catch (JSONException e) {
                Log.e("VMH", "ZenDetailFragment:onCreate", e);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = inflater.inflate(R.layout.zendetailfragment, container, false);
        displayBackFragment();

        try {
            title = "journal";
            updateTitle();
            // The status drives the rest of the screen: succeeded, pending, or any other value,
            // which gets the rejected text.
            String status = request.getString("request_status");

            // Share and call views appear only for a succeeded request.
            res.findViewById(R.id.share).setVisibility(status.equals("succeeded") ? View.VISIBLE : View.GONE);
            res.findViewById(R.id.call).setVisibility(status.equals("succeeded") ? View.VISIBLE : View.GONE);

            TextView stateTextView = (TextView) res.findViewById(R.id.state);
            // For succeeded, this text is replaced further down by the zenterminated string.
            stateTextView.setText(status.equals("succeeded") ? "APPEL ZEN TERMINÉ" : "APPEL ZEN EN COURS");

            TextView dateTextView = (TextView) res.findViewById(R.id.date);
            Calendar initDate = Calendar.getInstance();
            // The date is stored in seconds, so it is multiplied by 1000 into the milliseconds
            // Calendar expects.
            initDate.setTimeInMillis(request.getLong("sequence_init_date") * 1000);
            dateTextView.setText(new SimpleDateFormat("dd MMMM - HH:mm", Locale.getDefault()).format(initDate.getTime()));

            int subWaitingTime = request.getInt("sequence_waiting_time");
            String content = "";

            if (status.equals("succeeded")) {
                stateTextView.setText(getActivity().getString(R.string.zenterminated));
                content = getActivity().getString(R.string.contentzenterminated) + " "
                        + getWait(subWaitingTime) + " "
                        + getActivity().getString(R.string.uselesswait);

                String share_facebook = getActivity().getString(R.string.share_fb_suc1) + " "
                        + getWait(subWaitingTime) + " ";
                String share_twitter = getActivity().getString(R.string.share_twitter_suc1)
                        + " " + getWait(subWaitingTime) + " ";

                // The share texts are built once here and captured by the click listeners below.
                final String fbText = share_facebook + getActivity().getString(R.string.share_fb_suc2_ag2r);
                final String twitterText = share_twitter + getActivity().getString(R.string.share_twitter_suc2_ag2r);

                res.findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialAccount.postFacebook(getActivity(), fbText, null, null);
                    }
                });

                res.findViewById(R.id.twitter).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SocialAccount.postTwitter(getActivity(), twitterText);
                    }
                });

            } else if (status.equals("pending")) {
                content = getActivity().getString(R.string.contentzenpending);

            } else {
                // Any status other than succeeded or pending gets the rejected text, which still
                // reports the waiting time.
                content = getActivity().getString(R.string.contentzenrejected) + " "
                        + getWait(subWaitingTime) + " "
                        + getActivity().getString(R.string.uselesswait);
            }

            TextView text = (TextView) res.findViewById(R.id.description);
            text.setText(content);

            res.findViewById(R.id.call).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        } catch (JSONException e) {
            Log.e("VMH", "ZenDetailFragment:onCreateView", e);
        }

		/* Application grade part */
        int rate = 0;
        // An empty stored grade leaves the bar at 0; otherwise the stored number is parsed.
        if (Utils.getSetting("noteAppli").length() > 0)
            rate = Integer.parseInt(Utils.getSetting("noteAppli"));

        ((RatingBar) res.findViewById(R.id.rating)).setRating(rate);
        ((RatingBar) res.findViewById(R.id.rating)).setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            // The listener is attached after the saved grade is set, so restoring that grade does
            // not open the store or the comment screen.
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // The rating is truncated to a whole number: 3.5 becomes 3 and opens the comment
                // screen, while 4 or 5 open the store.
                int note = (int) rating;
                Utils.setSetting("noteAppli", String.valueOf(note));
                // Good grades open the store page, others open the comment screen
                if (note > 3) {
                    try {
                        // Opens the store listing for this app's package through a market URI; if
                        // no activity can handle it, the exception is caught and nothing happens.
                        getActivity().startActivity(
                                new Intent(Intent.ACTION_VIEW, Uri
                                        .parse("market://details?id=" + Utils.app.getPackageName())));
                    } catch (ActivityNotFoundException anfe) {
                    }
                } else {
                    openFragment(new NoteFragment());
                }
            }
        });

        return res;
    }

    /**
     * Formats a waiting time given in seconds: under 60 it stays in seconds, so 45 gives 45 plus
     * the secondes string; otherwise whole minutes by integer division, so 150 gives 2 plus the
     * minutes string.
     */
    private String getWait(int wait) {
        String res = "";
        if (wait < 60) {
            res = String.valueOf(wait) + " " + getActivity().getString(R.string.secondes);
        } else {
            res = String.valueOf(wait / 60) + " " + getActivity().getString(R.string.minutes);
        }

        return res;
    }
}

/*
 * Shows the account settings screen: editable first name, last name, email and phone, plus two
 * rows of switches for "provider_infos" and "newsletter" messages, one switch for Android
 * notification and one for mail. Text fields are prefilled from stored settings and saved only by
 * the validate button or the Done key of the phone field; any saved change starts a new
 * notification registration. Switch changes are stored at once and pushed by loader 1, while
 * loader 0 fetches channel state when the view is created. Each finished loader calls refresh,
 * which rebuilds the switches from settings, and is then destroyed so the same id can run again.
 */
package vmh.fragment.user;

import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fr.ag2r.serviceclient.R;
import com.kyleduo.switchbutton.SwitchButton;

import helpers.API;
import helpers.Utils;

import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.Campaigns;
import vmh.helpers.Notif;

public class ParamFragment extends VMHFragment implements LoaderManager.LoaderCallbacks<JSONObject> {
    /**
     * Root view inflated in onCreateView; validateParams and buildParam look their fields up
     * through it, so they can only run after the view exists.
     */
    private View res;

    public static ParamFragment newInstance() {
        return new ParamFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        res = inflater.inflate(R.layout.fragment_param, container, false);
        titleFromRes(R.string.params);
        hideBackFragment();
        // Init listener
        res.findViewById(R.id.validparams).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateParams();
            }
        });

        EditText field = (EditText) res.findViewById(R.id.fnameparam);
        // Chains the keyboard's next action through first name, last name, email and phone; the
        // phone field ends the chain and validates on Done instead.
        field.setNextFocusForwardId(R.id.lnameparam);
        field.setText(Utils.getSetting("fname"));

        field = (EditText) res.findViewById(R.id.lnameparam);
        field.setNextFocusForwardId(R.id.emailparam);
        field.setText(Utils.getSetting("lname"));

        field = (EditText) res.findViewById(R.id.emailparam);
        field.setNextFocusForwardId(R.id.telparam);
        field.setText(Utils.getSetting("email"));

        field = (EditText) res.findViewById(R.id.telparam);
        field.setText(Utils.getSetting("caller"));
        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                                          KeyEvent event) {
                // Only the Done action validates; returning false for other actions leaves them to
                // the field's default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    validateParams();
                    return true;
                }
                return false;
            }
        });

        // Sets the switches from stored settings right away, before loader 0 has fetched channel
        // state.
        refresh();

        // Loader 0 fetches channel state in the background; onLoadFinished then refreshes the
        // switches and destroys it.
        getLoaderManager().initLoader(0, null, this);

        return res;
    }

    /**
     * Saves each field that is valid and differs from its stored value, with one toast per saved
     * field. Empty names are ignored, so a name can't be cleared here; an invalid email or phone
     * gets an inline error and keeps its old stored value, while the other fields are still saved.
     */
    private void validateParams() {
        // Get first name
        boolean modified = false;
        EditText field = (EditText) res.findViewById(R.id.fnameparam);
        String text = field.getText().toString();
        if (!text.equals("") && !text.equals(Utils.getSetting("fname"))) {
            Utils.setSetting("fname", text);
            modified = true;
            Toast.makeText(getActivity(), "Prénom sauvegardé", Toast.LENGTH_LONG).show();
        }

        text = ((EditText) res.findViewById(R.id.lnameparam)).getText().toString();
        if (!text.equals("") && !text.equals(Utils.getSetting("lname"))) {
            Utils.setSetting("lname", text);
            modified = true;
            Toast.makeText(getActivity(), "Nom sauvegardé", Toast.LENGTH_LONG).show();
        }

        field = (EditText) res.findViewById(R.id.emailparam);
        String email = field.getText().toString();
        // An email that matches the platform pattern is still refused when it contains a plus sign
        // anywhere.
        if (!Patterns.EMAIL_ADDRESS.matcher(email).matches() || email.contains("+")) { // Display an error if the given email is not valid
            field.setError(getActivity().getString(R.string.bademail));
        } else { // Otherwise, save the email
            field.setError(null);
            if (!email.equals(Utils.getSetting("email"))) {
                Utils.setSetting("email", email);
                modified = true;
                String msg = getActivity().getString(R.string.emailsaved);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }

        field = (EditText) res.findViewById(R.id.telparam);
        String tel = field.getText().toString();
        // Accepts exactly ten digits starting with 0: 0123456789 passes, while 123456789 (nine
        // digits, no leading 0) or a number written with a + prefix fails.
        if (!tel.matches("^0[0-9]{9}$")) {  // Display an error if the given number is not valid
            field.setError(getActivity().getString(R.string.dtmffield1_error));
        } else { // Otherwise, save the number
            field.setError(null);
            if (!tel.equals(Utils.getSetting("caller"))) {
                Utils.setSetting("caller", tel);
                modified = true;
                String msg = getActivity().getString(R.string.numbersaved);
                Toast.makeText(getActivity(), msg, Toast.LENGTH_LONG).show();
            }
        }
        // Register again for notifications when a setting has changed
        if (modified) {
            // Registration is started only when checkPlayServices returns true.
            Notif notif = new Notif(getActivity().getString(R.string.gcm_id), getActivity());
            if (notif.checkPlayServices(getActivity()))
                notif.registerInBackground();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Looks up campaigns for the Account display location each time the screen comes back to
        // the foreground.
        Campaigns.searchCampaigns(Utils.map("display_location", "Account"), this);
    }

    @Override
    public void refresh() {
        super.refresh();
        // Each row's switches are keyed by channel prefix and type, giving the settings
        // android:provider_infos, mail:provider_infos, android:newsletter and mail:newsletter.
        buildParam(R.id.param1, R.string.param1, "provider_infos");
        buildParam(R.id.param2, R.string.param2, "newsletter");
    }

    private void buildParam(int id, int titleRes, final String type) {
        View paramView = res.findViewById(id);
        final SwitchButton snotif = (SwitchButton) paramView.findViewById(R.id.ssms);
        // A switch is on only when the stored value is exactly the string true.
        snotif.setChecked(Utils.getSetting("android:" + type).equals("true"));
        snotif.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stores the new state as true or false, then starts loader 1 to send both
                // channels. Because each finished loader is destroyed, initLoader creates a fresh
                // one here; while one with id 1 still exists, initLoader reuses it instead of
                // starting another.
                Utils.setSetting("android:" + type, String.valueOf(snotif.isChecked()));
                getLoaderManager().initLoader(1, null, ParamFragment.this);
            }
        });
        final SwitchButton smail = (SwitchButton) paramView.findViewById(R.id.smail);
        smail.setChecked(Utils.getSetting("mail:" + type).equals("true"));
        smail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.setSetting("mail:" + type, String.valueOf(smail.isChecked()));
                getLoaderManager().initLoader(1, null, ParamFragment.this);
            }
        });
    }

    @Override
    public Loader<JSONObject> onCreateLoader(int id, Bundle args) {
        switch (id) {
            case 0:
                // Loader 0 calls getChannel for both channels and returns null; only its
                // completion matters, as it triggers refresh.
                return new AsyncTaskLoader<JSONObject>(getActivity()) {
                    public JSONObject loadInBackground() {
                        API.getChannel("android");
                        API.getChannel("mail");
                        return null;
                    }

                    protected void onStartLoading() {
                        // forceLoad is needed because AsyncTaskLoader does not run
                        // loadInBackground by itself when started.
                        forceLoad();
                    }
                };
            case 1:
                return new AsyncTaskLoader<JSONObject>(getActivity()) {
                    // Loader 1 sends both channels with setChannel, whichever switch changed.
                    public JSONObject loadInBackground() {
                        API.setChannel("android");
                        API.setChannel("mail");
                        return null;
                    }

                    protected void onStartLoading() {
                        forceLoad();
                    }
                };
            default:
                // This fragment requests no other loader ids.
                return null;
        }
    }

    @Override
    public void onLoadFinished(Loader<JSONObject> loader, JSONObject data) {
        refresh();
        // Destroying the loader after each run lets the next initLoader with the same id create a
        // new loader and load again, instead of handing back the finished one.
        getLoaderManager().destroyLoader(loader.getId());
    }

    @Override
    public void onLoaderReset(Loader<JSONObject> loader) {
    }
}

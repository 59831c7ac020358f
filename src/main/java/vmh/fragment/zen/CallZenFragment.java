/*
 * Collects the caller's phone number for a Zen callback, prefilled from the stored caller setting,
 * and then either moves on to slot selection or sends the request at once. The ZenCall travels as
 * its serialized data in the fragment arguments and is rebuilt in onCreate, so the screen can be
 * recreated from its arguments alone. A valid number is also written back to the caller setting.
 */
package vmh.fragment.zen;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.util.HashMap;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.ZenCall;

/**
 * Displays instructions to request a Zen callback.
 */
public class CallZenFragment extends VMHFragment {
    private ZenCall zenCall;
	private ProgressDialog progress = null;

    public static CallZenFragment newInstance(ZenCall zenCall) {
        Bundle args = new Bundle();
        // Only the ZenCall's data is stored, as a string; onCreate deserializes it back into a
        // ZenCall.
        args.putString("zenCall", zenCall.getData().toString());

        CallZenFragment fragment = new CallZenFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        zenCall = (ZenCall) ZenCall.deserialize(getArguments().getString("zenCall"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View res = inflater.inflate(R.layout.fragment_callzen, container, false);
        displayBackFragment();

        title = zenCall.getNumber().getSkill();

        // Pairs each text view id with the string resource shown in it; the strings are rendered
        // as HTML so any markup in them is displayed formatted.
        int rows[][] = {
                {R.id.zeninst2, R.string.zeninst2},
                {R.id.zeninst3, R.string.zeninst3},
                {R.id.zeninst4, R.string.zeninst4}
        };

        for (int i = 0; i < rows.length; i++) {
            TextView textView = (TextView) res.findViewById(rows[i][0]);
            textView.setText(Html.fromHtml(getString(rows[i][1])));
        }

        EditText field = (EditText) res.findViewById(R.id.edit);
        field.setText(Utils.getSetting("caller"));

        Button button = (Button) res.findViewById(R.id.valid);
        // When the call offers time slots, the button reads as a next step, since the request is
        // then sent later from ZenFormFragment.
        button.setText(zenCall.getTimeslots() != null ? R.string.next : R.string.zenbutton);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                EditText field = ((EditText) res.findViewById(R.id.edit));
                String caller = field.getText().toString();
                // Same rule as the settings screen: exactly ten digits starting with 0. A failing
                // number shows an inline error and nothing is saved or sent.
                if (!caller.matches("^0[0-9]{9}$")) {
                	field.setError(getActivity().getString(R.string.dtmffield1_error));
                	return;
                } else {
                	Utils.setSetting("caller", caller);
                    HashMap<String,String> params = new HashMap<String,String>();
                    params.put("caller", caller);
                    // The request parameters are just the caller number and the ZenCall's code.
                    params.put("code",zenCall.getCode());

                    if (zenCall.getTimeslots() != null){
                    	openFragment(ZenFormFragment.newInstance(zenCall, params));
                    } else {
                    	progress = new ProgressDialog(getActivity());
            			progress.setMessage(getActivity().getString(R.string.sending));
            			progress.show();
                        // The progress dialog shown just above is handed to sendZen together with
                        // this fragment.
                        zenCall.sendZen(params, CallZenFragment.this, progress);
                    }
                }
            }
        });

        return res;
    }

}

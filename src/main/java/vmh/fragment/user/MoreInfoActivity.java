/*
 * Asks the user to choose yes or no for ads and for cookies, and closes once both choices are
 * made. Each radio handler stores its choice through VMHCookies, then refreshClose renews cookies
 * and leaves as soon as both pairs have a selection. The close button stays dimmed and disabled
 * until then. Back goes through the same check, so the screen cannot be left without both answers.
 */
package vmh.fragment.user;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;

import com.fr.ag2r.serviceclient.R;

import helpers.VMHCookies;

public class MoreInfoActivity extends AppCompatActivity {

	private RadioButton adsYes;
	private RadioButton adsNo;
	private RadioButton cookiesYes;
	private RadioButton cookiesNo;
	private ImageButton close;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_more_info);

		adsYes = (RadioButton) findViewById(R.id.adsYes);
		adsNo = (RadioButton) findViewById(R.id.adsNo);
		cookiesYes = (RadioButton) findViewById(R.id.cookiesYes);
		cookiesNo = (RadioButton) findViewById(R.id.cookiesNo);
		close = (ImageButton) findViewById(R.id.close);

		refreshClose();
	}

	public void adsYesPressed(View v) {
		VMHCookies.activateAds(adsYes.isChecked());

		refreshClose();
	}

	public void adsNoPressed(View v) {
		// A checked "no" button sends false, the opposite of its state.
		VMHCookies.activateAds(!adsNo.isChecked());

		refreshClose();
	}

	public void cookiesYesPressed(View v) {
		VMHCookies.activateCookies(cookiesYes.isChecked());

		refreshClose();
	}

	public void cookiesNoPressed(View v) {
		VMHCookies.activateCookies(!cookiesNo.isChecked());

		refreshClose();
	}

	@Override
	public void onBackPressed() {
		close(null);
	}

	public void refreshClose() {
		// Finishes the screen right away once both choices are made, without waiting for the close
		// button.
		if(isValid()) {
			VMHCookies.renewCookies();
			super.onBackPressed();
		}
		close.setEnabled(isValid());
		// Dimmed to 0.4 opacity while a choice is missing.
		close.setAlpha(isValid() ? 1f : 0.4f);
	}

	public void close(View v) {
		if(isValid()) {
			VMHCookies.renewCookies();
			super.onBackPressed();
		}
	}

	public boolean isValid() {
		return (adsYes.isChecked() || adsNo.isChecked()) && (cookiesYes.isChecked() || cookiesNo.isChecked());
	}
}

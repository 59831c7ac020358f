/*
 * Shows the call screen for one number: a header with the number and its pricing, a wait-level
 * indicator, an optional timeslot dialog and a call button. The wait level is first estimated from
 * stored timeslots. NumberAPITask then replaces it with the server's "attente" value, or
 * recomputes the estimate when the request returns nothing. Calling needs CALL_PHONE; once it is
 * granted, makeCall reports the event, posts a notification that leads back to MainActivity for a
 * vote, and opens the dialer. The arguments read in onCreate are the ones newInstance stores.
 */
package vmh.fragment.numbers;

import android.Manifest;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.API;
import helpers.Utils;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.helpers.CustomTypefaceSpan;
import vmh.helpers.TimeslotGraph;
import vmh.models.Timeslot;
import vmh.models.VMHNumber;

public class CallFragment extends VMHFragment {
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// number is looked up once here, and every later step relies on it.
		int numberId = getArguments().getInt("number_id");
		france = getArguments().getBoolean("france");
		number = VMHNumber.getNumber(numberId);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.fragment_call, container, false);

		displayBackFragment();
		title = number.getSkill();

		String tarif = number.getPricing();
		String text = getString(R.string.call_subtitle, number.getNumber(), "");
		((TextView)view.findViewById(R.id.header)).setText(text);

		// Appends the pricing after a space and styles only that tail. Example: a 20-character
		// text with a 4-character pricing gives spans from 20 to 25, covering the space and the
		// pricing, drawn smaller, light grey and in the BOOK typeface.
		SpannableString spanText = new SpannableString(text + " " + tarif);

		spanText.setSpan(new CustomTypefaceSpan("", MainActivity.BOOK), text.length(), text.length() + tarif.length() + 1, Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
		spanText.setSpan(new RelativeSizeSpan(.75f), text.length(), text.length() + tarif.length() + 1, 0);
		spanText.setSpan(new ForegroundColorSpan(Color.parseColor("#c9c9c9")), text.length(), text.length() + tarif.length() + 1, 0);

		((TextView)view.findViewById(R.id.header)).setText(spanText, TextView.BufferType.SPANNABLE);

		// Reported each time the view is created, including on return from the back stack.
		API.sendEvent("number_consult", number.getId());

		((Button)view.findViewById(R.id.call)).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v)
			{
				makeCall();
			}
		});

		// The waiting-time dialog is offered only when the number has stored timeslots; otherwise
		// the row is hidden.
		if (Timeslot.getTimeslots(number.getId()).size() > 0) {
			view.findViewById(R.id.wait_row).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v)
				{
					final Dialog dialog = new Dialog(getActivity(), android.R.style.Theme_Light);
					dialog.setCancelable(true);
					dialog.setCanceledOnTouchOutside(false);
					dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
					dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

					ViewGroup layout = (ViewGroup)LayoutInflater.from(getActivity()).inflate(R.layout.timeslot_dialog, null);
					((TimeslotGraph)layout.findViewById(R.id.graph)).configure(getActivity(), layout, number.getId());
					layout.findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v)
						{
							dialog.cancel();
						}
					});
					dialog.setContentView(layout);
					dialog.show();
				}
			});
		}
		else {
			view.findViewById(R.id.wait_row).setVisibility(View.GONE);
		}

		// The first display uses the level from stored timeslots; NumberAPITask later redraws the
		// same views with the server's value.
		buildAttente(inflater, view, computeAttente());
		new NumberAPITask(inflater, view).execute(number.getId());
		return view;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}

	private void buildAttente(LayoutInflater inflater, View view, int attente)
	{
		int attente_id[] = {
				R.id.colorattente1,
				R.id.colorattente2,
				R.id.colorattente3
		};

		LinearLayout attente_layout = (LinearLayout)view.findViewById(R.id.attente);
		for (int i = 0; i < 3; i++) {
			// Levels 1 to 3 select one of the three indicators. Level 0 selects none, shows
			// "closed" and disables the call button; a level above 0 undoes that.
			attente_layout.findViewById(attente_id[i]).setSelected(attente == i + 1);
		}

		((TextView)view.findViewById(R.id.textattente)).setText(Utils.app.getString(attente == 0 ? R.string.closed : R.string.wait_level));
		Button call_button = (Button)view.findViewById(R.id.call);
		call_button.setEnabled(attente != 0);
		call_button.setTextColor(Utils.app.getResources().getColor(attente == 0 ? R.color.disable : R.color.white));
	}

	private int computeAttente()
	{
		Calendar now = GregorianCalendar.getInstance();
		now.setFirstDayOfWeek(Calendar.MONDAY);

		int day = now.get(Calendar.DAY_OF_WEEK);
		// Minutes since midnight: 14:30 gives 870, which is compared inclusively with each slot's
		// start and end.
		int time = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);

		// DAY_OF_WEEK runs from Sunday = 1 to Saturday = 7 whatever the first day of the week is
		// set to. Sunday gives -1, moved to 6 as TimeslotGraph does.
		int weekDay = (day - 2); // 0 == lundi
		if (weekDay < 0)
			weekDay += 7;

		int level = 0;
		// When several slots cover the current minute, the last one in the list wins; when none
		// does, the level stays 0, which buildAttente shows as closed.
		for (Timeslot ts : Timeslot.getTimeslots(number.getId())) {
			if (ts.getDay() == weekDay && ts.getStartTime() <= time && ts.getEndTime() >= time) {
				level = ts.getLevel();
			}
		}

		return level;
	}

	private void makeCall()
	{
		// Set before the permission check: requestPermissions delivers its result to the activity,
		// which can reach this fragment through the static callerFragment.
		MainActivity.callerFragment = this;

		if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
			ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CALL_PHONE}, MY_PERMISSIONS_CALL);
		}
		else {
			API.sendEvent("dial", number.getId());
			// The notification reopens MainActivity with ACTION_VOTE and this number's id.
			NotificationCompat.Builder mBuilder =
					new NotificationCompat.Builder(getActivity())
							.setSmallIcon(R.drawable.notif)
							.setContentTitle(getActivity().getString(R.string.app_name))
							.setContentText(getActivity().getString(R.string.notifvote_text))
							.setAutoCancel(true)
							.setDefaults(Notification.DEFAULT_LIGHTS);

			Bundle args = new Bundle(1);
			args.putInt("type", MainActivity.ACTION_VOTE);
			args.putInt("number_id", number.getId());

			Intent intent = new Intent(getActivity(), MainActivity.class);
			intent.putExtras(args);
			// CLEAR_TOP with SINGLE_TOP hands the intent to an existing MainActivity at the top of
			// the task, so a second one isn't stacked.
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// FLAG_CANCEL_CURRENT drops an earlier pending intent for the same request, so the
			// extras carry this number.
			PendingIntent pi = PendingIntent.getActivity(getActivity(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
			mBuilder.setContentIntent(pi);

			NotificationManager mNotifyMgr =
					(NotificationManager)getActivity().getSystemService(Context.NOTIFICATION_SERVICE);

			// With the fixed id 1, each call replaces the previous notification instead of adding
			// another.
			mNotifyMgr.notify(1, mBuilder.build());

			String phone;
			// A non-empty dialer string is dialed in place of the displayed number.
			if (number.getDialer().equals("")) {
				phone = number.getNumber();
			}
			else {
				phone = number.getDialer();
			}

			Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone));
			startActivity(dialIntent);
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode) {
			case MY_PERMISSIONS_CALL: {
				// After a grant, makeCall runs again and this time takes the dialing branch. A
				// refusal, or an empty result as when the request is interrupted, shows an alert.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					makeCall();
				}
				else {
					Utils.alert(getActivity(), "Erreur", "Vous n'avez pas autorisé l'envoi d'appels", null);
				}
			}
		}
	}

	public static CallFragment newInstance(int number_id, boolean france)
	{
		Bundle args = new Bundle(1);
		args.putInt("number_id", number_id);
		args.putBoolean("france", france);

		CallFragment fragment = new CallFragment();
		fragment.setArguments(args);

		return fragment;
	}

	private VMHNumber number;
	private boolean france;
	private static final int MY_PERMISSIONS_CALL = 3800;

	private class NumberAPITask extends AsyncTask<Integer, Void, JSONObject> {
		public NumberAPITask(LayoutInflater inflater, View parent)
		{
			this.inflater = inflater;
			this.parent = parent;
		}

		@Override
		protected JSONObject doInBackground(Integer... args)
		{
			// Returns null once the fragment is detached, and onPostExecute then handles it like a
			// failed request.
			if (getActivity() != null) {
				return API.numberInfos(args[0]);
			}
			else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONObject result)
		{
			if (result != null) {
				try {
					buildAttente(inflater, parent, result.getInt("attente"));
				}
				catch (JSONException e) {
					// A result without an int "attente" is only logged, so the earlier estimate
					// stays on screen.
					Log.e("VMH", "CallFragment:NumberAPITask:onPostExecute", e);
				}
			}
			else {
				buildAttente(inflater, parent, computeAttente());
			}
		}

		private final LayoutInflater inflater;
		private final View parent;
	}
}

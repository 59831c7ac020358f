/*
 * Keeps one shared list of contracts for the signed-in account, loaded from settings at start and
 * refreshed from the server through GBHTTP. configure either fetches directly or logs in first,
 * and under AG2R creates the account with derived credentials when login fails. Network work runs
 * on new threads, and callbacks are posted to the activity's UI thread. A successful fetch saves
 * the list, broadcasts UPDATE_ACTION and calls subscribe, which polls contracts still fetching
 * every three seconds until none are left or three minutes pass. Static helpers handle stored
 * credentials, tracking calls, MD5 hex and a spinner animation.
 */
package helpers.gb;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import helpers.Encryption;
import helpers.Utils;
import helpers.VMHHTTP;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GBUtils {

	/**
	 * The only instance, since the constructor is private; fetchContracts uses INST and
	 * GBUtils.this interchangeably for this same object.
	 */
	public final static GBUtils INST = new GBUtils();

	public JSONArray suppliers;
	/**
	 * Copy-on-write so the refresh timer thread can iterate while a fetch thread clears and
	 * refills the list; each loop over it sees a snapshot.
	 */
	public final List<GBContract> contracts = new CopyOnWriteArrayList<>();
	/**
	 * Counts consecutive fetch failures; reset to 0 on success and used in fetchFailure handling
	 * to cap retries at three.
	 */
	private int fetchFailure = 0;

	private GBUtils() {
		// Restores the contracts written by saveContracts; on a parse error the entries added so
		// far are kept and the rest are dropped.
		String contractsS = Utils.getSetting("GBContracts");
		if (contractsS != null && contractsS.length() > 0) {
			try {
				JSONArray data = new JSONArray(contractsS);
				contracts.clear();
				for (int i = 0; i < data.length(); i++) {
					contracts.add(new GBContract(data.getJSONObject(i)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	private Timer timerRefresh;
	private Timer timerCancelRefresh;
	/**
	 * Each call restarts the three-minute countdown that stops polling, while the refresh timer is
	 * created only when none is running, so repeated calls never stack pollers.
	 */
	public void subscribe() {
		if (timerCancelRefresh != null) {
			timerCancelRefresh.cancel();
			timerCancelRefresh = null;
		}
		timerCancelRefresh = new Timer();
		timerCancelRefresh.schedule(new TimerTask() {
			@Override
			public void run() {
				unsubscribe();
			}
		}, 3 * 60 * 1000);
		// Period 3000 ms with no initial delay, so the first refetch runs at once.
		if (timerRefresh == null) {
			timerRefresh = new Timer();
			timerRefresh.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					refetch();
				}
			}, 0, 3000);
		}
	}

	/**
	 * Stops only the polling timer; the countdown timer may still fire later and then finds
	 * nothing to cancel.
	 */
	private void unsubscribe() {
		if (timerRefresh != null) {
			timerRefresh.cancel();
			timerRefresh = null;
		}
	}

	/**
	 * Runs on the timer thread: refetches every contract still marked fetching and stops polling
	 * once none is, so polling can end before the three-minute limit.
	 */
	private void refetch() {
		boolean required = false;
		for (GBContract c : contracts) {
			if (c.isFetching()) {
				required = true;
				c.refetch(null, null, null);
			}
		}
		if (!required) {
			unsubscribe();
		}
	}

	public void configure(final Activity activity, final Runnable success, final Runnable failure) {
		if (GBHTTP.isLogged()) {
			fetchContracts(activity, success, failure);
		} else {
			// On login failure, accounts not under AG2R just report failure; under AG2R the
			// account is created with the derived id and password and login is retried once, with
			// the caller's own failure callback, so a second failure ends the chain.
			login(activity, success, new Runnable() {
				@Override
				public void run() {
					// Auto register
					if (!Utils.is_AG2R()) {
						if (activity != null && failure != null) {
							activity.runOnUiThread(failure);
						}
						return;
					}
					new Thread() {
						@Override
						public void run() {
							try {
								// The result of account creation is ignored, errors included;
								// login runs afterwards either way, so an account that already
								// exists still gets a login attempt.
								GBHTTP.requestSuccess(GBHTTP.GBMethod.POST, "user-account", Utils.map(
										"email", GBUtils.getId().replace("+", "%2B"),
										"password1", getPassword(),
										"password2", getPassword(),
										"referer", Utils.constants.getGBReferrer(),
										"referral_code", Utils.constants.getGBReferralCode()
								));
							} catch (Exception e) {
								e.printStackTrace();
							}
							login(activity, success, failure);
						}
					}.start();
				}
			});
		}
	}

	private void login(final Activity activity, final Runnable success, final Runnable failure) {
		new Thread() {
			@Override
			public void run() {
				try {
					// The plus sign in the id is sent pre-encoded as %2B.
					JSONObject res = GBHTTP.requestObject(GBHTTP.GBMethod.PUT, "login", Utils.map(
							"email", GBUtils.getId().replace("+", "%2B"),
							"password", getPassword()
					));
					// A null response, success not true, or no data field all count as failure and
					// go to the catch; data holds the session token.
					if (res == null || !res.optBoolean("success", false) || !res.has("data")) {
						throw new Exception();
					}
					GBHTTP.setToken(res.optString("data"));
					fetchContracts(activity, success, failure);
				} catch (Exception e) {
					e.printStackTrace();
					if (activity != null && failure != null) {
						activity.runOnUiThread(failure);
					}
				}
			}
		}.start();
	}

	private void fetchContracts(final Activity activity, final Runnable success, final Runnable failure) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Ids held before this fetch, compared below to spot contracts that are new.
					ArrayList<String> oldContracts = new ArrayList<>();
					for (int i = 0; i < INST.contracts.size() ; i++) {
						oldContracts.add(INST.contracts.get(i).getId());
					}

					JSONObject res = GBHTTP.requestObject(GBHTTP.GBMethod.GET, "user-contracts", null);
					if (res == null || !res.has("success") || !res.optBoolean("success", false)) {
						throw new Exception();
					}
					fetchFailure = 0;
					// The list is rebuilt from scratch: contracts absent from the response are
					// dropped, and entries of data without a contracts array are skipped.
					GBUtils.this.contracts.clear();
					if (res.has("data")) {
						JSONArray data = res.optJSONArray("data");
						for (int i = 0; i < data.length(); i++) {
							if (!data.optJSONObject(i).has("contracts")) {
								continue;
							}
							JSONArray contracts = data.optJSONObject(i).optJSONArray("contracts");
							for (int j = 0; j < contracts.length(); j++) {
								GBUtils.this.contracts.add(new GBContract(contracts.optJSONObject(j)));
							}
						}
					}

					// Track contracts that were not known before this fetch
					for (int j = 0; j < INST.contracts.size() ; j++) {
						boolean contain = false;
						for (int h = 0; h < oldContracts.size(); h++) {
							if (INST.contracts.get(j).getId().equals(oldContracts.get(h))) {
								contain = true;
								break;
							}
						}
						// Example: old ids [a, b] and new list [b, c] send ContractCreated for c
						// only; a disappears without any tracking call.
						if (!contain) {
							INST.contracts.get(j).sendVMHTracking("ContractCreated");
						}
					}

					// Saving, polling and the UPDATE_ACTION broadcast all happen before suppliers
					// are loaded, so listeners can run before suppliers is set.
					saveContracts();
					subscribe();
					Utils.app.sendBroadcast(new Intent(UPDATE_ACTION));
					if (Utils.is_VMH()) {
						suppliers = GBHTTP.requestArray(GBHTTP.GBMethod.GET, "available-suppliers", null);
					}
					if (activity != null && success != null) {
						activity.runOnUiThread(success);
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Retries by calling configure again, without callbacks, at most three times
					// in a row: fetchFailure goes 0, 1, 2, 3 and then retrying stops until a
					// success resets it. The caller's failure callback still runs on every
					// failure.
					if (fetchFailure < 3) {
						fetchFailure++;
						configure(activity, null, null);
					}
					if (activity != null && failure != null) {
						activity.runOnUiThread(failure);
					}
				}
			}
		}.start();
	}

	/**
	 * Returns the first supplier whose identifier equals the argument, or null when suppliers are
	 * not loaded or none match; entries lacking an identifier compare as N/A.
	 */
	public JSONObject findSupplier(String supplier) {
		if (suppliers == null) {
			return null;
		}
		for (int i = 0; i < suppliers.length(); i++) {
			if (suppliers.optJSONObject(i).optString("identifier", "N/A").equals(supplier)) {
				return suppliers.optJSONObject(i);
			}
		}
		return null;
	}

	/*
	 * Persistence
	 */
	protected void saveContracts() {
		putStaticData();
		JSONArray saved = new JSONArray();
		for (GBContract c : contracts) {
			saved.put(c);
		}
		// Stored under GBContracts, the key the constructor reads at start.
		Utils.setSetting("GBContracts", saved.toString());
	}

	/*
	 * Utils
	 */
	public static String getId() {
		// Under AG2R the id is built from the device's Android ID, so it is the same on every call
		// on that device; otherwise the login saved by writeCredentials is decrypted.
		return Utils.is_AG2R() ?
				"client+" + Utils.getAndroidID() + "@accounts.example" :
				Encryption.decrypt(PreferenceManager.getDefaultSharedPreferences(Utils.app).getString("GBLogin", ""));
	}

	public static String getPassword() {
		// Under AG2R the password is the MD5 hex of the Android ID followed by a fixed string, so
		// account creation and login derive the same value.
		return Utils.is_AG2R() ?
				md5((Utils.getAndroidID() + "PASSWORD_SALT_PLACEHOLDER").getBytes()) :
				Encryption.decrypt(PreferenceManager.getDefaultSharedPreferences(Utils.app).getString("GBPwd", ""));
	}

	public static void writeCredentials(String user, String pwd) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Utils.app).edit();
		editor.putString("GBLogin", Encryption.encrypt(user));
		editor.putString("GBPwd", Encryption.encrypt(pwd));
		// commit writes synchronously, so getId and getPassword read the new values as soon as
		// this returns.
		editor.commit();
	}

	public static void logout() {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(Utils.app).edit();
		editor.remove("GBLogin");
		editor.remove("GBPwd");
		editor.commit();
		// Clears stored credentials before GBHTTP.logOff; the contracts held in memory are left as
		// they are.
		GBHTTP.logOff();
	}

	public static String md5(byte[] input) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			md.update(input);

			StringBuilder sb = new StringBuilder();
			for (byte b : md.digest()) {
				// b & 0xff turns the signed byte into 0 to 255, e.g. -1 becomes 255 and prints ff;
				// a byte of 10 prints a and is padded to 0a, so the result is always 32 hex
				// characters.
				String h = Integer.toHexString(b&0xff);
				while (h.length() < 2) {
					h = "0" + h;
				}
				sb.append(h);
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		// Reached only when MD5 is unavailable.
		return "";
	}


	/**
	 * Statuses in this list are sent with PUT, any other status with POST.
	 */
	static final List<String> puted = Arrays.asList("ContractCreated", "ViewContractOpened", "ContractCredentialsOK", "ContractCredentialsError", "ContractDataOK", "ContractDataError");
	public static void sendVMHTracking(final String status, final String supplier, final String identifier) {
		new Thread() {
			@Override
			public void run() {
				// Example: supplier s1 and identifier 42 give greenbureau-data/s1/42/; an
				// identifier without a supplier is ignored.
				String path = "greenbureau-data/";
				if (supplier != null) {
					path += supplier + "/";
					if (identifier != null) {
						path += identifier + "/";
					}
				}
				try {
					VMHHTTP.requestSuccess(
							puted.contains(status) ? "PUT" : "POST",
							path,
							Utils.map(
									"status", status,
									"referer", Utils.constants.getGBReferrer(),
									"referral_code", Utils.constants.getGBReferralCode()
							),
							null
					);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	public final static String UPDATE_ACTION = "GB_UPDATE_CONTRACTS";

	public static void rotate(final View v) {
		// Returns when the view already has an animation, so repeated calls do not restart the
		// spin.
		if (v.getAnimation() != null) {
			return;
		}
		// Pivot at the view's centre, one full turn per second at constant speed, repeated without
		// end.
		RotateAnimation rotate = new RotateAnimation(0f, 360f, RotateAnimation.RELATIVE_TO_SELF, 0.5f, RotateAnimation.RELATIVE_TO_SELF, 0.5f);
		rotate.setDuration(1000);
		rotate.setInterpolator(new LinearInterpolator());
		rotate.setRepeatCount(RotateAnimation.INFINITE);
		rotate.setRepeatMode(RotateAnimation.RESTART);
		v.startAnimation(rotate);
	}


	private void putStaticData() {
	}
}

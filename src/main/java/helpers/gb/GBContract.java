/*
 * A contract record that is itself the JSON object holding the server's fields, with helpers that
 * read those fields and actions that change the contract remotely. rename, delete and rescrape
 * each show a progress dialog, call GBHTTP on a worker thread against getRoute(), and then refresh
 * state: rename and rescrape through refetch, delete through GBUtils.INST.configure. refetch
 * replaces this object's fields in place via reload and saves the shared list through
 * GBUtils.INST. Successful paths broadcast GB_UPDATE_CONTRACTS so listeners can redraw, and the
 * success and failure callbacks are optional and may be null.
 */
package helpers.gb;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import helpers.Utils;
import helpers.gb.GBHTTP.GBMethod;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GBContract extends JSONObject {

	public GBContract(JSONObject contract) { reload(contract); }

	/**
	 * Replaces every field with those of contract while keeping this object's identity, so every
	 * holder of the reference sees the new data. Keys are copied into a list before removal
	 * because removing through the live key iterator could fail mid-loop. A null contract leaves
	 * the object empty, and putOpt skips null values.
	 */
	public void reload(JSONObject contract) {
		Iterator<String> iterator = this.keys();
		ArrayList<String> keys = new ArrayList<String>();
		while (iterator.hasNext())
			keys.add(iterator.next());
		for (String key : keys)
			this.remove(key);

		if (contract == null)
			return;
		iterator = contract.keys();
		while (iterator.hasNext()) {
			String key = iterator.next();
			try {
				this.putOpt(key, contract.opt(key));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getId() { return this.optString("identifier"); }
	
	/**
	 * Asks for a new custom name, sends a PUT with action rename, then refetches so this object
	 * picks up the stored custom_name. Callbacks run on the UI thread: through refetch on success,
	 * and through runOnUiThread when the request fails or throws.
	 */
	public void rename(final Activity activity, final Runnable success, final Runnable failure) {
		final EditText text = new EditText(activity);
		AlertDialog alert = new AlertDialog.Builder(activity).setTitle("Renommer le contrat").setView(text)
				.setNegativeButton("Annuler", null).setPositiveButton("Renommer", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Hides the keyboard that the OnShowListener opened, before the dialog
						// closes.
						activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
						final String name = text.getText().toString();
						// An empty name is refused locally with a toast, and neither callback
						// runs.
						if (name.equals("")) {
							Toast.makeText(activity, "Impossible d'attribuer un nom vide!", Toast.LENGTH_LONG).show();
						} else {
							final ProgressDialog progress = new ProgressDialog(activity);
							progress.setMessage("Chargement en cours...");
							progress.show();
							new Thread() {
								@Override
								public void run() {
									try {
										boolean res = GBHTTP.requestSuccess(GBMethod.PUT, getRoute()
												, Utils.map("identifier", GBContract.this.getId(), "action", "rename", "custom_name", name));
										// requestSuccess throws on HTTP errors, so both this throw
										// and those exceptions end in the catch that shows the
										// error alert.
										if (!res) {
											throw new Exception();
										} else {
											GBContract.this.refetch(activity, new Runnable() {
												@Override
												public void run() {
													progress.cancel();
													Utils.app.sendBroadcast(new Intent("GB_UPDATE_CONTRACTS"));
													if (success != null)
														success.run();
												}
											}, new Runnable() {
												@Override
												public void run() {
													progress.cancel();
													Utils.alert(activity, "Erreur", "Le contrat n'a pas pu être renommé !", null);
													if (failure != null)
														failure.run();
												}
											});
										}
									} catch (Exception e) {
										e.printStackTrace();
										activity.runOnUiThread(new Runnable() {
											@Override
											public void run() {
												progress.cancel();
												Utils.alert(activity, "Erreur", "Le contrat n'a pas pu être renommé !", null);
												if (failure != null)
													failure.run();
											}
										});
									}
								}
							}.start();
						}
					}
				}).create();
		// Focuses the field and opens the keyboard once the dialog is shown, so the user can type
		// at once.
		alert.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				text.requestFocus();
				InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(text, InputMethodManager.SHOW_IMPLICIT);
			}
		});
		alert.show();
	}
	
	/**
	 * After confirmation, sends DELETE on getRoute() and reloads the whole contract list through
	 * GBUtils.INST.configure to check the result.
	 */
	public void delete(final Activity activity, final Runnable success, final Runnable failure) {
		new AlertDialog.Builder(activity).setTitle("Confirmation").setMessage("Êtes vous sûre de vouloir supprimer le contrat ?")
			.setNegativeButton("Annuler", null).setPositiveButton("Supprimer", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					final ProgressDialog progress = new ProgressDialog(activity);
					progress.setMessage("Chargement en cours...");
					progress.show();
					new Thread() {
						@Override
						public void run() {
							try {
								boolean res = GBHTTP.requestSuccess(GBMethod.DELETE, getRoute(), null);
								if (!res)
									throw new Exception();
								else {
									Utils.app.sendBroadcast(new Intent("GB_UPDATE_CONTRACTS"));
									GBUtils.INST.configure(activity, new Runnable() {
										@Override
										public void run() {
											progress.cancel();
											// A contract still listed after the reload is treated
											// as not yet removed: the user is told deletion is
											// under way, failure runs, and the method returns
											// without calling subscribe.
											for (GBContract contract : GBUtils.INST.contracts)
												if (contract.getId().equals(GBContract.this.getId())) {
													Utils.alert(activity, "Confirmation", "Suppression du contrat en cours."
															, null);
													if (failure != null)
														failure.run();
													return;
												}
											Utils.app.sendBroadcast(new Intent("GB_UPDATE_CONTRACTS"));
											if (success != null)
												success.run();
											GBUtils.INST.subscribe();
										}
									}, new Runnable() {
										@Override
										public void run() {
											progress.cancel();
											Utils.alert(activity, "Erreur", "Le contrat n'a pas pu être supprimé !", null);
											if (failure != null)
												failure.run();
											GBUtils.INST.subscribe();
										}
									});
								}
							} catch (Exception e) {
								e.printStackTrace();
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										progress.cancel();
										Utils.alert(activity, "Erreur", "Le contrat n'a pas pu être supprimé !", null);
										if (failure != null)
											failure.run();
									}
								});
							}
						}
					}.start();
				}
		}).create().show();
	}

	/**
	 * Fetches all contracts with GET on getRoute() and reloads this object from the entry whose
	 * identifier matches getId(), then saves through GBUtils.INST. The response must carry success
	 * true; anything else, or an exception such as a null domain entry, runs failure.
	 */
	public void refetch(final Activity activity, final Runnable success, final Runnable failure) {
		new Thread() {
			@Override
			public void run() {
				try {
					JSONObject res = GBHTTP.requestObject(GBMethod.GET, getRoute(), null);
					if (res == null || !res.has("success") || !res.optBoolean("success"))
						throw new Exception();
					// data is an array of domains, each with a contracts array; e.g. data
					// [{contracts:[{identifier:'c1'}]}] reloads this object only when getId() is
					// 'c1'.
					JSONArray domains = res.optJSONArray("data");
					if (domains != null)
						for (int i = 0; i < domains.length(); i++) {
							JSONArray contracts = domains.optJSONObject(i).optJSONArray("contracts");
							if (contracts != null)
								for (int j = 0; j < contracts.length(); j++) {
									if (contracts.optJSONObject(j).optString("identifier").equals(GBContract.this.getId())) {
										reload(contracts.optJSONObject(j));
										GBUtils.INST.saveContracts();
									}
								}
						}
					// The broadcast goes out even when no entry matched, in which case this object
					// is left unchanged.
					Utils.app.sendBroadcast(new Intent("GB_UPDATE_CONTRACTS"));
					// Callbacks are posted only when an activity is given; markAllAsRead passes
					// null to refresh silently.
					if (activity != null && success != null)
						activity.runOnUiThread(success);
				} catch (Exception e) {
					e.printStackTrace();
					if (activity != null && failure != null)
						activity.runOnUiThread(failure);
				}
			}
		}.start();
	}


	/**
	 * Sends POST on getRoute() and then refetches the contract; GBUtils.INST.subscribe runs at the
	 * end of every outcome, success or failure.
	 */
	public void rescrape(final Activity activity, final Runnable success, final Runnable failure) {
		final ProgressDialog progress = new ProgressDialog(activity);
		progress.setMessage("Chargement en cours...");
		progress.show();
		new Thread() {
			@Override
			public void run() {
				try {
					boolean res = GBHTTP.requestSuccess(GBMethod.POST, getRoute(), null);
					Utils.app.sendBroadcast(new Intent("GB_UPDATE_CONTRACTS"));
					if (!res)
						throw new Exception();
					else {
						GBContract.this.refetch(activity, new Runnable() {
							@Override
							public void run() {
								progress.cancel();
								Utils.app.sendBroadcast(new Intent("GB_UPDATE_CONTRACTS"));
								if (success != null)
									success.run();
								GBUtils.INST.subscribe();
							}
						}, new Runnable() {
							@Override
							public void run() {
								progress.cancel();
								Utils.alert(activity, "Erreur", "Le contrat n'a pas pu être actualisé !", null);
								if (failure != null)
									failure.run();
								GBUtils.INST.subscribe();
							}
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
					activity.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							progress.cancel();
							Utils.alert(activity, "Erreur", "Le contrat n'a pas pu être actualisé !", null);
							if (failure != null)
								failure.run();
							GBUtils.INST.subscribe();
						}
					});
				}
			}
		}.start();
	}

	/**
	 * With no account_uuid field this yields 'user-contracts/' with an empty last segment.
	 */
	public String getRoute() { return "user-contracts/" + this.optString("account_uuid"); }
	
	/**
	 * Matches status by suffix, so any prefix works: e.g. 'LoginUserError' gives the credentials
	 * message. CustomError with an empty custom_error_msg falls through to the generic message.
	 */
	public String getErrorMsg() {
		String status = this.optString("status");
		if (status.endsWith("UserError"))
			return "Identifiants incorrects !";
		else if (status.endsWith("LockedError"))
			return "Votre contrat est actuellement bloqué !";
		else if (status.endsWith("CustomError") && this.optString("custom_error_msg").length() > 0)
			return this.optString("custom_error_msg");
		else 
			return "Nous rencontrons une erreur sur la récupération de vos opérations.";
	}

	/**
	 * Prefers custom_name, then name, then the fixed 'Contrat', treating empty strings as missing.
	 */
	public String getName() {
		return this.optString("custom_name").length() > 0 ? this.optString("custom_name")
				: this.optString("name").length() > 0 ? this.optString("name") : "Contrat";
	}
	
	/**
	 * When the Utils flag check holds, only service_name 'health' counts. Otherwise a contract
	 * with no operations field or an empty list counts as income, and else the kind of the first
	 * operation decides: e.g. a first kind of 'expense' gives false.
	 */
	public boolean isIncome() {
		if (Utils.is_AG2R())
			return optString("service_name").equals("health");
		return !this.has("operations") || this.optJSONArray("operations").length() <= 0
			|| this.optJSONArray("operations").optJSONObject(0).optString("kind").equals("income");
	}

	/**
	 * True only with a non-empty account_uuid and a status that is exactly 'Empty' or ends in
	 * 'Fetching' or 'UserOK'.
	 */
	public boolean isFetching() {
		return !isNull("account_uuid") && !optString("account_uuid").equals("") 
				&& ( this.optString("status").equals("Empty") || optString("status").endsWith("Fetching") || optString("status").endsWith("UserOK"));
	}

	/**
	 * Sends one PUT per operation whose read field is present and false, each on its own thread;
	 * operations without a read field are skipped.
	 */
	public void markAllAsRead() {
		if (!has("operations"))
			return;

		JSONArray documents = optJSONArray("operations");
		for (int i = 0; i < documents.length(); i++) {
			JSONObject operation = documents.optJSONObject(i);
			if (operation.has("read") && !operation.optBoolean("read") ) {
				new Thread() {
					@Override
					public void run() {
						try {
							GBHTTP.requestSuccess(GBMethod.PUT, getRoute() + "/files/" + operation.optString("identifier"), null);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}.start();
			}
		}

		// Refetches silently after 3000 ms without waiting for the PUT threads, so some may still
		// be running when the refetch starts.
		new Timer().schedule(new TimerTask() {
				@Override
				public void run() {
					GBContract.this.refetch(null, null, null);
				}
			}, 3000);
	}

	/**
	 * Tags the tracking event with this contract's identifier and the configured referrer.
	 */
	public void sendVMHTracking(String event)
	{
		GBUtils.sendVMHTracking(event, Utils.constants.getGBReferrer(), this.optString("identifier"));
	}
}

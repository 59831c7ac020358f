/*
 * Wraps an opened Graph API session together with two accounts, the signed-in user and one page,
 * and carries the Graph requests of the account and post classes through request, which shows
 * failures as a throttled toast. openFacebook runs a fixed chain of asynchronous steps: open the
 * session, get the read permission, get the publish permission, then build a Facebook, load both
 * account names with init and open the timeline or interactions fragment. Each step starts the
 * next from its own status callback, and a permission the session already holds skips its prompt.
 */
package vmh.helpers.social;

import android.os.Bundle;
import android.widget.Toast;

import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;

import helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.Locale;

import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.social.FacebookInteractionsFragment;
import vmh.fragment.social.FacebookTimelineFragment;

public class Facebook {
	/**
	 * Parses Graph created_time values: date, literal T, time, then a numeric zone offset.
	 * Locale.US keeps parsing independent of the device language. One instance is shared by all
	 * posts and comments.
	 */
	public static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZ", Locale.US);

	private Session session;
	private FacebookAccount local, page;
	/**
	 * Millis of the last error toast; starting at 0 lets the first error show at once.
	 */
	private long lastError = 0;

	public Facebook(Session session, String idPage) {
		this.session = session;

		local = new FacebookAccount(this, "me");
		page = new FacebookAccount(this, idPage);
	}

	/**
	 * Loads both names in parallel and calls success with null once both are set. The shared
	 * callback runs after each fetch, so only the second fetch to finish sees both names. If
	 * either fetch fails, success is never called.
	 */
	public void init(final Request.Callback success) {
		FbCallback<String> callback = new FbCallback<String>() {

			@Override
			public void onComplete(String name) {
				if (local.getName() != null && page.getName() != null) {
					success.onCompleted(null);
				}
			}
		};
		local.fetchData(callback);
		page.fetchData(callback);
	}

	/**
	 * The callback runs when a JSON object comes back. On a failure the user sees a toast, and only
	 * a FbFailCallback is called, with null.
	 */
	public void request(String link, Bundle params, HttpMethod httpMethod, final FbCallback<JSONObject> callback) {
		new Request(getSession(), link, params, httpMethod, new Request.Callback() {

			@Override
			public void onCompleted(Response response) {
				String error = null;

				if (response.getError() != null) {
					error = response.getError().getErrorMessage();
				} else if (response.getGraphObject() == null) {
					error = "Connexion impossible";
				} else {
					try {
						JSONObject object = response.getGraphObject().getInnerJSONObject();
						if (object == null) {
							throw new Exception("Impossible de récupérer les données");
						}
						// An exception thrown by the callback itself is caught here too and
						// handled as a failure.
						callback.onComplete(object);
					} catch (Exception e) {
						e.printStackTrace();
						error = e.getLocalizedMessage();
					}
				}

				// At most one toast per 5000 ms, so a burst of failures shows one message.
				if (error != null && System.currentTimeMillis() - lastError > 5000) {
					lastError = System.currentTimeMillis();
					Toast.makeText(Utils.app, error, Toast.LENGTH_LONG).show();
				}
				if (error != null && callback instanceof FbFailCallback) {
					callback.onComplete(null);
				}
			}
		}).executeAsync();
	}

	public Session getSession() {
		return session;
	}

	public FacebookAccount getLocal() {
		return local;
	}

	public FacebookAccount getPage() {
		return page;
	}

	public static enum FB_STEP {
		FBS_ASK_READ,
		FBS_ASK_PUBLISH,
		FBS_OPEN;
	}

	/**
	 * The status callback stays registered until the session is opened, then removes itself so
	 * later state changes do not restart the chain.
	 */
	public static void openFacebook(final VMHFragment fragment, final String facebookId, final boolean timeline) {
		// Ouvre la session FB
		Session.openActiveSession(fragment.getActivity(), true/* allowLoginUi */, new Session.StatusCallback() {

			@Override
			public void call(final Session session, SessionState state, Exception exception) {
				if (!session.isOpened()) {
					return;
				}
				session.removeCallback(this);

				openFacebook(fragment, facebookId, timeline, session, FB_STEP.FBS_ASK_READ);
			}
		});
	}

	private static void openFacebook(final VMHFragment fragment, final String facebookId, final boolean timeline, final Session session, FB_STEP fbStep) {
		switch (fbStep) {
		case FBS_ASK_READ: {
			if (!session.getPermissions().contains("basic_info")) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(fragment.getActivity(), "basic_info");
				// Request codes 79 and 80 keep the activity results of the two permission prompts
				// apart.
				newPermissionsRequest.setRequestCode(79);

				Session.StatusCallback permReq = new Session.StatusCallback() {

					@Override
					public void call(Session newSession, SessionState state, Exception exception) {
						if (!newSession.isOpened()) {
							return;
						}
						// Each permission callback likewise waits for an opened session, removes
						// itself and moves on with the session it receives.
						newSession.removeCallback(this);

						openFacebook(fragment, facebookId, timeline, newSession, FB_STEP.FBS_ASK_PUBLISH);
					}
				};
				newPermissionsRequest.setCallback(permReq);
				session.requestNewReadPermissions(newPermissionsRequest);
			} else {
				openFacebook(fragment, facebookId, timeline, session, FB_STEP.FBS_ASK_PUBLISH);
			}
		}
			break;

		case FBS_ASK_PUBLISH: {
			if (!session.getPermissions().contains("publish_actions")) {
				Session.NewPermissionsRequest newPermissionsRequest = new Session.NewPermissionsRequest(fragment.getActivity(), "publish_actions");
				newPermissionsRequest.setRequestCode(80);

				Session.StatusCallback permReq = new Session.StatusCallback() {

					@Override
					public void call(Session newSession, SessionState state, Exception exception) {
						if (!newSession.isOpened()) {
							return;
						}
						newSession.removeCallback(this);

						openFacebook(fragment, facebookId, timeline, newSession, FB_STEP.FBS_OPEN);
					}
				};
				newPermissionsRequest.setCallback(permReq);
				session.requestNewPublishPermissions(newPermissionsRequest);
			} else {
				openFacebook(fragment, facebookId, timeline, session, FB_STEP.FBS_OPEN);
			}
		}
			break;

		case FBS_OPEN: {
			final Facebook facebook = new Facebook(session, facebookId);

			facebook.init(new Request.Callback() {

				@Override
				public void onCompleted(Response response) {
					fragment.openFragment(timeline ? FacebookTimelineFragment.newInstance(facebook) : FacebookInteractionsFragment.newInstance(facebook));
				}
			});
		}
			break;

		default:
			break;
		}
	}

	public static interface FbCallback<T> {
		public void onComplete(T t);
	}

	/**
	 * A callback that request also calls, with null, when the request fails.
	 */
	public static interface FbFailCallback<T> extends FbCallback<T> {
	}
}

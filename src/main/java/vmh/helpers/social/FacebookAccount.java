/*
 * Holds one Graph account, which is the signed-in user, the page or the author of a post or
 * comment. It loads the account's name and picture URL, its posts page by page, and its avatar.
 * Name and image are kept after the first successful load. feedParams carries the paging state
 * between getPosts calls, so repeated calls walk forward through the feed until it ends.
 */
package vmh.helpers.social;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;

import com.facebook.HttpMethod;

import helpers.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class FacebookAccount {
	private Facebook facebook;

	private String id;
	private String name;
	private String imgUrl;
	private Date fromDate;
	private Drawable img;

	/**
	 * Starts as 50 posts with the post fields, is overwritten from each paging link, and becomes
	 * null at the end of the feed, which stops getPosts.
	 */
	private Bundle feedParams;
	private boolean adding;

	private FacebookAccount(Facebook facebook) {
		this.facebook = facebook;
		adding = false;
		feedParams = Utils.bundle("fields", FacebookPost.FIELDS, "limit", "50");
	}

	public FacebookAccount(Facebook facebook, String id) {
		this(facebook);
		this.id = id;
	}

	public FacebookAccount(Facebook facebook, JSONObject object) {
		this(facebook);
		refresh(object);
	}

	/**
	 * Answers at once from a known name; otherwise requests id, name and picture, and calls back
	 * only on success.
	 */
	public void fetchData(final Facebook.FbCallback<String> callback) {
		if (name != null) {
			if (callback != null) {
				callback.onComplete(name);
			}
			return;
		}

		facebook.request(id, Utils.bundle("fields", "id,name,picture"), HttpMethod.GET, new Facebook.FbCallback<JSONObject>() {

			@Override
			public void onComplete(JSONObject t) {
				refresh(t);
				if (callback != null) {
					callback.onComplete(name);
				}
			}
		});
	}

	public void getPosts(final boolean interactions, final Facebook.FbCallback<List<FacebookPost>> callback) {
		if (adding || feedParams == null) {
			return;
		}
		adding = true;

		facebook.request(getId() + (interactions ? "/feed" : "/posts"), feedParams, HttpMethod.GET, new Facebook.FbFailCallback<JSONObject>() {

			@Override
			public void onComplete(JSONObject t) {
				// Cleared on every response, including empty ones and failures (null).
				adding = false;
				if (t == null || t.isNull("data")) {
					return;
				}

				JSONArray data = t.optJSONArray("data");
				// An empty page also ends the feed, without calling back.
				if (data.length() == 0) {
					feedParams = null;
					return;
				}
				// The next call asks for the page after this one. Without a next page the feed ends
				// here.
				JSONObject paging = t.optJSONObject("paging");
				if (paging == null || paging.isNull("next")) {
					feedParams = null;
				} else {
					Uri next = Uri.parse(paging.optString("next"));
					// Each query parameter of the next link replaces or adds to the stored one.
					for (String key : next.getQueryParameterNames()) feedParams.putString(key, next.getQueryParameter(key));
				}

				List<FacebookPost> res = new ArrayList<FacebookPost>();
				for (int i = 0; i < data.length(); i++) {
					FacebookPost post = new FacebookPost(facebook, data.optJSONObject(i));
					// fromDate ends as the date of the page's last post, skipped posts included.
					// Posts without text are skipped, and the list passed on may be empty.
					fromDate = post.getDate();

					if (post.getMessage() == null || post.getMessage().length() == 0) {
						continue;
					}

					if ((!interactions || post.buildInteractions())) {
						res.add(post);
					}
				}
				callback.onComplete(res);
			}

		});
	}

	private void refresh(JSONObject t) {
		id = t.optString("id");
		name = t.optString("name");
		// Expects picture.data in the object; optString gives an empty string, not null, for a
		// missing id or name.
		imgUrl = t.optJSONObject("picture").optJSONObject("data").optString("url");
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public Date getFromDate() {
		return fromDate;
	}

	/**
	 * Downloads once on a background thread, keeps the result in img and calls back on the UI
	 * thread; a failed download only prints its stack trace.
	 */
	public void loadImg(final Activity activity, final Facebook.FbCallback<Drawable> callback) {
		if (img == null) {
			new Thread() {

				@Override
				public void run() {
					try {
						InputStream in = (InputStream) new URL(imgUrl).getContent();
						img = Drawable.createFromStream(in, "src name");
						in.close();
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								if (callback != null) {
									callback.onComplete(img);
								}
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else if (callback != null) {
			callback.onComplete(img);
		}
	}
}

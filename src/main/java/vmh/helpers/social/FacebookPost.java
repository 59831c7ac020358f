/*
 * Models one Graph post. It parses the post JSON into counts, flags and comments, builds the HTML
 * line describing the signed-in user's part in the post, sends like, comment and refresh requests,
 * and inflates the timeline row that shows it. refresh is the one place that reads post JSON, used
 * by the constructor and after refreshData. buildInteractions depends on the author, comments and
 * liked state that the constructor and refresh set. The row's like callback rereads liked and
 * likes_count after each like request, so the row reflects the post's fields rather than its own
 * state.
 */
package vmh.helpers.social;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.HttpMethod;
import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import java.io.InputStream;
import java.net.URL;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import vmh.fragment.general.VMHFragment;
import vmh.fragment.social.FacebookPostFragment;

public class FacebookPost {
	/**
	 * Maps a Graph post type to the French label used in the interaction text. An unknown type
	 * reads "une publication".
	 */
	private static final Bundle types = Utils.bundle("link", "un lien", "status", "un statut", "photo", "une photo", "video", "une vidéo");
	/**
	 * Graph fields requested for a post, with nested author and comment objects. The feed query
	 * and refreshData both use it, so each post JSON carries every key the constructor and refresh
	 * read.
	 */
	public static final String FIELDS = "id,message,picture,type,link,from{id,name,picture},created_time,shares,likes,comments{id,message,created_time,from{id,name,picture}}";

	/**
	 * Refilled, not appended, on each refresh.
	 */
	private final List<FacebookComment> comments = new ArrayList<FacebookComment>();
	private Facebook facebook;

	private String id;
	private String message;
	private String type;
	private String link;
	private String imgUrl;
	private String interactions;
	private FacebookAccount user;
	private Date date;
	private int shares_count;
	private int likes_count;
	private boolean liked;
	/**
	 * True while a like or unlike request is in flight.
	 */
	private boolean liking;
	private boolean commented;

	private Drawable img;
	/**
	 * Row built once by getTimelineRow and reused afterwards.
	 */
	private View timelineView;

	public FacebookPost(Facebook facebook, JSONObject object) {
		this.facebook = facebook;
		id = object.optString("id");
		final String fromId = object.optJSONObject("from").optString("id");
		// Reuses the page or local account object when the author matches, so its already fetched
		// name and cached image are shared. Other authors get a new account built from the from
		// object.
		user = fromId.equals(facebook.getPage().getId()) ? facebook.getPage() : fromId.equals(facebook.getLocal().getId()) ? facebook.getLocal() : new FacebookAccount(facebook,
				object.optJSONObject("from"));
		type = object.optString("type");
		try {
			date = Facebook.DATE_FORMAT.parse(object.optString("created_time"));
		} catch (ParseException e) {
			e.printStackTrace();
		}
		// buildInteractions runs last because it reads the author, comments and liked state set
		// above.
		refresh(object);

		buildInteractions();
	}

	public void refresh(JSONObject object) {
		message = object.optString("message");
		// A missing shares object counts as 0.
		shares_count = !object.isNull("shares") ? object.optJSONObject("shares").optInt("count") : 0;
		likes_count = 0;
		liked = false;
		if (!object.isNull("likes")) {
			JSONObject likes = object.optJSONObject("likes");
			JSONArray data = likes.optJSONArray("data");

			// Counts only the like entries returned in likes.data, and marks liked when one
			// carries the local user's id.
			likes_count = data.length();
			for (int j = 0; j < likes_count; j++) {
				if (data.optJSONObject(j).optString("id").equals(facebook.getLocal().getId())) {
					liked = true;
					break;
				}
			}
		}

		// The flags and list are reset first, so refreshing twice does not duplicate comments.
		commented = false;
		comments.clear();
		if (!object.isNull("comments")) {
			JSONObject comments = object.optJSONObject("comments");
			JSONArray data = comments.optJSONArray("data");

			for (int j = 0; j < data.length(); j++) {
				FacebookComment comment = new FacebookComment(facebook, data.optJSONObject(j));

				if (!commented && comment.getUser().getId().equals(facebook.getLocal().getId())) {
					commented = true;
				}

				this.comments.add(comment);
			}
		}

		// link and imgUrl change only for a non-empty value and otherwise keep their earlier
		// value; imgUrl stays null when no picture was ever given.
		if (!object.isNull("link") && object.optString("link").length() > 0) {
			link = object.optString("link");
		}

		if (!object.isNull("picture") && object.optString("picture").length() > 0) {
			imgUrl = object.optString("picture");
		}
	}

	/**
	 * Sets interactions and returns true only when the local user wrote, commented on, or liked
	 * the post, checked in that order. noInteraction stays true while none matches.
	 */
	public boolean buildInteractions() {
		boolean noInteraction = true;
		String on = "";
		String does = "";

		if (getUser().getId().equals(facebook.getLocal().getId())) {
			noInteraction = false;
			on = " sur le mur de " + facebook.getPage().getName();
			does = " a publié ";
		}

		if (noInteraction) {
			for (FacebookComment comment : getComments()) {
				if (comment.getUser().getId().equals(facebook.getLocal().getId())) {
					noInteraction = false;
					break;
				}
			}

			if (!noInteraction) {
				on = " de " + getUser().getName();
				does = " a commenté ";
			}
		}

		if ((noInteraction) && (isLiked())) {
			noInteraction = false;
			on = " de " + getUser().getName();
			does = " aime ";
		}

		if (!noInteraction) {
			// Joins the local name, the verb, the type label coloured with the tint resource, then
			// the on phrase. The colour is masked to its low 24 bits and printed as six hex
			// digits, e.g. 0xFF112233 gives #112233.
			interactions = facebook.getLocal().getName() + does + "<font color='" + String.format("#%06X", (0xffffff & Utils.app.getResources().getColor(R.color.tint))) + "'>" + types.getString(type, "une publication")
					+ "</font>" + on;
			return true;
		}
		return false;
	}

	/**
	 * Reloads this post by id with FIELDS and applies it through refresh. The callback gets null
	 * after success and is not called on failure.
	 */
	public void refreshData(final Facebook.FbCallback<Void> callback) {
		facebook.request(id, Utils.bundle("fields", FIELDS), HttpMethod.GET, new Facebook.FbCallback<JSONObject>() {

			@Override
			public void onComplete(JSONObject json) {
				refresh(json);
				callback.onComplete(null);
			}
		});
	}

	/**
	 * Same caching as the account image: one background download into img, callback on the UI
	 * thread, no callback on failure.
	 */
	public void loadImg(final Activity activity, final Facebook.FbCallback<Drawable> callback) {
		if (img != null) {
			if (callback != null) {
				callback.onComplete(img);
			}
			return;
		}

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
	}

	public void like(final Facebook.FbCallback<Void> callback) {
		// Sends DELETE if the post is already liked, otherwise POST. Local state and count flip
		// only after the request succeeds; a tap while a request is in flight is ignored.
		if (liking)
			return;
		liking = true;
		facebook.request(id + "/likes", null, (liked ? HttpMethod.DELETE : HttpMethod.POST), new Facebook.FbFailCallback<JSONObject>() {

			@Override
			public void onComplete(JSONObject json) {
				liking = false;
				if (json == null)
					return;
				liked = !liked;
				likes_count += liked ? 1 : -1;
				callback.onComplete(null);
			}
		});
	}

	/**
	 * Posts the comment, then reloads the post so counts, comments and commented come from the
	 * server. The callback runs only when both requests succeed.
	 */
	public void comment(String message, final Facebook.FbCallback<Void> callback) {
		facebook.request(id + "/comments", Utils.bundle("message", message), HttpMethod.POST, new Facebook.FbCallback<JSONObject>() {

			@Override
			public void onComplete(JSONObject json) {
				refreshData(callback);
			}
		});
	}

	/**
	 * Item 0 reposts through Facebook with message, link and picture. Any other item tweets the
	 * message, with the link on a new line when one is set.
	 */
	public void share(final Activity activity) {
		new AlertDialog.Builder(activity).setTitle("Partager sur").setItems(new String[] { "Facebook", "Twitter" }, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == 0) {
					SocialAccount.postFacebook(activity, message, link, imgUrl);
				} else {
					SocialAccount.postTwitter(activity, message + (link != null ? "\n" + link : ""));
				}
			}
		}).setCancelable(true).create().show();
	}

	/**
	 * Builds the row on the first call and returns the same view afterwards, so its click handlers
	 * stay bound to this post.
	 */
	public View getTimelineRow(final VMHFragment fragment) {
		if (timelineView == null) {
			timelineView = createView(fragment);
		}

		return timelineView;
	}

	public View createView(final VMHFragment fragment) {
		final Activity activity = fragment.getActivity();
		final View row = LayoutInflater.from(activity).inflate(R.layout.facebook_timeline_row, null);

		getUser().loadImg(activity, new Facebook.FbCallback<Drawable>() {

			@Override
			public void onComplete(Drawable t) {
				((ImageView) row.findViewById(R.id.logo)).setImageDrawable(t);
			}
		});
		((TextView) row.findViewById(R.id.name)).setText(getUser().getName());

		((TextView) row.findViewById(R.id.date)).setText(Utils.getDateDescription(getDate(), false));

		TextView desc = (TextView) row.findViewById(R.id.text);
		desc.setText(getMessage());
		Linkify.addLinks(desc, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES);
		// #word tags link to a Twitter hashtag search. mentionFilter2 passes group 2, the tag
		// without its hash sign, which is appended to the search query prefix.
		Linkify.addLinks(desc, Pattern.compile("(\\#([a-zA-Z0-9_]+))"), "https://twitter.com/search/?src=hash&q=%23", null, mentionFilter2);

		final ImageView picture = (ImageView) row.findViewById(R.id.picture);
		if (containImg()) {
			picture.setImageDrawable(null);
			loadImg(activity, new Facebook.FbCallback<Drawable>() {

				@Override
				public void onComplete(Drawable t) {
					picture.setImageDrawable(t);
				}
			});
			picture.setVisibility(View.VISIBLE);
		} else {
			picture.setVisibility(View.GONE);
		}

		final Facebook.FbCallback<Void> likeCallback = new Facebook.FbCallback<Void>() {

			@Override
			public void onComplete(Void t) {
				((ImageView) row.findViewById(R.id.likePic)).setImageResource(isLiked() ? R.drawable.facebook_liked : R.drawable.facebook_like);
				((Button) row.findViewById(R.id.likeBtn)).setText("" + getLikes_count());
			}
		};
		// Run once now to show the initial like state, then passed to like so the icon and count
		// update after each successful request.
		likeCallback.onComplete(null);
		row.findViewById(R.id.likeBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animate(v);
				like(likeCallback);
			}
		});

		// Invoked immediately only to fill in the comment icon and count. This instance is not
		// kept, so both show the state at creation.
		new Facebook.FbCallback<Void>() {

			@Override
			public void onComplete(Void t) {
				((ImageView) row.findViewById(R.id.commPic)).setImageResource(isCommented() ? R.drawable.facebook_commented : R.drawable.facebook_comment);
				((Button) row.findViewById(R.id.commBtn)).setText("" + getComments().size());

			}
		}.onComplete(null);
		row.findViewById(R.id.commBtn).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animate(v);
				fragment.openFragment(FacebookPostFragment.newInstance(facebook, FacebookPost.this));
			}
		});

		Button shareButton = (Button) row.findViewById(R.id.shareBtn);
		shareButton.setText("" + getShares_count());
		shareButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				animate(v);
				share(activity);
			}
		});

		return row;
	}

	private void animate(View v) {
		// Shrinks the button's parent from 1.5 times its size back to normal, around its centre,
		// over 500 ms.
		ScaleAnimation anim = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		anim.setDuration(500);
		((View) v.getParent()).startAnimation(anim);
	}

	static Linkify.TransformFilter mentionFilter2 = new Linkify.TransformFilter() {

		@Override
		public final String transformUrl(final Matcher match, String url) {
			return match.group(2);
		}
	};

	/**
	 * imgUrl is set only from a non-empty picture field, so true means there is an image to load.
	 */
	public boolean containImg() {
		return imgUrl != null;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public String getInteractions() {
		return interactions;
	}

	public String getId() {
		return id;
	}

	public String getMessage() {
		return message;
	}

	public String getType() {
		return type;
	}

	public String getLink() {
		return link;
	}

	public FacebookAccount getUser() {
		return user;
	}

	public Date getDate() {
		return date;
	}

	public List<FacebookComment> getComments() {
		return comments;
	}

	public int getLikes_count() {
		return likes_count;
	}

	public int getShares_count() {
		return shares_count;
	}

	public boolean isLiked() {
		return liked;
	}

	public boolean isCommented() {
		return commented;
	}
}

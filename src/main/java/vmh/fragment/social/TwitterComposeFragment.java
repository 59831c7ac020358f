package vmh.fragment.social;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.fr.ag2r.serviceclient.R;

import org.brickred.socialauth.android.SocialAuthError;
import org.brickred.socialauth.android.SocialAuthListener;

import vmh.MainActivity;
import vmh.fragment.general.VMHFragment;
import vmh.helpers.AG2RAlert;
import vmh.helpers.social.Twitter;
import vmh.models.FileItem;

/**
 * Screen for writing a tweet, or a reply when inReplyToId is set, with an optional picture.
 */
public class TwitterComposeFragment extends VMHFragment {
	private static final int CODE_PICTURE = 7374;

	private Twitter twitter;
	private String inReplyToId;
	private EditText texte;
	private ImageView pictureView;
	private BitmapDrawable picture;

	/**
	 * twitter and inReplyToId are set directly rather than through arguments, so this fragment
	 * must be created through this method.
	 */
	public static TwitterComposeFragment newInstance(Twitter twitter, String inReplyToId) {
		TwitterComposeFragment fragment = new TwitterComposeFragment();
		fragment.twitter = twitter;
		fragment.inReplyToId = inReplyToId;
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.twitter_compose_fragment, container, false);

		title = twitter.getPage().getDisplayName();
		displayBackFragment();

		texte = (EditText) v.findViewById(R.id.text);
		pictureView = (ImageView) v.findViewById(R.id.picture);
		if (picture != null) {
			pictureView.setImageDrawable(picture);
		}
		pictureView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("image/*");
				// As in PickFilesFragment, the activity hands the picker's result to callerFragment.
				MainActivity.callerFragment = TwitterComposeFragment.this;
				getActivity().startActivityForResult(intent, CODE_PICTURE);
			}
		});

		v.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				send();
			}
		});

		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == Activity.RESULT_OK && requestCode == CODE_PICTURE) {
			byte[] bytes = new FileItem(data).getData();
			Bitmap bitmap = bytes == null ? null : BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
			if (bitmap == null) {
				AG2RAlert.alert(getActivity(), "L'image n'a pas pu être ajoutée.");
			} else {
				picture = new BitmapDrawable(getResources(), bitmap);
				pictureView.setImageDrawable(picture);
			}
		}
	}

	/**
	 * An empty field is ignored. The listener runs on Twitter's worker thread, so going back
	 * is posted to the UI thread; AG2RAlert does that itself.
	 */
	private void send() {
		if (texte.getText().toString().length() == 0)
			return;

		final Activity activity = getActivity();
		twitter.tweet(this, texte.getText().toString(), inReplyToId, picture, new SocialAuthListener<Void>() {
			@Override
			public void onExecute(String providerId, Void v) {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						getFragmentManager().popBackStack();
					}
				});
			}

			@Override
			public void onError(SocialAuthError e) {
				AG2RAlert.alert(activity, e.getMessage());
			}
		});
	}
}

/*
 * Shows a single post and its comments as three list sections: section 0 is a header view holding
 * the post's own view, section 1 has one row per comment, and section 2 is a single EditText for
 * writing a comment. Sending a comment calls post.comment, clears the field, and refreshes when
 * the request completes. Each refresh rebuilds the header before the base refresh redraws the
 * list. The helper and the post are set only through newInstance.
 */
package vmh.fragment.social;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.fr.ag2r.serviceclient.R;

import helpers.Utils;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.GroupedListViewAdapter;
import vmh.helpers.social.Facebook;
import vmh.helpers.social.FacebookComment;
import vmh.helpers.social.FacebookPost;

public class FacebookPostFragment extends VMHFragment {
	private Facebook facebook;
	private FacebookPost post;
	private View header;
	private EditText editor;

	public static FacebookPostFragment newInstance(Facebook facebook, FacebookPost post) {
		FacebookPostFragment fragment = new FacebookPostFragment();
		fragment.facebook = facebook;
		fragment.post = post;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		title = facebook.getPage().getName();
		// The page name is the title, set as soon as the fragment is created.
		updateTitle();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.lv_fragment, container, false);

		final ListView lv = (ListView) v.findViewById(R.id.list);
		adapter = new CommentsAdapter(lv);

		configureList(v, adapter, (CommentsAdapter) adapter, false);

		lv.setChoiceMode(ListView.CHOICE_MODE_NONE);

		return v;
	}

	/**
	 * Inflates a new header every time and puts the post's view at index 0, so a refresh shows the
	 * current state of the post.
	 */
	private void updateHeader() {
		header = LayoutInflater.from(getActivity()).inflate(R.layout.facebook_comment_header, null);
		((ViewGroup) header).addView(post.createView(this), 0);
	}

	@Override
	public void refresh() {
		updateHeader();
		super.refresh();
	}

	class CommentsAdapter extends GroupedListViewAdapter<FacebookComment> {
		public CommentsAdapter(ListView lv) {
			super(lv);
		}

		@Override
		public int getNumberOfSections() {
			return 3;
		}

		@Override
		public int getCountForSection(int section) {
			// Sections 0 and 2 each hold exactly one row; with 4 comments the list has 1 + 4 + 1 =
			// 6 rows.
			return section == 1 ? post.getComments().size() : 1;
		}

		@Override
		public FacebookComment getItem(int section, int item) {
			// The header and editor rows have a null item; getViewForItem picks their view by
			// section, not by item.
			return section == 1 ? post.getComments().get(item) : null;
		}

		@Override
		public View getViewForHeader(int section, LayoutInflater inflater) {
			return null;
		}

		@Override
		public View getViewForItem(int section, int index, final FacebookComment item, LayoutInflater inflater) {
			if (section == 0) {
				// The header is created lazily on the first draw; after that, refresh replaces it.
				if (header == null)
					updateHeader();

				return header;
			} else if (section == 1) {
				final View row = inflater.inflate(R.layout.facebook_comment_row, null);

				item.getUser().loadImg(getActivity(), new Facebook.FbCallback<Drawable>() {
					@Override
					public void onComplete(Drawable res) {
						((ImageView) row.findViewById(R.id.logo)).setImageDrawable(res);
					}
				});

				// The name is filled in only after the user's data has been fetched; the returned
				// string is ignored in favour of getName.
				item.getUser().fetchData(new Facebook.FbCallback<String>() {
					@Override
					public void onComplete(String res) {
						((TextView) row.findViewById(R.id.name)).setText(item.getUser().getName());
					}
				});

				((TextView) row.findViewById(R.id.date)).setText(Utils.getDateDescription(item.getDate(), false));
				((TextView) row.findViewById(R.id.text)).setText(item.getMessage());

				return row;
			} else {
				// The editor is built once and reused, so its text and listener survive list
				// refreshes.
				if (editor == null) {
					editor = new EditText(getActivity());
					editor.setHint("Ecrivez un commentaire...");
					editor.setImeOptions(EditorInfo.IME_ACTION_SEND);
					editor.setSingleLine(true);
					editor.setOnEditorActionListener(new TextView.OnEditorActionListener() {
						@Override
						public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
							if (actionId == EditorInfo.IME_ACTION_SEND) {

								// Empty text is ignored, but the send action is still consumed.
								if (editor.getText().toString().length() > 0) {
									post.comment(editor.getText().toString(), new Facebook.FbCallback<Void>() {
										@Override
										public void onComplete(Void res) {
											refresh();
										}
									});
									// The field is cleared right after the request starts, not
									// when it completes.
									editor.setText("");
								}

								return true;
							}
							return false;
						}
					});
				}

				return editor;
			}
		}

		@Override
		public void onItemClick(int section, int index, FacebookComment item) {

		}
	}
}

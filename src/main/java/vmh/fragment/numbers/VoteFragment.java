/*
 * Shows two rating bars for the number whose id is in the fragment arguments and sends their
 * values on validation. Each bar's listener stores its rating in its own field; the validate
 * button sends every stored rating through API.vote, with kind 0 for the first bar and 1 for the
 * second, then pops the back stack. Build it through newInstance so that "number_id" is present
 * when onCreateView reads it.
 */
package vmh.fragment.numbers;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;

import com.fr.ag2r.serviceclient.R;

import helpers.API;

import vmh.fragment.general.VMHFragment;
import vmh.models.VMHNumber;

public class VoteFragment extends VMHFragment {
	private VMHNumber number;
	/**
	 * -1 means the bar has not been touched; any rating set by the user, including 0, counts as a
	 * vote.
	 */
	private int vote1Value = -1;
	private int vote2Value = -1;

	public static VoteFragment newInstance(int numberId) {
		Bundle bundle = new Bundle(1);
		bundle.putInt("number_id", numberId);

		VoteFragment fragment = new VoteFragment();
		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_vote, container, false);
		displayBackFragment();

		// The arguments must hold "number_id", which only newInstance puts there.
		number = VMHNumber.getNumber(getArguments().getInt("number_id"));
		title = number.getSkill();

		RatingBar rankingProject = (RatingBar) v.findViewById(R.id.vote1);
		rankingProject.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				// The cast drops any fraction, so a rating of 3.5 is stored as 3.
				vote1Value = (int) rating;
			}
		});

		RatingBar rankingDay = (RatingBar) v.findViewById(R.id.vote2);
		rankingDay.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {

			@Override
			public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
				vote2Value = (int) rating;
			}
		});

		View validate = v.findViewById(R.id.votevalidate);
		validate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// If neither bar was touched, nothing is sent and the screen stays open.
				if (vote1Value >= 0 || vote2Value >= 0) {
					if (vote1Value >= 0) {
						API.vote(0, number.getId(), vote1Value);
					}

					if (vote2Value >= 0) {
						API.vote(1, number.getId(), vote2Value);
					}

					// close
					getFragmentManager().popBackStack();
				}
			}
		});

		return v;
	}

}

/*
 * Hosts the three history pages in a view pager with a row of three segment buttons and a sliding
 * indicator. Tapping a segment scrolls to its page, and scrolling moves the indicator and fades
 * the segment labels to follow. updateTimeline reloads the shared timeline on a background thread,
 * then tells every page built so far to redraw on the UI thread. The pager adapter keeps its pages
 * in an array, so that reload can reach them.
 */
package vmh.fragment.user;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.fr.ag2r.serviceclient.R;

import vmh.fragment.general.VMHFragment;
import vmh.helpers.Timeline;

public class HistoryContainerFragment extends VMHFragment {

	private SegmentsPagerAdapter pagerAdapter;
	private ViewPager mViewPager;

	public static HistoryContainerFragment newInstance() {
		return new HistoryContainerFragment();
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		titleFromRes(R.string.history);
		hideBackFragment();

		View rootView = inflater.inflate(R.layout.fragment_segments, container, false);

		mViewPager = (ViewPager) rootView.findViewById(R.id.viewPager);
		pagerAdapter = new SegmentsPagerAdapter(getChildFragmentManager());
		mViewPager.setAdapter(pagerAdapter);

		final View indicatorView = rootView.findViewById(R.id.indicatorPosition);
		final LinearLayout.LayoutParams indicatorLayout = (LinearLayout.LayoutParams) indicatorView
				.getLayoutParams();

		final ViewGroup segmentGroup = (ViewGroup) rootView.findViewById(R.id.segments);

		// The segment group must hold at least three button children, one for each pager position.
		final Button[] segments = new Button[] { (Button) segmentGroup.getChildAt(0),
				(Button) segmentGroup.getChildAt(1), (Button) segmentGroup.getChildAt(2) };

		for (int i = 0; i < segments.length; i++) {

			final int position = i;
			segments[i].setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position, true);
				}
			});

		}

		mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// move the indicator and highlight the segment closest to the current page
				float offset = position + positionOffset;
				indicatorLayout.weight = offset;
				indicatorView.setLayoutParams(indicatorLayout);

				for (int i = 0; i < segments.length; i++) {
					float alpha = 1f - Math.abs(offset - i);
					alpha = alpha < 0 ? 0 : alpha;
					segments[i].setAlpha(0.5f + 0.5f * alpha);
					int color = alpha > 0 ? R.color.tint : R.color.textcolor;
					color = getResources().getColor(color);
					segments[i].setTextColor(color);
				}
			}

			@Override
			public void onPageSelected(int position) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		updateTimeline();

		return rootView;
	}

	public void updateTimeline() {
		// The reload runs off the UI thread; when it ends, the check below drops the result if the
		// fragment is no longer attached to an activity.
		new Thread() {
			public void run() {
				Timeline.updateTimeline();

				if (getActivity() == null)
					return;

				getActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// Entries stay null for pages the pager has not yet created, and those are
						// skipped.
						for (HistoryFragment frag : pagerAdapter.frags) {
							if (frag != null)
								frag.onReloaded();
						}
					}
				});
			}
		}.start();
	}

	public class SegmentsPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * getCount() returns a constant, so it can size the array while the adapter is still being
		 * constructed.
		 */
		private HistoryFragment[] frags = new HistoryFragment[getCount()];

		public SegmentsPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			if (frags[position] == null)
				frags[position] = HistoryFragment.newInstance(position + 1);
			return frags[position];
		}

		/**
		 * Keeps the pages the pager shows, also those it takes back from the fragment manager
		 * without calling getItem.
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			return frags[position] = (HistoryFragment) super.instantiateItem(container, position);
		}

		@Override
		public int getCount() {
			// Show 3 total pages.
			return 3;
		}

	}

}

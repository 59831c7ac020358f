/*
 * Hosts the three segment pages in a ViewPager, with three buttons above it acting as tabs.
 * Tapping button i scrolls the pager to page i. While scrolling, an indicator view's layout weight
 * follows the fractional page position, and the buttons fade and change color. The adapter keeps
 * its own array of page fragments, so resetUI can call reload on each page it holds.
 */
package vmh.fragment.numbers;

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

public class NumbersFragment extends VMHFragment {

    private ViewPager mViewPager;
    private SegmentsPagerAdapter pagerAdapter;

    public static NumbersFragment newInstance() {
        return new NumbersFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        titleFromRes(R.string.app_name);
        hideBackFragment();

        View main = inflater.inflate(com.fr.ag2r.serviceclient.R.layout.fragment_segments, container, false);

        // ViewPager holding the segment fragments
        mViewPager = (ViewPager)main.findViewById(com.fr.ag2r.serviceclient.R.id.viewPager);
        // Pages are child fragments, so getParentFragment inside NumbersCategoryFragment returns
        // this fragment, which openNumber casts to NumbersFragment.
        pagerAdapter = new SegmentsPagerAdapter(getChildFragmentManager());
        mViewPager.setAdapter(pagerAdapter);

        // Segmentation frame
        final View indicatorPositionView = main.findViewById(com.fr.ag2r.serviceclient.R.id.indicatorPosition);
        // Only the weight in these LinearLayout params moves the indicator; onPageScrolled updates
        // it on each callback.
        final LinearLayout.LayoutParams indicatorPositionLp = (LinearLayout.LayoutParams) indicatorPositionView.getLayoutParams();
        ViewGroup segmentsFrame = (ViewGroup) main.findViewById(com.fr.ag2r.serviceclient.R.id.segments);
        // Takes exactly the first three children of the segments frame, one for each of the
        // adapter's three pages.
        final Button[] segments = new Button[]{(Button) segmentsFrame.getChildAt(0), (Button) segmentsFrame.getChildAt(1), (Button) segmentsFrame.getChildAt(2)};

        // Segments actions
        for (int i=0;i<segments.length;i++) {
            // A final copy of the index for each iteration, so each listener keeps its own page
            // number.
            final int position = i;
            segments[position].setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mViewPager.setCurrentItem(position, true);
                }
            });
        }

        // Listen ViewPager scrolling
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Example: position 0 with offset 0.25 gives 0.25, a quarter of the way toward
                // page 1.
                float animatingPosition = position + positionOffset;
                indicatorPositionLp.weight = animatingPosition;
                indicatorPositionView.setLayoutParams(indicatorPositionLp);
                for (int i=0; i<segments.length;i++) {
                    // At 0.25, button 0 gets difference 0.75, alpha 0.875 and tint; button 1 gets
                    // 0.25, alpha 0.625 and tint; button 2 gets -0.75, alpha 0.5 and textcolor.
                    // Alpha stays between 0.5 and 1.0, and a difference of exactly 0 uses
                    // textcolor.
                    float difference = 1.0f - Math.abs(animatingPosition - i);
                    float alpha = (difference < 0.f ? 0.f : difference*0.5f) + 0.5f;
                    segments[i].setAlpha(alpha);

                    int colorId = difference > 0.f ? com.fr.ag2r.serviceclient.R.color.tint : com.fr.ag2r.serviceclient.R.color.textcolor;
                    int color = getResources().getColor(colorId);
                    segments[i].setTextColor(color);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        return main;
    }

    @Override
    public void resetUI() {
        super.resetUI();

        // Reloads every page the adapter holds. Pages without a view yet ignore the call in
        // reloadUI.
        if (pagerAdapter != null && pagerAdapter.frags != null) {
            for (int i=0;i<pagerAdapter.frags.length;i++) {
                if (pagerAdapter.frags[i] != null) {
                    pagerAdapter.frags[i].reload();
                }
            }
        }
    }

    public class SegmentsPagerAdapter extends FragmentStatePagerAdapter {

        /**
         * Indexed by page position. An entry stays null until getItem or instantiateItem fills it,
         * which is why resetUI checks each entry for null.
         */
        private NumbersCategoryFragment[] frags;

        public SegmentsPagerAdapter(FragmentManager fm) {
            super(fm);
            // getCount returns a constant, so the array has three slots.
            frags = new NumbersCategoryFragment[this.getCount()];
        }

        @Override
        public Fragment getItem(int position) {
            if (frags[position] == null) {
                // Page positions 0 to 2 map to segment codes 1 to 3.
                frags[position] = NumbersCategoryFragment.newInstance(position+1);
            }
            return frags[position];
        }

        /**
         * Keeps the pages the pager shows, also those it takes back from the fragment manager
         * without calling getItem.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return frags[position] = (NumbersCategoryFragment) super.instantiateItem(container, position);
        }

        @Override
        public int getCount() {
            return 3;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0: return "PARTICULIER";
                case 1: return "PROFESSIONNEL";
                case 2: return "ENTREPRISE";
                default: return "";
            }
        }
    }
}

/*
 * Builds the main tabbed screen. onCreateView inflates the layout, and onViewCreated gives the
 * ViewPager a FragmentsAdpter backed by the child fragment manager. It then styles a
 * SlidingTabLayout with a custom tab view, white indicator and evenly spread tabs, and binds it to
 * that pager.
 */
package ixlevel.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import ixlevel.commons.views.SlidingTabLayout;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.adapters.FragmentsAdpter;

public class MainFragment extends Fragment {
	private ViewPager viewPager;
	private SlidingTabLayout slidingTabLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_main, container, false);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		viewPager = (ViewPager) view.findViewById(R.id.view_pager);
		// The child fragment manager nests the page fragments under this fragment's lifecycle
		// rather than the activity's.
		FragmentManager manager = getChildFragmentManager();
		FragmentsAdpter adpter = new FragmentsAdpter(getActivity(), manager);
		viewPager.setAdapter(adpter);

		slidingTabLayout = (SlidingTabLayout) view.findViewById(R.id.sliding_tabs);
		slidingTabLayout.setCustomTabView(R.layout.tab_indicator, android.R.id.text1);
		slidingTabLayout.setSelectedIndicatorColors(Color.WHITE);
		slidingTabLayout.setDistributeEvenly(true);
		// Bound only after the pager has its adapter and the tab layout has its tab view and
		// colours.
		slidingTabLayout.setViewPager(viewPager);
	}

}

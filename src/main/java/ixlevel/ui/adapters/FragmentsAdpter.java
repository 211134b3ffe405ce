/*
 * Supplies the two pages of a tabbed pager: page 0 is a RecordingListFragment and page 1 an
 * AudioFileListFragment, with tab titles read from a string array. FragmentPagerAdapter calls
 * getItem only when it holds no fragment for a page, so a new instance is built each time it is
 * called.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import ixlevel.media.audiorecorder.R;
import ixlevel.ui.fragments.AudioFileListFragment;
import ixlevel.ui.fragments.AudioListFragment;
import ixlevel.ui.fragments.RecordingListFragment;

public class FragmentsAdpter extends FragmentPagerAdapter {

    private final String[] tabTitles;

    public FragmentsAdpter(Context context, FragmentManager fragmentManager) {
        super(fragmentManager);
        tabTitles = context.getResources().getStringArray(R.array.files_tab_titles);
    }

    @Override
    public int getCount() {
        // Fixed at two pages, so the title array needs at least two entries.
        return 2;
    }

    @Override
    public Fragment getItem(int i) {
        AudioListFragment fragment = null;
        // Any index other than 0 or 1 returns null; the pager asks only for positions below
        // getCount().
        switch (i) {
            case 0:
                fragment = new RecordingListFragment();
                break;
            case 1:
                fragment = new AudioFileListFragment();
                break;
        }
        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }
}

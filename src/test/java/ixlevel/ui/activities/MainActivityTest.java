package ixlevel.ui.activities;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ixlevel.AppHost;
import ixlevel.commons.views.SlidingTabLayout;
import ixlevel.media.audiorecorder.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void setUp() {
        AppHost.start();
    }

    /** J1: the main screen with its two tabs and the record button, the recording service bound. */
    @Test
    public void startShowsTabsAndBindsTheRecordingService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> activity.recordingService != null);

        assertEquals("Voice Recorder", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        SlidingTabLayout tabs = (SlidingTabLayout) activity.findViewById(R.id.sliding_tabs);
        ViewGroupTexts texts = new ViewGroupTexts(tabs);
        assertEquals("[Recordings, Files]", texts.toString());
        assertTrue(activity.findViewById(R.id.recorder_button).isShown());
        assertSame(AppHost.recordingService, activity.recordingService);

        // a tap on the second tab shows the Files page
        texts.views.get(1).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }

    private static class ViewGroupTexts {
        final java.util.List<View> views = new java.util.ArrayList<>();

        ViewGroupTexts(View root) {
            collect(root);
        }

        private void collect(View view) {
            if (view instanceof TextView) {
                views.add(view);
            } else if (view instanceof android.view.ViewGroup) {
                for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                    collect(((android.view.ViewGroup) view).getChildAt(i));
                }
            }
        }

        @Override
        public String toString() {
            java.util.List<CharSequence> names = new java.util.ArrayList<>();
            for (View v : views) {
                names.add(((TextView) v).getText());
            }
            return names.toString();
        }
    }
}

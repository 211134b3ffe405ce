package ixlevel.ui.activities;

import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.ViewGroup;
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

    /** The main screen with its two tabs and the record button, the recording service bound. */
    @Test
    public void startShowsTabsAndBindsTheRecordingService() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        AppHost.waitFor(() -> activity.recordingService != null);

        assertEquals("Voice Recorder", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // the tab layout scrolls one strip whose children are the tabs
        ViewGroup strip = (ViewGroup) ((SlidingTabLayout) activity.findViewById(R.id.sliding_tabs)).getChildAt(0);
        assertEquals(2, strip.getChildCount());
        assertEquals("Recordings", ((TextView) strip.getChildAt(0)).getText());
        assertEquals("Files", ((TextView) strip.getChildAt(1)).getText());
        assertTrue(activity.findViewById(R.id.recorder_button).isShown());
        assertSame(AppHost.recordingService, activity.recordingService);

        // a tap on the second tab shows the Files page
        strip.getChildAt(1).performClick();
        assertEquals(1, ((ViewPager) activity.findViewById(R.id.view_pager)).getCurrentItem());
    }
}

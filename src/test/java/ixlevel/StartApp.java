/*
 * Launches MainActivity under Robolectric with native graphics on a fixed 360x640 dp xhdpi screen.
 * It waits for the recordings list to fill or show its empty view, then prints the toolbar title,
 * the tab labels and the text of each on-screen list row. The texts come from a recursive walk
 * that keeps only shown TextViews. Last, the decor view is drawn into an ARGB bitmap and saved as
 * a PNG under target.
 */
package ixlevel;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.MainActivity;

/**
 * Not a test (the name matches none of surefire's patterns): starts the app as Android would,
 * prints what the screen shows and draws the window into target/startapp.png.
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.start();
        // setup() runs create, start and resume, and visible() attaches the window so views get
        // laid out and isShown() reflects what is drawn; without it the walk below would find
        // nothing shown.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
        ListView list = (ListView) activity.findViewById(R.id.list);
        View emptyView = activity.findViewById(R.id.empty_view);
        // the list's loader queries on a worker thread
        AppHost.waitFor(() -> list.getAdapter().getCount() > 0 || emptyView.isShown());

        Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
        System.out.println("Title: " + toolbar.getTitle());
        StringBuilder tabs = new StringBuilder();
        collectTexts(activity.findViewById(R.id.sliding_tabs), tabs);
        System.out.println("Tabs:" + tabs);
        System.out.println("Rows of the visible list: " + list.getAdapter().getCount());
        // getChildCount() counts only the row views that exist on screen, which can be fewer than
        // the adapter's count printed above.
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collectTexts(list.getChildAt(i), row);
            System.out.println("  " + row);
        }
        // With no rows the list shows its empty view instead, so its texts are printed in their
        // place.
        if (list.getAdapter().getCount() == 0) {
            StringBuilder empty = new StringBuilder();
            collectTexts(emptyView, empty);
            System.out.println("  (empty:" + empty + ")");
        }

        View decor = activity.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; with the configured qualifiers the
        // screen is 720 by 1280 pixels (360x640 dp at xhdpi's factor of 2).
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File("target/startapp.png");
        // mkdirs lets the run work before target exists, as on a fresh checkout.
        out.getParentFile().mkdirs();
        try (OutputStream os = new FileOutputStream(out)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        System.out.println("Window drawn to " + out.getAbsolutePath());
    }

    /**
     * Depth-first in child order: a shown TextView adds " [text]", a ViewGroup is walked even when
     * hidden because its hidden children fail the isShown() check anyway, and any other view adds
     * nothing.
     */
    private static void collectTexts(View view, StringBuilder texts) {
        if (view instanceof TextView && view.isShown()) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

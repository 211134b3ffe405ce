/*
 * Checks how premium status gates ads and filters under Robolectric. setUp starts the app with a
 * silent microphone, and tearDown removes that source. ads walks a view tree depth first and
 * returns one visibility flag per ad banner, so both count and state can be compared with nCopies.
 * One test follows an unpaid user from the visible ads to a premium-only filter and a failed
 * purchase. The other feeds a premium inventory into the billing helper's listener and checks the
 * stored status and the hidden ads.
 */
package ixlevel.play.inapp;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import inapp.util.IabResult;
import inapp.util.Inventory;
import inapp.util.Purchase;
import ixlevel.AppHost;
import ixlevel.TestAudio;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.activities.EditorActivity;
import ixlevel.ui.activities.MainActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PremiumTest {

    private Application app;

    @Before
    public void setUp() {
        app = AppHost.start();
        TestAudio.silentMicrophone();
    }

    @After
    public void tearDown() {
        ShadowAudioRecord.clearSource();
    }

    /** The visibility of every ad banner under root. */
    private static List<Boolean> ads(View root) {
        List<Boolean> shown = new ArrayList<>();
        // A banner's own subtree is not searched further; other view groups are walked child by
        // child, and plain views add nothing.
        if (root.getId() == R.id.ad_fragment) {
            shown.add(root.getVisibility() == View.VISIBLE);
        } else if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                shown.addAll(ads(((ViewGroup) root).getChildAt(i)));
            }
        }
        return shown;
    }

    /** Unpaid, the ads show; a premium filter asks to buy, and the failed purchase says so. */
    @Test
    public void unpaidShowsAdsAndPremiumDialogLeadsToPurchaseFailure() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Two banners on the main screen; opening the recorder adds a third, and the second click
        // stops the recording again.
        assertEquals(Collections.nCopies(2, true), ads(main.getWindow().getDecorView()));
        main.findViewById(R.id.recorder_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.nCopies(3, true), ads(main.getWindow().getDecorView()));
        main.findViewById(R.id.recorder_button).performClick();

        // The path only needs a non-WAV extension; the file is not created here.
        ArrayList<String> paths = new ArrayList<>(Collections.singletonList(
                new File(app.getExternalFilesDir(null), "song.m4a").getAbsolutePath()));
        Intent intent = new Intent(app, EditorActivity.class).putExtra("audio_paths", paths);
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((GridView) editor.findViewById(R.id.editor_filter_grid)).getChildAt(1).findViewById(R.id.frame).performClick();
        shadowOf(editor).clickMenuItem(R.id.apply_filter);
        assertEquals("Filters on non-WAV files need premium.", ShadowToast.getTextOfLatestToast());
        // The request is refused before anything reaches the background processing set.
        assertTrue(Globals.getInstance(app).getBackgroundProcessingSet().isEmpty());
        AlertDialog premium = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Premium needed", shadowOf(premium).getTitle());

        // With billing unavailable, Buy ends in an error dialog and the stored premium status
        // stays false.
        premium.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Error", shadowOf(error).getTitle());
        assertEquals("In-app billing is not available.", shadowOf(error).getMessage());
        assertFalse(P.getPremiumStatus(app));
    }

    /** A premium status reported by billing is stored and hides the ads. */
    @Test
    public void reportedPremiumIsStoredAndHidesTheAds() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View screen = main.getWindow().getDecorView();
        // the stand-in by itself answers unpaid
        assertEquals(Collections.nCopies(2, true), ads(screen));

        // Calls the helper's listener directly with a successful result and an inventory that
        // reports a purchase for any SKU, so the app records premium as owned.
        InAppBillingHelper.getInstance().gotInventoryListener.onQueryInventoryFinished(
                new IabResult(true, "Inventory refresh successful."), new Inventory() {
                    @Override
                    public Purchase getPurchase(String sku) {
                        return new Purchase(sku, "");
                    }
                });
        assertTrue(P.getPremiumStatus(app));
        // the Files page starts when it is shown, and reads the stored status
        ((ViewPager) main.findViewById(R.id.view_pager)).setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        // Once the page has started, both banners are hidden.
        assertEquals(Collections.nCopies(2, false), ads(screen));
    }
}

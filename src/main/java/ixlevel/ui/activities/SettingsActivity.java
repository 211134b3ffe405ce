package ixlevel.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;

import ixlevel.ui.fragments.SettingsFragment;

/**
 * Hosts {@link SettingsFragment}. It is a framework PreferenceFragment, so it goes through the
 * framework fragment manager.
 */
public class SettingsActivity extends ActionBarActivity {

    public static void startActivity(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // After a configuration change the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new SettingsFragment())
                    .commit();
        }
    }
}

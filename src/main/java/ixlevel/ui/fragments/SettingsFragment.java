/*
 * Shows the preferences from R.xml.preferences and keeps the sample-rate and format list summaries
 * set to their selected entry. Summaries are set once in onCreate and then refreshed by a
 * shared-preference change listener that is active only between onResume and onPause.
 */
package ixlevel.ui.fragments;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;

import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;

/**
 * Shows app preferences
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);

		ListPreference samplerate = (ListPreference) findPreference(P.KEY_PREF_RECORDING_SAMPLE_RATE);
		// getEntry is null when no value is selected, so fixed default text is shown instead.
		CharSequence sr = samplerate.getEntry() == null ? "48000 Hz" : samplerate.getEntry();
		samplerate.setSummary(sr);

		ListPreference format = (ListPreference) findPreference(P.KEY_PREF_RECORDING_FORMAT);
		CharSequence fr = format.getEntry() == null ? "PCM/WAVE" : format.getEntry();
		format.setSummary(fr);
	}

	@Override
	public void onPause() {
		super.onPause();
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only the sample-rate and format keys refresh a summary; changes to any other key are
		// ignored.
		if (key.equals(P.KEY_PREF_RECORDING_SAMPLE_RATE)) {
			ListPreference sr = (ListPreference) findPreference(key);
			sr.setSummary(sr.getEntry());
		} else if (key.equals(P.KEY_PREF_RECORDING_FORMAT)) {
			ListPreference fr = (ListPreference) findPreference(P.KEY_PREF_RECORDING_FORMAT);
			fr.setSummary(fr.getEntry());
		}
	}
}

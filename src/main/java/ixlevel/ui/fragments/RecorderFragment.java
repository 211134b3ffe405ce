/*
 * Shows the live recording screen with elapsed time, a format line and a stop button that pulses
 * with input level. Pressing the button posts StopRecordButtonEvent on the shared bus. Between
 * onResume and onPause the fragment is registered on that bus and with the billing helper, and it
 * removes both registrations when paused. onRecordingUpdate refreshes the text and scales the
 * button from each status snapshot, and the premium status decides whether the ad fragment shows.
 */
package ixlevel.ui.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.widget.ImageButton;
import android.widget.TextView;

import ixlevel.audio.recorder.AudioRecorderConfig;
import ixlevel.media.audio.services.AudioRecordingService;
import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdFragment;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.ui.events.RecordButtonEvent;
import ixlevel.utils.datetime.TimeUtils;

public class RecorderFragment extends Fragment implements InAppBillingHelper.Listener {
	private ImageButton recorderButton;
	private TextView timeText;
	private TextView formatText;
	private ViewPropertyAnimator animator;
	private AdFragment adFragment;

	final void onStopRecordButtonPressed() {
		Globals.getInstance(getActivity()).bus.post(new RecordButtonEvent.StopRecordButtonEvent());
	}

	private void startRecorderAnimation(float scale) {
		animator.scaleX(scale).scaleY(scale);
	}

	/**
	 * Builds, for example, "PCM 16-bit 44100 Hz Mono" for WAV at 44100. An unknown format gets no
	 * prefix, and "16-bit" and "Mono" are always fixed text.
	 */
	private void updateExtAndFormatText(int format, int sampleRate) {
		StringBuilder builder = new StringBuilder();
		switch (format) {
			case AudioRecorderConfig.AUDIO_FORMAT_PCM_WAV:
				builder.append("PCM ");
				break;
			case AudioRecorderConfig.AUDIO_FORMAT_AAC_M4A:
				builder.append("AAC ");
				break;
		}
		builder.append("16-bit ").append(sampleRate).append(" Hz Mono");
		formatText.setText(builder.toString());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.recorder_screen_fragment, container, false);
		recorderButton = (ImageButton) v.findViewById(R.id.recorder_button);

		recorderButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onStopRecordButtonPressed();
			}
		});
		timeText = (TextView) v.findViewById(R.id.time_view);
		formatText = (TextView) v.findViewById(R.id.playbackinfo_format);
		updateExtAndFormatText(P.getRecordingFormat(getActivity()), P.getRecordingSampleRate(getActivity()));

		animator = recorderButton.animate();
		// A 60 ms duration keeps each scale change short, so the pulse follows rapid level
		// updates.
		animator.setDuration(60);

		adFragment = (AdFragment) getChildFragmentManager()
				.findFragmentById(R.id.ad_fragment);
		return v;
	}

	@Override
	public void onPause() {
		super.onPause();
		Globals.getInstance(getActivity()).bus.unregister(this);
		InAppBillingHelper.getInstance().removeListener(this);
	}

	@Override
	public void onPremiumStatusUpdated(boolean status) {
		// adFragment may be null when the layout has no ad fragment.
		if (adFragment != null) {
			adFragment.setVisible(!status);
		}
	}

	/**
	 * Updates the UI with the current recording status.
	 */
	public void onRecordingUpdate(AudioRecordingService.RecordingStatus status) {
		// Updates are skipped unless the fragment is visible and not being removed, so the views
		// are not touched after teardown.
		if (isVisible() && !isRemoving()) {
			String time = TimeUtils.getTimeDuration(status.recordingTime);
			timeText.setText(time);
			updateExtAndFormatText(status.recordingFormat, status.sampleRate);

			float amplitude;
			int maxAmplitude;
			// The scale is 1 + |amplitude| / max, where max is 255 for 8-bit input and 32767
			// otherwise. For example, 16-bit amplitude -16384 gives 1.5, and silence gives 1.0,
			// the resting size.
			if (status.bitsPerSample == 8) {
				maxAmplitude = 255;
			} else {
				maxAmplitude = Short.MAX_VALUE;
			}

			amplitude = Math.abs(status.amplitude);
			amplitude /= maxAmplitude;
			amplitude += 1.0f;

			startRecorderAnimation(amplitude);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Globals.getInstance(getActivity()).bus.register(this);
		InAppBillingHelper.getInstance().addListener(this);
		// Ad visibility is re-read from the stored premium status on each resume, because the
		// billing listener is removed while paused.
		if (!P.getPremiumStatus(getActivity())) {
			adFragment.setVisible(true);
		}else{
			adFragment.setVisible(false);
		}
	}

}

/*
 * Two field-less marker events whose type alone asks for the previous or the next audio.
 */
package ixlevel.ui.events;

public class ToAudioFileListFragment {
    public static class PlayPreviousAudioEvent {}

    public static class PlayNextAudioEvent {}
}

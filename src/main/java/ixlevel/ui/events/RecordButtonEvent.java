/*
 * Two field-less marker events whose type alone signals starting or stopping recording.
 */
package ixlevel.ui.events;

public class RecordButtonEvent {
    public static class StartRecordButtonEvent {}

    public static class StopRecordButtonEvent {}
}

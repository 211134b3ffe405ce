/*
 * Pairs a start request carrying an integer option and one audio record's metadata with a
 * field-less stop marker, both used as bus events.
 */
package ixlevel.ui.events;

import ixlevel.audio.database.AudioRecordMetadata;

public class SetAsEvents {
    public static class StartSetAsEvent {
        public final int option;
        public final AudioRecordMetadata item;

        public StartSetAsEvent(final int option, final AudioRecordMetadata item) {
            this.option = option;
            this.item = item;
        }
    }

    public static class StopSetAsEvent {}
}

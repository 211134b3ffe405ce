/*
 * Holds the delete request that AudioListFragment posts on the bus: the adapter items the user
 * checked and the source code of the list they came from.
 */
package ixlevel.ui.events;

import java.util.List;

public class FromAudioListFragment {

    public static class StartDeleteEvent {
        public List items;
        public int source;

        public StartDeleteEvent(final List items, final int source) {
            this.items = items;
            this.source = source;
        }
    }
}

/*
 * Provides the shared behaviour of an audio list screen, while subclasses supply the loader
 * callbacks and the source code. onCreateView inflates the list, empty view and ad fragment and
 * restores the selection count; onActivityCreated then builds the adapter and a ContextMenuHandler
 * and switches the list to modal multiple choice. Checking rows in action mode updates
 * selectedCount and the title and notifies every registered ActionModeListener. Delete asks for
 * confirmation, collects the checked items and posts them as a StartDeleteEvent. Between onResume
 * and onPause the fragment is registered with the global bus and the billing helper, and it
 * toggles the ad by premium status.
 */
package ixlevel.ui.fragments;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ixlevel.media.audiorecorder.Globals;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.play.ads.AdFragment;
import ixlevel.play.inapp.InAppBillingHelper;
import ixlevel.ui.activities.EditorActivity;
import ixlevel.ui.adapters.RecordingListViewAdapter;
import ixlevel.ui.events.FromAudioListFragment;
import ixlevel.utils.ui.DialogUtils;

abstract public class AudioListFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemClickListener, AbsListView.MultiChoiceModeListener, InAppBillingHelper.Listener {

    /**
     * Bundle key that carries selectedCount across recreation.
     */
    private static final String SELECTED_COUNT = "selected_count";
    /**
     * Set true whenever an action mode is created and false only just before a confirmed delete
     * finishes it; every listener receives it in onDestroyActionMode.
     */
    boolean animateActionModeDestroy = true;
    private AdFragment adFragment;
    private ContextMenuHandler contextMenuHandler;
    protected RecordingListViewAdapter adapter;
    protected ListView listView;
    protected LinearLayout emptyView;
    /**
     * Count of checked rows, kept up to date one change at a time rather than recounted, zeroed
     * when the action mode ends and saved in the bundle.
     */
    protected int selectedCount;
    /**
     * A HashSet, so adding the same listener twice keeps one entry, and notification order is
     * unspecified.
     */
    private final Set<ActionModeListener> actionModeListeners = new HashSet<>();

    public void addActionModeListener(final ActionModeListener listener) {
        actionModeListeners.add(listener);
    }

    @Override
    public boolean onActionItemClicked(final ActionMode mode, final MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.delete_menu: {
                final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Checked positions are read when the user confirms, not when the dialog
                        // opens; get returns false for absent keys, so with rows 0 and 2 of 4
                        // checked, toDelete holds items 0 and 2 in that order.
                        final SparseBooleanArray checkedItemPos = listView.getCheckedItemPositions();
                        final int n = listView.getCount();
                        final List toDelete = new ArrayList();
                        for (int i = 0; i < n; i++) {
                            if (checkedItemPos.get(i)) {
                                toDelete.add(adapter.getItem(i));
                            }
                        }

                        // Cleared before finish because finish triggers onDestroyActionMode, which
                        // reads it; the items must be collected first, since ending the modal mode
                        // clears the list's checked state.
                        animateActionModeDestroy = false;
                        mode.finish();

                        final Globals g = Globals.getInstance(getActivity());
                        // Nothing is deleted here; the items and source only go out on the bus.
                        g.bus.post(new FromAudioListFragment.StartDeleteEvent(toDelete, getSource()));
                    }
                };
                // No selection returns without a dialog, one selected row uses the singular
                // strings, and more use the plural ones formatted with the count, e.g. 3.
                if (selectedCount == 0) {
                    return true;
                } else if (selectedCount == 1) {
                    DialogUtils.askConfirm(getActivity(), R.string.title_del_record, R.string.msg_del_record, listener);
                } else {
                    DialogUtils.askConfirm(getActivity(),
                            getResources().getString(R.string.title_del_records, selectedCount),
                            getResources().getString(R.string.msg_del_records, selectedCount),
                            listener);
                }
                return true;
            }
        }
        // Action items other than delete are reported as unhandled.
        return false;
    }

    @Override
    public void onActivityCreated(@Nullable final Bundle bundle) {
        super.onActivityCreated(bundle);

        adapter = new RecordingListViewAdapter(this, getSource());
        // A view made again, e.g. back from the back stack, replaces the handler: release the old one.
        if (contextMenuHandler != null) {
            contextMenuHandler.reset();
        }
        // Uses listView and emptyView assigned in onCreateView, which the fragment lifecycle runs
        // before this method.
        contextMenuHandler = new ContextMenuHandler(getActivity(), listView, adapter, emptyView);
        adapter.setListener(contextMenuHandler);

        listView.setOnItemClickListener(this);
        listView.setAdapter(adapter);
        // Modal multiple choice starts an action mode on long press, with this fragment as its
        // listener.
        listView.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
        listView.setMultiChoiceModeListener(this);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, the options menu callbacks of this class and its subclasses would not be
        // called.
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onCreateActionMode(final ActionMode actionMode, final Menu menu) {
        final MenuInflater mi = actionMode.getMenuInflater();
        mi.inflate(R.menu.actionmode_menu_for_playlist_fragment, menu);
        // Reset for every new mode, so a plain dismissal passes true to the listeners.
        animateActionModeDestroy = true;
        return true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle bundle) {
        // The count is restored only when a saved bundle actually has the key.
        if (null != bundle && bundle.containsKey(SELECTED_COUNT)) {
            selectedCount = bundle.getInt(SELECTED_COUNT);
        }

        final View v = inflater.inflate(R.layout.fragment_audio_list, container, false);
        emptyView = (LinearLayout) v.findViewById(R.id.empty_view);
        listView = (ListView) v.findViewById(R.id.list);
        // May be null if the layout holds no such child; onPremiumStatusUpdated checks for that.
        adFragment = (AdFragment) getChildFragmentManager().findFragmentById(R.id.ad_fragment);
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the handler when the fragment ends; onActivityCreated does the same when a new
        // view replaces it.
        contextMenuHandler.reset();
    }

    @Override
    public void onDestroyActionMode(final ActionMode actionMode) {
        // The count is zeroed before the listeners are notified with the animation flag.
        selectedCount = 0;
        for (final ActionModeListener actionModeListener : actionModeListeners) {
            actionModeListener.onActionModeDestroy(animateActionModeDestroy);
        }
    }

    @Override
    public void onItemCheckedStateChanged(final ActionMode mode,
                                          final int position,
                                          final long id,
                                          final boolean checked) {
        // Checking three rows and then unchecking one leaves the count and title at 2.
        if (checked) {
            selectedCount++;
        } else {
            selectedCount--;
        }
        mode.setTitle(getResources().getString(R.string.title_selected_records, selectedCount));

        for (final ActionModeListener listener : actionModeListeners) {
            listener.onItemCheckedStateChanged(position, checked);
        }
    }

    @Override
    public void onItemClick(final AdapterView adapterView, final View view, final int position, final long id) {
        // Passes every path plus the clicked position rather than a single file.
        EditorActivity.startEditActivity(getActivity(), adapter.getAllAudioPaths(), position, getSource(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        final Globals g = Globals.getInstance(getActivity());
        // Mirrors the registration in onResume, so bus events and billing updates reach the
        // fragment only while it is resumed.
        g.bus.unregister(this);

        InAppBillingHelper.getInstance().removeListener(this);
    }

    @Override
    public void onPremiumStatusUpdated(final boolean premium) {
        // The null check covers a layout without an ad fragment.
        if (null != adFragment) {
            adFragment.setVisible(!premium);
        }
    }

    @Override
    public boolean onPrepareActionMode(final ActionMode actionMode, final Menu menu) {
        // Sets the title again when a count exists, e.g. one restored from the bundle; returning
        // false tells the framework the menu itself was not changed.
        if (0 != selectedCount) {
            actionMode.setTitle(getResources().getString(R.string.title_selected_records, selectedCount));
        }
        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        final Globals g = Globals.getInstance(getActivity());
        g.bus.register(this);

        InAppBillingHelper.getInstance().addListener(this);

        // The stored flag is read on every resume because premium updates sent while paused never
        // reach this listener.
        if (!P.getPremiumStatus(getActivity())) {
            adFragment.setVisible(true);
        } else {
            adFragment.setVisible(false);
        }
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(SELECTED_COUNT, selectedCount);
    }

    public void setExtendedMenuItems(final String[] items, final int[] icons) {
        // Valid only after onActivityCreated has created the handler; before that
        // contextMenuHandler is null.
        contextMenuHandler.setExtendedMenuItems(items, icons);
    }

    /**
     * Integer code naming this list's source, passed to the adapter, to delete events and to the
     * editor.
     */
    abstract protected int getSource();

    /**
     * Receives the end of the action mode, with whether to animate it, and every check change, by
     * position.
     */
    public interface ActionModeListener {
        void onActionModeDestroy(boolean animate);

        void onItemCheckedStateChanged(int position, boolean checked);
    }
}

/*
 * Feeds a list view with audio entries built from a cursor over either the app's recording
 * database or MediaStore query results, and sorts them using itself as the comparator. swapCursor
 * turns each new cursor into metadata. A list that differs by one entry is taken as is; any other
 * change is re-sorted. Two position sets shared with the per-row holders record which rows show
 * their menu panel and which are checked in action mode. getView reapplies both sets on every bind
 * because row views are recycled, and each holder animates its own menu panel and icon flip and
 * fits its menu items to the row width.
 */
package ixlevel.ui.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ixlevel.audio.database.AudioRecordMetadata;
import ixlevel.audio.database.RecordingDatabase;
import ixlevel.commons.animation.FlipAnimation;
import ixlevel.commons.views.LayoutAwareRelativeLayout;
import ixlevel.commons.views.MenuItem;
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.ui.fragments.AudioFileListFragment;
import ixlevel.ui.fragments.AudioListFragment;
import ixlevel.utils.Utils;
import ixlevel.utils.assertion.Assertion;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.string.TextFormatter;

public class RecordingListViewAdapter extends BaseAdapter implements Comparator<AudioRecordMetadata> {
    /**
     * Value of source that selects the recording database cursor layout and the recording-list
     * sort preference; every check tests only for this value, so any other value is handled as a
     * MediaStore list.
     */
    public static final int AUDIO_SOURCE_RECORDING = 0;

    public static final int AUDIO_SOURCE_MEDIA_STORE = 1;

    /**
     * Passed to the listener with every icon and menu click.
     */
    final int source;

    /**
     * Supplies the activity for preferences, receives each bound holder as an action mode
     * listener, and receives the extended menu entries built in onSizeChanged.
     */
    final AudioListFragment fragment;

    /**
     * Current rows in display order; swapCursor replaces the whole list object rather than editing
     * it.
     */
    private List<AudioRecordMetadata> items;

    /**
     * Optional; every callback site checks it for null first.
     */
    Listener listener;

    /**
     * Positions of rows whose menu panel is open. Holders add and remove entries directly, and the
     * adjust methods swap in a new set, so code must read this field each time rather than keep
     * the set.
     */
    Set<Integer> expandedItemPositions;

    /**
     * Positions checked while action mode is active; filled by onItemCheckedStateChanged, emptied
     * when action mode ends, and read by getView to choose the icon's back side.
     */
    Set<Integer> checkedItemPositions;

    /**
     * One of the P sort constants; compare reads it, so it must be set before Collections.sort
     * runs, as sort does.
     */
    private int order;

    public RecordingListViewAdapter(AudioListFragment fragment, int source) {
        this.fragment = fragment;
        this.source = source;
        this.items = new ArrayList<AudioRecordMetadata>();
        expandedItemPositions = new HashSet<Integer>();
        checkedItemPositions = new HashSet<Integer>();
        // The starting order is read from the preference that matches this adapter's source.
        order = source == AUDIO_SOURCE_RECORDING ? P.getRecordingListSortOrder(fragment.getActivity())
                : P.getFileListSortOrder(fragment.getActivity());
    }

    /**
     * Shifts every expanded position at or after the insertion point up by one so open panels stay
     * with their items; e.g. expanded {1, 4} with an insert at 2 becomes {1, 5}, while an insert
     * at 1 gives {2, 5}.
     */
    private void adjustExpandedPositionAfterInsert(int insertAt) {
        Set<Integer> newExpandedPositions = new HashSet<Integer>();
        for (Integer p : expandedItemPositions) {
            if (p >= insertAt) {
                newExpandedPositions.add(p + 1);
            } else {
                newExpandedPositions.add(p);
            }
        }
        expandedItemPositions.clear();
        expandedItemPositions = newExpandedPositions;
    }

    /**
     * Shifts every expanded position after the removed one down by one; e.g. {1, 4} with a removal
     * at 2 becomes {1, 3}. An entry equal to removedAt is kept, so callers drop it first.
     */
    private void adjustExpandedPositionAfterRemoval(int removedAt) {
        Set<Integer> newExpandedPositions = new HashSet<Integer>();
        for (Integer p : expandedItemPositions) {
            if (p > removedAt) {
                newExpandedPositions.add(p - 1);
            } else {
                newExpandedPositions.add(p);
            }
        }
        expandedItemPositions.clear();
        expandedItemPositions = newExpandedPositions;
    }

    /**
     * Builds entries from a MediaStore cursor using the fragment's column indexes. Below Jelly
     * Bean only rows whose data path ends in .wav are kept; from Jelly Bean on every row is kept.
     * An empty cursor gives an empty list.
     */
    private List<AudioRecordMetadata> getAudioMetadata(Cursor data) {
        Assertion.assertTrue(data != null);
        List<AudioRecordMetadata> audios = new ArrayList<AudioRecordMetadata>();
        if (data.moveToFirst()) {
            do {
                if (Utils.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN
                        || data.getString(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_DATA).endsWith(".wav")) {
                    AudioRecordMetadata audioMetadata = new AudioRecordMetadata();
                    audioMetadata.id = data.getInt(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_ID);
                    audioMetadata.filePath = data.getString(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_DATA);
                    audioMetadata.fileName = data.getString(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_DISPLAY_NAME);
                    audioMetadata.recordLengthInMillis = data.getLong(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_DURATION);
                    // DATE_ADDED holds seconds and is scaled to milliseconds, e.g. 1500 becomes
                    // 1500000.
                    audioMetadata.recordTimestampMillis = data.getLong(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_DATE_ADDED) * 1000;
                    audioMetadata.fileSizeInBytes = data.getInt(AudioFileListFragment.MEDIA_STORE_COLUMN_INDEX_SIZE);
                    audios.add(audioMetadata);
                }
            } while (data.moveToNext());
        }
        return audios;
    }

    /**
     * Builds entries from a recording database cursor, taking the id from the first column. Rows
     * whose file path no longer exists on disk are skipped, so the list can be shorter than the
     * cursor.
     */
    private List<AudioRecordMetadata> getAudioRecordMetadata(Cursor data) {
        Assertion.assertTrue(data != null);
        List<AudioRecordMetadata> audios = new ArrayList<AudioRecordMetadata>();
        if (data.moveToFirst()) {
            do {
                AudioRecordMetadata item = new AudioRecordMetadata();
                item.id = data.getInt(0);
                item.fileName = data.getString(RecordingDatabase.COLUMN_INDEX_NAME);
                item.filePath = data.getString(RecordingDatabase.COLUMN_INDEX_PATH);
                File file = new File(item.filePath);
                if (file.exists()) {
                    item.recordTimestampMillis = data.getLong(RecordingDatabase.COLUMN_INDEX_TIME);
                    item.recordLengthInMillis = data.getLong(RecordingDatabase.COLUMN_INDEX_DURATION);
                    item.fileSizeInBytes = data.getLong(RecordingDatabase.COLUMN_INDEX_SIZE);
                    audios.add(item);
                }
            } while (data.moveToNext());
        }
        return audios;
    }

    /**
     * Each change to items ends here so the view redraws and the listener learns whether the list
     * is now empty.
     */
    private void updateUI() {
        notifyDataSetChanged();
        if (listener != null) {
            listener.onListEmpty(items.isEmpty());
        }
    }

    /**
     * Inserts without sorting at the index the caller picks, shifting open panels at or below it
     * before the redraw.
     */
    public void addItem(int index, AudioRecordMetadata item) {
        items.add(index, item);
        adjustExpandedPositionAfterInsert(index);
        updateUI();
    }

    /**
     * Orders two entries by the current order value. The descending cases pass the items in
     * swapped order to the same comparison, names compare ignoring case, and an unknown order
     * falls back to time ascending.
     */
    @Override
    public int compare(AudioRecordMetadata item1, AudioRecordMetadata item2) {
        int result;
        switch (order) {
            case P.SORT_ORDER_TIME_DESC:
                result = Utils.signum(item2.recordTimestampMillis, item1.recordTimestampMillis);
                break;
            case P.SORT_ORDER_TIME_ASEC:
                result = Utils.signum(item1.recordTimestampMillis, item2.recordTimestampMillis);
                break;
            case P.SORT_ORDER_SIZE_DESC:
                result = Utils.signum(item2.fileSizeInBytes, item1.fileSizeInBytes);
                break;
            case P.SORT_ORDER_SIZE_ASEC:
                result = Utils.signum(item1.fileSizeInBytes, item2.fileSizeInBytes);
                break;
            case P.SORT_ORDER_NAME_DESC:
                result = item2.fileName.compareToIgnoreCase(item1.fileName);
                break;
            case P.SORT_ORDER_NAME_ASEC:
                result = item1.fileName.compareToIgnoreCase(item2.fileName);
                break;
            default:
                result = Utils.signum(item1.recordTimestampMillis, item2.recordTimestampMillis);
                break;
        }
        return result;
    }

    /**
     * Returns a new list of paths in the current display order.
     */
    public ArrayList<String> getAllAudioPaths() {
        ArrayList<String> audioPaths = new ArrayList<String>();
        for (AudioRecordMetadata item : items) {
            audioPaths.add(item.filePath);
        }
        return audioPaths;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public AudioRecordMetadata getItem(int position) {
        return items.get(position);
    }

    /**
     * Uses the position as id, so an id does not follow its item when the list is sorted or
     * shifted.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    /**
     * Reuses the holder kept in a recycled view's tag and rebinds it to this position, then
     * restores panel and icon state from the two position sets, since a recycled view may still
     * show another row's state. The icon text is the file name's extension, and the holder is
     * registered with the fragment on each bind.
     */
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ItemViewHolder holder;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (view == null) {
            view = inflater.inflate(R.layout.list_item_recording, parent, false);
            holder = new ItemViewHolder(view);
            view.setTag(holder);
        } else {
            holder = (ItemViewHolder) view.getTag();
        }
        holder.setPosition(position);
        AudioRecordMetadata item = items.get(position);
        if (expandedItemPositions.contains(position)) {
            holder.menus.setVisibility(View.VISIBLE);
        } else {
            holder.menus.setVisibility(View.GONE);
        }
        if (checkedItemPositions.contains(position)) {
            holder.icon.setVisibility(View.GONE);
            holder.iconBack.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.VISIBLE);
            holder.iconBack.setVisibility(View.GONE);
        }
        holder.name.setText(item.fileName);
        holder.icon.setText(FileUtils.getFileExtension(item.fileName));
        holder.time.setText(TimeUtils.getDateTime(item.recordTimestampMillis));
        holder.duration.setText(TimeUtils.getTimeDuration(item.recordLengthInMillis));
        holder.size.setText(TextFormatter.formatSize(item.fileSizeInBytes));
        fragment.addActionModeListener(holder);
        return view;
    }

    /**
     * Drops the removed row's expanded entry before shifting; the shift keeps an entry equal to
     * the index, so the next row, which moves into that index, would otherwise open its panel.
     */
    public void removeItem(int index) {
        items.remove(index);
        expandedItemPositions.remove(index);
        adjustExpandedPositionAfterRemoval(index);
        updateUI();
    }

    /**
     * Replaces any earlier listener; null turns off all callbacks.
     */
    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Does nothing when the order is unchanged. Otherwise it re-sorts in place, redraws, and
     * stores the order in the preference for this list's source, which the constructor reads for
     * the next adapter of that source.
     */
    public void sort(Context context, int order) {
        if (this.order != order) {
            this.order = order;
            Collections.sort(items, this);
            // Positions no longer name the same items, so no row stays expanded.
            expandedItemPositions.clear();
            updateUI();
            if (source == AUDIO_SOURCE_RECORDING) {
                P.setRecordingListSortOrder(context, order);
            } else {
                P.setFileListSortOrder(context, order);
            }
        }
    }

    /**
     * A null cursor is ignored and keeps the current items. Entries are compared with equals of
     * AudioRecordMetadata, and equal lists only refresh the empty state without notifying the
     * view.
     */
    public void swapCursor(Cursor data) {
        if (data != null) {
            List<AudioRecordMetadata> newItems;
            if (source == AUDIO_SOURCE_RECORDING) {
                newItems = getAudioRecordMetadata(data);
            } else {
                newItems = getAudioMetadata(data);
            }
            // A single inserted or removed item keeps the current order and only shifts expanded positions.
            if (items.size() == newItems.size()) {
                if (Arrays.equals(items.toArray(), newItems.toArray())) {
                    if (listener != null) {
                        listener.onListEmpty(items.isEmpty());
                    }
                    return;
                }
            } else if (newItems.size() - items.size() == 1) {
                // Walks the old list against the new one. The first mismatch at new index j is
                // taken as the insertion point and j skips past it; a second mismatch gives up.
                // E.g. old [A, B, C] and new [A, X, B, C] mismatch at j = 1, so insertAt is 1 and
                // the loop finishes.
                int j = 0;
                int insertAt = -1;
                int i;
                for (i = 0; i < items.size(); i++) {
                    if (!newItems.get(j).equals(items.get(i))) {
                        if (insertAt != -1) {
                            break;
                        }
                        insertAt = j;
                        j++;
                    }
                    j++;
                }
                // The loop ran to the end, so one insertion was found. With no mismatch the new
                // item is last, and insertAt is set past every old position so no expanded entry
                // moves.
                if (i == items.size()) {
                    if (insertAt == -1) {
                        insertAt = newItems.size();
                    }
                    items = newItems;
                    updateUI();
                    adjustExpandedPositionAfterInsert(insertAt);
                    return;
                }
            } else if (items.size() - newItems.size() == 1) {
                // The same walk for a removal: the first old index whose item differs from the new
                // one is the removed position. E.g. old [A, X, B] and new [A, B] mismatch at j =
                // 1, so removedAt is 1.
                int j = 0;
                int removedAt = -1;
                int i;
                for (i = 0; i < newItems.size(); i++) {
                    if (!newItems.get(i).equals(items.get(j))) {
                        if (removedAt != -1) {
                            break;
                        }
                        removedAt = j;
                        j++;
                    }
                    j++;
                }
                if (i == newItems.size()) {
                    if (removedAt == -1) {
                        removedAt = items.size();
                    }
                    items = newItems;
                    updateUI();
                    // The removed row's entry goes first because the shift below keeps an entry
                    // equal to removedAt.
                    expandedItemPositions.remove(removedAt);
                    adjustExpandedPositionAfterRemoval(removedAt);
                    return;
                }
            }
            // Any other change, including a new list that differs in more than one place, replaces
            // the list and re-sorts it by the current order.
            items = newItems;
            Collections.sort(items, this);
            // Positions no longer name the same items, so no row stays expanded.
            expandedItemPositions.clear();
            updateUI();
        }
    }

    /**
     * Replaces an entry in place without re-sorting or touching the position sets.
     */
    public void updateItem(int index, AudioRecordMetadata item) {
        items.set(index, item);
        updateUI();
    }

    /**
     * Callbacks carry list positions plus the adapter's source value, so the receiver can look
     * items up with getItem.
     */
    public interface Listener {
        void onIconClicked(int position, int source);

        void onListEmpty(boolean isEmpty);

        void onMenuItemClicked(int position, int itemId, int extra);
    }

     /**
      * Holds the views of one recycled row and the position it is bound to. Its click handlers
      * read position at click time, so they report the row it was last bound to. As an inner class
      * it reads and writes the adapter's listener, source and position sets.
      */
     class ItemViewHolder implements LayoutAwareRelativeLayout.Listener,
            AudioListFragment.ActionModeListener {
        public final FrameLayout iconFrame;

        public final TextView icon;

        public final ImageView iconBack;

        public final TextView name;

        public final TextView time;

        public final TextView duration;

        public final TextView size;

        public final ImageButton more;

        public final ViewGroup menus;

        public final LayoutAwareRelativeLayout content;

        /**
         * Set by setPosition on each bind.
         */
        int position;

        /**
         * Last width seen by onSizeChanged; it starts at 0, so the first nonzero width builds the
         * menu items.
         */
        private int previousWidth;

        private View.OnClickListener onMenuItemClickListener;

        /**
         * Looks up the row's views once, wires the icon frame to report icon clicks and the more
         * button to toggle the menu panel. The panel starts hidden, and its items are added later
         * by onSizeChanged.
         */
        public ItemViewHolder(View view) {
            onMenuItemClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        // Menu item views must carry an Integer tag. It is passed on as the item
                        // id, with this list's source as extra.
                        listener.onMenuItemClicked(position, (Integer) v.getTag(), source);
                    }
                }
            };
            this.content = (LayoutAwareRelativeLayout) view
                    .findViewById(R.id.item_content);
            content.setListener(this);
            this.iconFrame = (FrameLayout) view
                    .findViewById(R.id.list_item_icon_frame);
            this.icon = (TextView) view.findViewById(R.id.list_item_icon);
            this.iconBack = (ImageView) view
                    .findViewById(R.id.list_item_icon_back);
            this.name = (TextView) view.findViewById(R.id.list_item_name);
            this.time = (TextView) view.findViewById(R.id.list_item_time);
            this.duration = (TextView) view.findViewById(R.id.list_item_duration);
            this.size = (TextView) view.findViewById(R.id.list_item_size);
            this.more = (ImageButton) view.findViewById(R.id.list_item_more);
            this.menus = (ViewGroup) view.findViewById(R.id.list_item_menu_view);
            menus.setVisibility(View.GONE);

            iconFrame.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onIconClicked(position, source);
                    }
                }
            });

            more.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMenus();
                }
            });
        }

        /**
         * Animates the panel height from its current height to 0. Only at the end does it hide the
         * panel and drop the position from the expanded set, so the position counts as expanded
         * until the animation ends.
         */
        private void collapse() {
            ValueAnimator slideAnimator = createSlideAnimator(menus.getHeight(), 0);
            slideAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationCancel(Animator animator) {
                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    menus.setVisibility(View.GONE);
                    expandedItemPositions.remove(position);
                }

                @Override
                public void onAnimationRepeat(Animator animator) {
                }

                @Override
                public void onAnimationStart(Animator animator) {
                }
            });
            slideAnimator.start();
        }

        /**
         * Each frame writes the animated value into the panel's layout height and sets the params
         * back, so the panel is laid out again at the new height.
         */
        private ValueAnimator createSlideAnimator(int start, int end) {
            ValueAnimator animator = ValueAnimator.ofInt(start, end);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = menus.getLayoutParams();
                    layoutParams.height = value;
                    menus.setLayoutParams(layoutParams);
                }
            });
            return animator;
        }

        /**
         * Marks the row expanded at once, then measures the panel unconstrained to get its natural
         * height and animates from 0 to it. Measuring is needed because a collapse leaves the
         * layout height at 0.
         */
        private void expandMenus() {
            menus.setVisibility(View.VISIBLE);
            expandedItemPositions.add(position);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            menus.measure(widthSpec, heightSpec);
            createSlideAnimator(0, menus.getMeasuredHeight()).start();
        }

        /**
         * Flips between the extension label and the back image. When the label is hidden the
         * animation is reversed so it runs from the back to the front. The start is posted to the
         * frame, so it runs on a later pass of the UI thread's queue.
         */
        private void flipIcon() {
            final FlipAnimation anim = new FlipAnimation(icon, iconBack);
            if (icon.getVisibility() == View.GONE) {
                anim.reverse();
            }
            iconFrame.post(new Runnable() {
                @Override
                public void run() {
                    iconFrame.startAnimation(anim);
                }
            });
        }

        /**
         * Chooses by the panel's visibility, so a tap during a collapse animation, while the panel
         * is still visible, starts another collapse from the current height.
         */
        final void toggleMenus() {
            if (menus.getVisibility() == View.GONE) {
                expandMenus();
            } else {
                collapse();
            }
        }

        /**
         * Clears the checked positions for the whole list, since the set is shared. Without
         * animation the front is shown at once; with animation only rows still showing the back
         * are flipped.
         */
        @Override
        public void onActionModeDestroy(boolean animate) {
            checkedItemPositions.clear();
            if (!animate) {
                icon.setVisibility(View.VISIBLE);
                iconBack.setVisibility(View.GONE);
            } else if (icon.getVisibility() != View.VISIBLE) {
                flipIcon();
            }
        }

        /**
         * Records the change in the shared set, then flips this row's icon only if the event is
         * for its position and the icon does not already match. A checked row with the label
         * hidden, or an unchecked row with the label visible, is left alone.
         */
        @Override
        public void onItemCheckedStateChanged(int itemPosition, boolean checked) {
            if (checked) {
                checkedItemPositions.add(itemPosition);
            } else {
                checkedItemPositions.remove(itemPosition);
            }
            if (position == itemPosition
                    && !(checked && icon.getVisibility() == View.GONE)
                    && !(!checked && icon.getVisibility() == View.VISIBLE)) {
                flipIcon();
            }
        }

        /**
         * Rebuilds the menu panel only when the width changes. Items per row are the content width
         * inside its padding divided by the item width, e.g. (1000 - 20 - 20) / 240 = 4. At 5 or
         * more, five menus are shown and null extended arrays are passed on. Below 5, six menus
         * are laid out: slots before the last are regular items, the last slot holds a More item,
         * and menus from index itemsPerRow on go to the extended arrays. With 4 that is regular 0
         * to 2, More at 3, and extended 4 and 5.
         */
        @Override
        public void onSizeChanged(int w, int h) {
            if (w != previousWidth) {
                previousWidth = w;
                menus.removeAllViews();
                Context context = menus.getContext();
                int itemWidth = context.getResources().getDimensionPixelSize(R.dimen.menu_list_item_width);
                int itemHeight = context.getResources().getDimensionPixelSize(R.dimen.menu_list_item_height);
                int itemsPerRow = (w - content.getPaddingLeft() - content.getPaddingRight()) / itemWidth;
                int normalMenusCount;
                int[] extMenuIds = null;
                String[] extMenuNames = null;
                if (itemsPerRow >= 5) {
                    normalMenusCount = 5;
                    itemsPerRow = 5;
                } else {
                    normalMenusCount = 6;
                    // Sized for the menus after the row; with itemsPerRow 0 all six go here and no
                    // More item is added.
                    extMenuNames = new String[normalMenusCount - itemsPerRow];
                    extMenuIds = new int[normalMenusCount - itemsPerRow];
                }
                LayoutInflater inflater = LayoutInflater.from(context);
                for (int i = 0; i < normalMenusCount; i++) {
                    if (i == itemsPerRow - 1 && itemsPerRow < 5) {
                        MenuItem item = MenuItemHelper.getMoreMenuItem(context, menus, inflater);
                        item.setOnClickListener(onMenuItemClickListener);
                        menus.addView(item, new LinearLayout.LayoutParams(itemWidth, itemHeight));
                    } else if (i < itemsPerRow) {
                        MenuItem item = MenuItemHelper.getMenuItem(context, menus, i, inflater);
                        item.setOnClickListener(onMenuItemClickListener);
                        menus.addView(item, new LinearLayout.LayoutParams(itemWidth, itemHeight));
                    } else {
                        extMenuNames[i - itemsPerRow] = MenuItemHelper.getExtendedMenuItemName(context, i);
                        extMenuIds[i - itemsPerRow] = MenuItemHelper.getExtendedMenuItemId(i);
                    }
                }
                fragment.setExtendedMenuItems(extMenuNames, extMenuIds);
            }
        }

        /**
         * Called from getView on every bind.
         */
        public void setPosition(int position) {
            this.position = position;
        }
    }
}

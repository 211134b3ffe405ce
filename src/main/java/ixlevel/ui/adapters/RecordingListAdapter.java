/*
 * Backs a RecyclerView list of audio recordings by turning database cursor rows into
 * AudioRecordMetadata items and binding each one to a row that shows its name, extension, date,
 * duration and size. The adapter is also its own Comparator, so the order field decides how sort()
 * arranges items and how a full cursor reload is ordered. Next to the item list it keeps a set of
 * row positions whose extra menu panel is expanded. Each insert, removal, sort or full reload
 * shifts or clears that set so the expanded state stays with the right rows. Row holders read and
 * write the same set when they animate their menu panel open or closed.
 */
package ixlevel.ui.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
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
import ixlevel.media.audiorecorder.P;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.Utils;
import ixlevel.utils.datetime.TimeUtils;
import ixlevel.utils.resource.FileUtils;
import ixlevel.utils.string.TextFormatter;

public class RecordingListAdapter extends RecyclerView.Adapter<RecordingListAdapter.ItemOrFooterViewHolder> implements Comparator<AudioRecordMetadata>
{

    /**
     * Holds one of the SORT_ORDER constants used in compare; any other value falls through to the
     * default oldest-first comparison.
     */
    private int order;
    private List<AudioRecordMetadata> items = new ArrayList<>();
    /**
     * Package-private so that ItemViewHolder can add and remove positions. Entries are adapter
     * positions, not item ids, so they must be shifted whenever rows move.
     */
    Set<Integer> expandedItemPositions = new HashSet<>();

    private Listener listener;

    public RecordingListAdapter(Context context) {
        // Starts in the sort order returned for this context; sort() passes later changes to the
        // matching setter.
        this.order = P.getRecordingListSortOrder(context);
    }

    /**
     * Shifts each expanded position at or after the insert point down by one row. Example: with
     * {1, 4} expanded and an insert at 2, the set becomes {1, 5}, while 1 stays because it lies
     * before the insert.
     */
    private void adjustExpandedPositionAfterInsert(int positionInserted) {
        Set<Integer> updatedSet = new HashSet<>();
        for (Integer p : expandedItemPositions) {
            if (p >= positionInserted) {
                updatedSet.add(p + 1);
            } else {
                updatedSet.add(p);
            }
        }

        expandedItemPositions.clear();
        // The old set is emptied and replaced, so the field now refers to a new HashSet instance.
        expandedItemPositions = updatedSet;
    }

    /**
     * Moves every expanded position after the removed row up by one. Example: {1, 4} with a
     * removal at 2 gives {1, 3}. A position equal to the removed one is kept as it is, which is
     * why callers first remove that position themselves; otherwise the row that slides into its
     * place would appear expanded.
     */
    private void adjustExpandedPositionAfterRemoval(int positionRemoved) {
        Set<Integer> updatedSet = new HashSet<>();
        for (Integer p : expandedItemPositions) {
            if (p > positionRemoved) {
                updatedSet.add(p - 1);
            } else {
                updatedSet.add(p);
            }
        }
        expandedItemPositions.clear();
        expandedItemPositions = updatedSet;
    }


    public void addItem(int position, AudioRecordMetadata m) {
        items.add(position, m);
        // The expanded set is shifted before the insert is announced, so rebinding triggered by
        // the notification already reads the updated positions.
        adjustExpandedPositionAfterInsert(position);
        notifyItemInserted(position);
    }

    @Override
    public int compare(AudioRecordMetadata o1, AudioRecordMetadata o2) {

        int ret;
        // Descending cases swap the argument order given to the same comparison used by their
        // ascending pair.
        switch (order) {
            case P.SORT_ORDER_TIME_DESC: {
                // date, newest first
                ret = Utils.signum(o2.recordTimestampMillis, o1.recordTimestampMillis);
                break;
            }
            case P.SORT_ORDER_TIME_ASEC: {
                // date, oldest first
                ret = Utils.signum(o1.recordTimestampMillis, o2.recordTimestampMillis);
                break;
            }
            case P.SORT_ORDER_SIZE_DESC: {
                // size, largest first
                ret = Utils.signum(o2.fileSizeInBytes, o1.fileSizeInBytes);
                break;
            }
            case P.SORT_ORDER_SIZE_ASEC: {
                // size, smallest first
                ret = Utils.signum(o1.fileSizeInBytes, o2.fileSizeInBytes);
                break;
            }
            case P.SORT_ORDER_NAME_DESC: {
                // name, descending
                ret = o2.fileName.compareToIgnoreCase(o1.fileName);
                break;
            }
            case P.SORT_ORDER_NAME_ASEC: {
                // name, ascending
                ret = o1.fileName.compareToIgnoreCase(o2.fileName);
                break;
            }
            // An unknown order value is compared the same way as the oldest-first case.
            default: {
                ret = Utils.signum(o1.recordTimestampMillis, o2.recordTimestampMillis);
                break;
            }
        }
        return ret;
    }

    public AudioRecordMetadata getItem(int position) {
        return items.get(position);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    // every row uses the same item view type
    @Override
    public int getItemViewType(int position) {
        return 1;
    }

    @Override
    public void onBindViewHolder(ItemOrFooterViewHolder holder, int position) {
        // Holders made by onCreateViewHolder always carry isFooter false, so for them this item
        // branch runs.
        if (!holder.isFooter) {
            ItemViewHolder h = (ItemViewHolder) holder;
            AudioRecordMetadata item = items.get(position);

            // adjust display of extra menus according to its expanded state
            // basically this is to preserve the display state of extra menus when the it is scrolled
            if (expandedItemPositions.contains(position)) {
                h.menus.setVisibility(View.VISIBLE);
            } else {
                h.menus.setVisibility(View.GONE);
            }


            h.name.setText(item.fileName);
            // The icon is a text label showing the file's extension rather than an image.
            h.icon.setText(FileUtils.getFileExtension(item.fileName));
            h.time.setText(TimeUtils.getDateTime(item.recordTimestampMillis));
            h.duration.setText(TimeUtils.getTimeDuration(item.recordLengthInMillis));
            h.size.setText(TextFormatter.formatSize(item.fileSizeInBytes));

        }
    }

    @Override
    public ItemOrFooterViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Ignores viewType and always inflates an item row. attachToRoot is false because
        // RecyclerView attaches the view itself.
        return new ItemViewHolder(this, LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.vitem_scattered, viewGroup, false));
    }

    public void removeItem(int position) {
        items.remove(position);
        // The removed row's own position has to leave the set before the shift; see
        // adjustExpandedPositionAfterRemoval.
        expandedItemPositions.remove(position);
        adjustExpandedPositionAfterRemoval(position);
        notifyItemRemoved(position);
    }


    public void setListener(Listener listener){
        this.listener = listener;
    }

    /**
     * Does nothing when the order is unchanged, so the list is neither re-sorted nor redrawn and
     * the expanded rows are kept.
     */
    public void sort(Context context, int sortOrder) {
        if (order != sortOrder) {
            order = sortOrder;
            Collections.sort(items, this);
            // Positions no longer name the same recordings, so no row stays expanded.
            expandedItemPositions.clear();
            notifyDataSetChanged();
            // The new order is stored only after the list has been re-sorted and redrawn.
            P.setRecordingListSortOrder(context, order);
        }
    }

    public void swapCursor(Cursor cursor) {
        // A null cursor leaves the current list and expanded rows untouched.
        if (cursor != null) {
            final List<AudioRecordMetadata> newItems = new ArrayList<>();

            if (cursor.moveToFirst()) {
                do {
                    AudioRecordMetadata m = new AudioRecordMetadata();
                    // The id is read from column 0 directly, while the other fields use the index
                    // constants from RecordingDatabase.
                    m.id = cursor.getInt(0);
                    m.fileName = cursor.getString(RecordingDatabase.COLUMN_INDEX_NAME);
                    m.filePath = cursor.getString(RecordingDatabase.COLUMN_INDEX_PATH);
                    File f = new File(m.filePath);
                    // Rows whose file is missing on disk are dropped, so newItems can be shorter
                    // than the cursor.
                    if (f.exists()) {
                        m.recordTimestampMillis = cursor.getLong(RecordingDatabase.COLUMN_INDEX_TIME);
                        m.recordLengthInMillis = cursor.getLong(RecordingDatabase.COLUMN_INDEX_DURATION);
                        m.fileSizeInBytes = cursor.getLong(RecordingDatabase.COLUMN_INDEX_SIZE);
                        newItems.add(m);
                    }
                } while (cursor.moveToNext());
            }

            if (items.size() == newItems.size()) {
                // Element-wise equality over the same size means the content is unchanged, and
                // returning here avoids a full redraw.
                if (Arrays.equals(items.toArray(), newItems.toArray())) {
                    return;
                }
            } else if (newItems.size() - items.size() == 1) {
                // look for a single inserted item; i walks items, j walks newItems
                int i = 0, j = 0;
                int insertAt = -1;
                // Walks both lists in step until the first mismatch, which is taken as the
                // inserted item. Example: items [A,B,C] and newItems [A,X,B,C] mismatch at i=1,
                // j=1, so insertAt becomes 1 and j skips past X. A second mismatch breaks early,
                // leaving i below items.size(), and the method falls through to a full reload.
                for (i = 0, j = 0; i < items.size(); i++, j++) {
                    if(!newItems.get(j).equals(items.get(i))) {
                        if (insertAt == -1) {
                            insertAt = j++; // should not put j++ here, this may lead to confusion
                        } else {
                            break;
                        }
                    }
                }
                if (i == items.size()) {
                    if (insertAt == -1) {
                        // With no mismatch the extra item must be the last element of newItems, so
                        // it was appended at the end.
                        insertAt = items.size();
                    }
                    // In this single-change path newItems keeps cursor order and is not re-sorted;
                    // only the full reload below sorts.
                    items = newItems;
                    notifyItemInserted(insertAt);
                    adjustExpandedPositionAfterInsert(insertAt);
                    return;
                }

            } else if (items.size() - newItems.size() == 1) {
                // look for a single removed item; i walks items, j walks newItems
                int i = 0, j = 0;
                int deleteAt = -1;
                // Mirrors the insert search, but i skips past the missing item. Example: items
                // [A,B,C] and newItems [A,C] mismatch at i=1, j=1, so deleteAt becomes 1 and the
                // loop ends with j equal to 2, the size of newItems.
                for (i = 0, j = 0; j < newItems.size(); i++, j++) {
                    if(!newItems.get(j).equals(items.get(i))) {
                        if (deleteAt == -1) {
                            deleteAt = i++;
                        } else {
                            break;
                        }
                    }
                }
                if (j == newItems.size()) {
                    if (deleteAt == -1) {
                        // With no mismatch the removed item was the last element of the old list,
                        // whose index equals the new size.
                        deleteAt = newItems.size();
                    }
                    items = newItems;
                    notifyItemRemoved(deleteAt);
                    // Drops the removed row's own expanded flag before shifting the later
                    // positions up.
                    expandedItemPositions.remove(deleteAt);
                    adjustExpandedPositionAfterRemoval(deleteAt);
                    return;
                }
            }

            // Reached when sizes differ by more than one, when equal sizes hold different content,
            // or when a single-change search found a second mismatch.
            items = newItems;
            Collections.sort(items, this);
            // Positions no longer name the same recordings, so no row stays expanded.
            expandedItemPositions.clear();
            notifyDataSetChanged();


        }
    }

    public void updateItem(int position, AudioRecordMetadata audioRecordMetadata) {
        // The expanded set is left alone because the row keeps its position.
        items.set(position, audioRecordMetadata);
        notifyItemChanged(position);
    }

    /**
     * Callbacks identify rows only by adapter position, so handlers should read the item through
     * getItem before the list changes.
     */
    public interface Listener
    {
        void onItemClicked(int position);

        void onMenuExportClicked(int position);

        void onMenuFilterClicked(int position);

        void onMenuMoreClicked(int position);

        void onMenuSetAsClicked(int position);

        void onMenuShareClicked(int position);
    }

    static class ItemOrFooterViewHolder
            extends RecyclerView.ViewHolder
    {
        /**
         * Gives row holders access to the adapter's shared expanded-position set.
         */
        final RecordingListAdapter adapter;
        public boolean isFooter;

        public ItemOrFooterViewHolder(RecordingListAdapter adapter, View view, boolean isFooter)
        {
            super(view);
            this.adapter = adapter;
            this.isFooter = isFooter;
        }
    }

    static class ItemViewHolder
            extends ItemOrFooterViewHolder
    {
        final RecordingListAdapter adapter;
        public final TextView icon;
        public final TextView name;
        public final ViewGroup menus;
        public final ImageButton more;
        public final TextView size;
        public final TextView time;
        public final TextView duration;

        public ItemViewHolder(RecordingListAdapter adapter,
                                  View view)
        {
            super(adapter, view, false);
            this.adapter = adapter;
            this.icon = ((TextView)view.findViewById(R.id.tv_generic_icon));
            this.name = ((TextView)view.findViewById(R.id.tv_name));
            this.time = ((TextView)view.findViewById(R.id.tv_time));
            this.duration = ((TextView)view.findViewById(R.id.tv_duration));
            this.size = ((TextView)view.findViewById(R.id.tv_size));
            this.more = ((ImageButton)view.findViewById(R.id.img_item_more));
            this.menus = ((ViewGroup)view.findViewById(R.id.extra_menus));
            // Rows start collapsed; onBindViewHolder then sets the visibility from the expanded
            // set.
            this.menus.setVisibility(View.GONE);
        }

        private void collapse()
        {
            // Animates from the panel's current laid-out height down to zero before hiding it.
            ValueAnimator animator = createSlideAnimator(this.menus.getHeight(), 0);
            animator.addListener(new Animator.AnimatorListener()
            {
                public void onAnimationCancel(Animator animation) {}

                public void onAnimationEnd(Animator animation)
                {
                    menus.setVisibility(View.GONE);
                    // The position is removed only when the animation ends, so a rebind during the
                    // animation still treats the row as expanded.
                    adapter.expandedItemPositions.remove(getPosition());
                }

                public void onAnimationRepeat(Animator animation) {}

                public void onAnimationStart(Animator animation) {}
            });
            animator.start();
        }

        /**
         * Each frame writes the animated value into the panel's layout height and reassigns the
         * params, so the row is laid out again at that height.
         */
        private ValueAnimator createSlideAnimator(int start, int end)
        {
            ValueAnimator animator = ValueAnimator.ofInt(start, end);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                public void onAnimationUpdate(ValueAnimator valueAnimator)
                {
                    int value = (Integer) valueAnimator.getAnimatedValue();
                    ViewGroup.LayoutParams layoutParams = menus.getLayoutParams();
                    layoutParams.height = value;
                    menus.setLayoutParams(layoutParams);
                }
            });
            return animator;
        }

        private void expandMenus()
        {
            // The panel must be visible and recorded as expanded before measuring, and the
            // position is recorded at once rather than at the end of the animation.
            this.menus.setVisibility(View.VISIBLE);
            this.adapter.expandedItemPositions.add(getPosition());
            int widthSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            // Measuring with UNSPECIFIED specs gives the panel's natural height, because a view
            // that was GONE has no laid-out height to animate toward.
            this.menus.measure(widthSpec, heightSpec);
            createSlideAnimator(0, this.menus.getMeasuredHeight()).start();
        }

        private void toggleMenus()
        {
            // Visibility decides the direction: a GONE panel expands, and anything else, including
            // one still mid-animation, collapses.
            if (this.menus.getVisibility() == View.GONE)
            {
                expandMenus();
            } else {
                collapse();
            }
        }
    }
}

package ixlevel.ui.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;

class RecordingListAdapter$ItemOrFooterViewHolder
        extends RecyclerView.ViewHolder
{
    final RecordingListAdapter adapter;
    public boolean isFooter;

    /**
     * isFooter lets binding tell footer rows apart from recording rows.
     */
    public RecordingListAdapter$ItemOrFooterViewHolder(RecordingListAdapter adapter, View view, boolean isFooter)
    {
        super(view);
        this.adapter = adapter;
        this.isFooter = isFooter;
    }
}

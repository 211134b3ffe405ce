package ixlevel.ui.adapters;

/**
 * Row and menu callbacks. Each receives the adapter position of the row.
 */
public abstract interface RecordingListAdapter$Listener
{
    public abstract void onItemClicked(int position);

    public abstract void onMenuExportClicked(int position);

    public abstract void onMenuFilterClicked(int position);

    public abstract void onMenuMoreClicked(int position);

    public abstract void onMenuSetAsClicked(int position);

    public abstract void onMenuShareClicked(int position);
}

/*
 * Backs a list of editor entries drawn as EditorItem views, each built from the name, color and
 * type given at construction. One position is marked active: setActiveItem changes it and redraws
 * the list, and getView highlights the matching row. Row clicks are reported by position to the
 * Listener, if one is set; the adapter never changes the active position on a click.
 */
package ixlevel.ui.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import ixlevel.commons.views.EditorItem;
import ixlevel.media.audiorecorder.R;
import ixlevel.utils.assertion.Assertion;

public class EditorListAdapter extends BaseAdapter{

    /**
     * Starts at 0 and is not range-checked, so getActiveItem needs a position below getCount().
     */
    private int activePosition;
    Listener listener;
    private final List<ItemData> items;

    public EditorListAdapter(String[] names, int[] types, int[] colors) {
        // types is not checked and must have at least names.length entries. colors must be
        // non-empty, because the modulo below divides by its length.
        Assertion.assertTrue(names != null && colors != null);
        items = new ArrayList<>(names.length);
        // Example: with 5 names and 3 colors, items 3 and 4 take colors[0] and colors[1].
        for (int i = 0; i < names.length; i++) {
            //  Colors are reused when there are fewer colors than items
            items.add(new ItemData(names[i], colors[i % colors.length], types[i]));
        }
    }

    public ItemData getActiveItem() {
        return items.get(activePosition);
    }

    public int getActivePosition() {
        return activePosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ItemViewHolder holder;
        // Rows are recycled. A new view stores its holder as the tag and a reused one reads it
        // back. Color, text, active state and the click listener are all set again on each bind,
        // so nothing from the row's old position remains.
        if (convertView == null) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.editor_item, parent, false);
            holder = new ItemViewHolder();
            holder.editorItem = (EditorItem) itemView;
            itemView.setTag(holder);
            convertView = itemView;
        } else {
            holder = (ItemViewHolder) convertView.getTag();
        }
        ItemData data = items.get(position);
        holder.editorItem.setColor(data.color);
        holder.editorItem.setText(data.name);
        holder.editorItem.setActive(activePosition == position);
        holder.editorItem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onItemClick(position);
                }
            }
        });
        return convertView;
    }

    public void setActiveItem(int activePosition) {
        this.activePosition = activePosition;
        // notifyDataSetChanged rebinds the visible rows, so both the old and the new active row
        // redraw.
        notifyDataSetChanged();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public interface Listener {
        public void onItemClick(int position);
    }

    public class ItemData {
        public String name;
        public int color;
        public int type;

        public ItemData(String name, int color, int type) {
            this.name = name;
            this.color = color;
            this.type = type;
        }
    }

    class ItemViewHolder {

        public EditorItem editorItem;
    }
}

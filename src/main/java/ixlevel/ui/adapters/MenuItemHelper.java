/*
 * Builds the round menu item views and maps between menu positions, ids and titles. Six actions,
 * filter through delete, hold positions 0 to 5; their ids equal those positions and index the
 * color, icon and title arrays. A separate more item uses its own resources and an id far above
 * that range. Both builders inflate the shared menu_item layout and store the id as the view's
 * tag; the extended helpers take positions offset by one.
 */
package ixlevel.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import ixlevel.commons.views.MenuItem;
import ixlevel.media.audiorecorder.R;

public class MenuItemHelper {
    public static final int MENU_ID_FILTER = 0;
    public static final int MENU_ID_CONVERT = MENU_ID_FILTER + 1;
    public static final int MENU_ID_SHARE = MENU_ID_CONVERT + 1;
    public static final int MENU_ID_SET_AS = MENU_ID_SHARE + 1;
    public static final int MENU_ID_RENAME = MENU_ID_SET_AS + 1;
    public static final int MENU_ID_DELETE = MENU_ID_RENAME + 1;

    /**
     * Adding 95 to the delete id places it well above positions 0 to 5, so it never matches an
     * action position.
     */
    public static final int MENU_ID_MORE = MENU_ID_DELETE + 95;
    /**
     * Works out to 5 + 1 = 6, the menu positions 0 to 5.
     */
    public static final int MENU_COUNT_EXCLUDE_MORE = MENU_ID_DELETE + 1;

    private static final int COLOR_RES_MORE = R.color.menu_more_color;
    private static final int ICON_RES_MORE = R.drawable.ic_menu_more;
    private static final int TEXT_RES_MORE = R.string.menu_title_more;
    /**
     * Holds more entries than ICON_RES and TEXT_RES, which have six each, so only positions 0 to 5
     * are valid across all three.
     */
    private static final int[] COLOR_RES = {
            R.color.menu_1_color,
            R.color.menu_2_color,
            R.color.menu_3_color,
            R.color.menu_4_color,
            R.color.menu_5_color,
            R.color.menu_4_color,
            R.color.menu_7_color,
            R.color.menu_8_color,
            R.color.menu_9_color,
            R.color.menu_10_color,
            R.color.menu_11_color,
            R.color.menu_12_color,
            R.color.menu_13_color,
    };

    private static final int[] ICON_RES = {
            R.drawable.ic_menu_1,
            R.drawable.ic_menu_2,
            R.drawable.ic_menu_3,
            R.drawable.ic_menu_4,
            R.drawable.ic_menu_5,
            R.drawable.ic_menu_6,
    };
    private static final int TEXT_RES[] = {
            R.string.menu_title_filter,
            R.string.menu_title_convert,
            R.string.menu_title_share,
            R.string.menu_title_set_as,
            R.string.menu_title_rename,
            R.string.menu_title_delete,
    };

    /**
     * Shifted by one: position 1 gives id 0 (filter) and position 6 gives id 5 (delete).
     */
    public static int getExtendedMenuItemId(int position) {
        return position - 1;
    }

    /**
     * Uses the same offset, so position must be 1 to 6; position 1 gives the filter title.
     */
    public static String getExtendedMenuItemName(Context context, int position) {
        return context.getResources().getString(TEXT_RES[position - 1]);
    }

    /**
     * position must be 0 to 5 to index all three arrays. It is stored as the view tag and equals
     * the matching MENU_ID constant.
     */
    public static MenuItem getMenuItem(Context context, ViewGroup parent, int position, LayoutInflater inflater) {
        //  Inflating view
        MenuItem item = (MenuItem) inflater.inflate(R.layout.menu_item, parent, false);
        //  Setting color
        item.setOutterDrawableColor(COLOR_RES[position]);
        //  Setting drawable
        item.setInnerDrawable(ICON_RES[position]);
        //  Setting text
        item.setText(context.getResources().getString(TEXT_RES[position]));
        //  Setting id
        item.setTag(position);

        return item;
    }

    public static String getMenuItemNameById(Context context, int id) {
        // Ids below MENU_COUNT_EXCLUDE_MORE (6) take their title from TEXT_RES. Every other id,
        // MENU_ID_MORE included, gets the more title.
        if (id < MENU_COUNT_EXCLUDE_MORE)
            return context.getResources().getString(TEXT_RES[id]);
        else
            return context.getResources().getString(R.string.menu_title_more);
    }

    /**
     * Tagging with MENU_ID_MORE lets getMenuItemNameById map the view back to the more title.
     */
    public static MenuItem getMoreMenuItem(Context context, ViewGroup parent, LayoutInflater inflater) {
        //  Inflating view
        MenuItem item = (MenuItem) inflater.inflate(R.layout.menu_item, parent, false);
        //  Setting color
        item.setOutterDrawableColor(COLOR_RES_MORE);
        //  Setting drawable
        item.setInnerDrawable(ICON_RES_MORE);
        //  Setting text
        item.setText(context.getResources().getString(TEXT_RES_MORE));
        //  Setting id, an id outside the menu positions marks the more item
        item.setTag(MENU_ID_MORE);

        return item;
    }
}

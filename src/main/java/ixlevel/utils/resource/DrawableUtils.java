package ixlevel.utils.resource;

import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

public class DrawableUtils {

    /**
     * Get a tinted drawable
     */
    public static Drawable getTintedDrawable(Resources resources, int resId, int colorID) {
        return getTintedDrawable(resources, resources.getDrawable(resId).mutate(), colorID);
    }

    public static Drawable getTintedDrawable(Resources resources, Drawable drawable, int colorID) {
        // colorID is a colour resource resolved here. SRC_IN keeps the drawable's alpha, replaces its
        // colour, and tints the passed instance itself.
        drawable.setColorFilter(resources.getColor(colorID), PorterDuff.Mode.SRC_IN);
        return drawable;
    }
}

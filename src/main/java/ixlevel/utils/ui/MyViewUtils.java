package ixlevel.utils.ui;

import android.graphics.drawable.Drawable;
import android.view.View;

public class MyViewUtils {

    /**
     * A null drawable removes the background.
     */
    public static void setViewBackground(View view, Drawable drawable) {
        view.setBackground(drawable);
    }
}

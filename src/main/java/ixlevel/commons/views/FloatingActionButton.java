package ixlevel.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * Round action button that can shrink out of sight.
 */
public class FloatingActionButton extends ImageButton {

  private static final long HIDE_DURATION_MILLIS = 200;

  public FloatingActionButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  /**
   * Makes the button GONE, at once or after shrinking it to nothing. The scale is restored once
   * it is gone, so setting it visible again shows it at full size.
   */
  public void hide(boolean animate) {
    if (!animate) {
      setVisibility(GONE);
      return;
    }
    animate().scaleX(0f).scaleY(0f).setDuration(HIDE_DURATION_MILLIS).withEndAction(new Runnable() {
      @Override
      public void run() {
        setVisibility(GONE);
        setScaleX(1f);
        setScaleY(1f);
      }
    });
  }
}

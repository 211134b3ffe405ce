/*
 * Reports each size change of this RelativeLayout to one optional listener, after the base layout
 * has handled it. setListener replaces any earlier listener, and passing null stops the reports.
 */
package ixlevel.commons.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class LayoutAwareRelativeLayout extends RelativeLayout {

  /** Listens to size changes of {@link LayoutAwareRelativeLayout}. */
  public interface Listener {

    public void onSizeChanged(int w, int h);
  }

  private Listener listener;
  
  public LayoutAwareRelativeLayout(Context context, AttributeSet attrs) {
    this(context, attrs, 0 /* defStyleAttr */);
  }

  public LayoutAwareRelativeLayout(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // A listener is optional, and size changes that happen before setListener are not replayed.
    if (listener != null) {
      listener.onSizeChanged(w, h);
    }
  }
  
  public void setListener(Listener listener) {
    this.listener = listener;
  }
}

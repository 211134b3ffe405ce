/*
 * Builds an editor item: a square frame holding an icon, above an optional text label, configured
 * from styled attributes. The outer drawable becomes the icon's background, which setActive shows
 * or removes. The inner drawable becomes the icon's image, which setColor can replace with a
 * single-colour circle. Clicks go to the frame rather than to the whole item, so the label below
 * it does not react.
 */
package ixlevel.commons.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixlevel.commons.R;
import ixlevel.utils.ui.MyViewUtils;

public class EditorItem extends LinearLayout {
  
  private Drawable outterDrawable;
  private ImageView icon;
  private FrameLayout frame;
  private TextView text;
  private GradientDrawable colorCircleDrawable;

  public EditorItem(Context context) {
    this(context, null, 0);
  }

  public EditorItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  public EditorItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    // This size is used when the layout sets no EditorItemCircleSize.
    int defaultCircleSize = context.getResources().getDimensionPixelSize(R.dimen.editor_item_cirle_size);
    
    // The drawable shown as the icon's background.
    Drawable drawable = null;
    // Shown as the icon's image, on top of the background.
    Drawable innerDrawable = null;
    String text = null;
    int circleSize = 0;
   
    TypedArray typedArray = context.getTheme()
        .obtainStyledAttributes(attrs, R.styleable.EditorItem, 0 /* defStyle */, 0 /* resId */);
    try {
      circleSize = typedArray.getDimensionPixelSize(
          R.styleable.EditorItem_EditorItemCircleSize, defaultCircleSize);
      drawable = typedArray.getDrawable(R.styleable.EditorItem_EditorItemOutterDrawable);
      innerDrawable = typedArray.getDrawable(R.styleable.EditorItem_EditorItemInnerDrawable);
      text = typedArray.getString(R.styleable.EditorItem_EditorItemText);
    } finally {
      typedArray.recycle();
    }
    
    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);
    

    // Inflating with this as the root adds the content to this layout and returns this, so the
    // lookups below search the item's own children.
    View view = View.inflate(context, R.layout.editor_item_content, this);
    icon = (ImageView) view.findViewById(R.id.icon);
    
    frame = (FrameLayout) view.findViewById(R.id.frame);
    // The frame is sized to circleSize in both directions; the cast holds only while the frame's
    // parent in the inflated layout is a LinearLayout.
    LayoutParams layoutParams = (LinearLayout.LayoutParams) frame.getLayoutParams();
    layoutParams.width = circleSize;
    layoutParams.height = circleSize;
    frame.setLayoutParams(layoutParams);
    frame.setClickable(true);
    frame.setFocusable(true);

    MyViewUtils.setViewBackground(icon, drawable);
    // Kept so setActive can restore the background after it has been cleared.
    this.outterDrawable = drawable;
    
    icon.setImageDrawable(innerDrawable);
    
    this.text = (TextView) view.findViewById(R.id.text);
    
    // A missing or empty label is set to GONE so it takes no space in the layout.
    if (text == null || text.isEmpty()) {
      this.text.setVisibility(View.GONE);
    } else {
      this.text.setVisibility(View.VISIBLE);
      this.text.setText(text);
    }
  }
  
  @SuppressLint("NewApi")
  public void setActive(boolean isActive) {
    if (isActive) {
      MyViewUtils.setViewBackground(icon, outterDrawable);
    } else {
      // Resource 0 removes the background.
      icon.setBackgroundResource(0);
    }
  }
  
  @SuppressLint("NewApi")
  public void setColor(int colorResourceId) {
    // The circle drawable is loaded once and reused by later calls. mutate gives it its own state,
    // so changing its colour does not alter other drawables loaded from the same resource.
    if (colorCircleDrawable == null) {
      colorCircleDrawable =
          (GradientDrawable) getContext().getResources().getDrawable(R.drawable.circle_grey);
      colorCircleDrawable.mutate();
    }
    
    final int color = getContext().getResources().getColor(colorResourceId);
    colorCircleDrawable.setColor(color);
    
    StateListDrawable drawable = new StateListDrawable();
    // WILD_CARD matches every state, so the circle shows whatever state the icon is in.
    drawable.addState(StateSet.WILD_CARD, colorCircleDrawable);
    icon.setImageDrawable(drawable);
    
    ViewCompat.postInvalidateOnAnimation(icon);
  }
  
  @Override
  public void setOnClickListener(OnClickListener listener) {
    // Listeners go to the frame, which is the clickable and focusable part of this item.
    frame.setOnClickListener(listener);
  }
  
  public void setText(String text) {
    // The label is made visible even if it was hidden because the attribute was empty.
    this.text.setVisibility(View.VISIBLE);
    this.text.setText(text);
    ViewCompat.postInvalidateOnAnimation(this.text);
  }
}

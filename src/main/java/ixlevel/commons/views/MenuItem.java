/*
 * Builds a menu entry: a round icon above a text label, inflated from menu_item_content and
 * configured from styled attributes. The outer drawable is the icon's background and the inner
 * drawable is its image. The setters can later replace either drawable or the label.
 */
package ixlevel.commons.views;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ixlevel.commons.R;
import ixlevel.utils.ui.MyViewUtils;

public class MenuItem extends LinearLayout {

  private TextView textView;
  private ImageView icon;

  public MenuItem(Context context) {
    this(context, null, 0);
  }

  public MenuItem(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  @SuppressLint("NewApi")
  public MenuItem(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    setOrientation(VERTICAL);
    setGravity(Gravity.CENTER);

    // The whole item is clickable and focusable, not only the icon.
    setClickable(true);
    setFocusable(true);

    TypedArray typedArray = context.getTheme()
        .obtainStyledAttributes(attrs, R.styleable.MenuItem, 0 /* defStyle */, 0 /* resId*/);

    // The drawable that is shown for the menu.
    Drawable drawable = null;

    // Shown as the icon's image, on top of the outer drawable.
    Drawable innerDrawable = null;

    // The item's label text.
    String text = null;

    try {
      drawable = typedArray.getDrawable(R.styleable.MenuItem_outterDrawable);
      innerDrawable = typedArray.getDrawable(R.styleable.MenuItem_innerDrawable);
      text = typedArray.getString(R.styleable.MenuItem_text);
    } finally {
      typedArray.recycle();
    }

    // Inflating with this as the root attaches the content here and returns this, so the lookups
    // below find the item's own children.
    View view = View.inflate(context, R.layout.menu_item_content, this);

    icon = (ImageView) view.findViewById(R.id.icon);
    MyViewUtils.setViewBackground(icon, drawable);
    icon.setImageDrawable(innerDrawable);

    textView = (TextView) view.findViewById(R.id.text);
    textView.setText(text);
  }

  public void setInnerDrawable(int drawableId) {
    // Resolves the resource id into a drawable, then hands it to the Drawable overload.
    setInnerDrawable(getContext().getResources().getDrawable(drawableId));
  }

  public void setInnerDrawable(Drawable drawable) {
    icon.setImageDrawable(drawable);
  }
  
  public void setOutterDrawable(Drawable drawable) {
    MyViewUtils.setViewBackground(icon, drawable);
  }
  
  public void setOutterDrawableColor(int colorResId) {
    // Each call builds a new oval filled with the colour, so the background is replaced rather
    // than recoloured; the oval stretches to the icon's bounds.
    OvalShape ovalShape = new OvalShape();
    ShapeDrawable shapeDrawable = new ShapeDrawable(ovalShape);
    shapeDrawable.getPaint().setColor(getResources().getColor(colorResId));
    MyViewUtils.setViewBackground(icon, shapeDrawable);
  }

  public void setText(String text) {
    textView.setText(text);
  }
}

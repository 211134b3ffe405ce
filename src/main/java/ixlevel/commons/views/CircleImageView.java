/*
 * Draws an image cropped to a circle, optionally inside a solid border ring. Every way of setting
 * the image ends in the bitmap field, and updateBitmap first renders drawables into a new bitmap.
 * maybeSetupBitmapPaint builds a shader whose matrix scales and centres that bitmap in the area
 * left inside the border, and it runs again whenever the image or the view size changes. onDraw
 * paints the ring and the shaded circle in place of ImageView's own drawing. Only the CENTER_CROP
 * and CENTER_INSIDE scale types are accepted.
 */
package ixlevel.commons.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import ixlevel.commons.R;

public class CircleImageView extends ImageView {
  
  private final Paint bitmapPaint;
  private final Paint borderPaint;
  private final Matrix matrix;
  private Bitmap bitmap;

  private int bitmapWidth;
  private int bitmapHeight;
  /**
   * Width of the ring in pixels; it is 0 when has_border is false.
   */
  private final int borderWidth;
  /**
   * Stays false while the ImageView constructor runs, because that constructor may set an image
   * before the paints and matrix exist; until then maybeSetupBitmapPaint does nothing.
   */
  private boolean isReady;
  
  public CircleImageView(Context context, AttributeSet attrs) {
    this(context, attrs, 0 /* defStyleAttr */);
  }

  public CircleImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    
    bitmapPaint = new Paint();
    bitmapPaint.setAntiAlias(true);

    borderPaint = new Paint();
    borderPaint.setAntiAlias(true);
    
    matrix = new Matrix();
    
    TypedArray typedArray = context.getTheme()
        .obtainStyledAttributes(attrs, R.styleable.CircleImageView, 0 /* defStyle */, 0 /* resId */);
    
    try {
      boolean hasBorder = typedArray.getBoolean(R.styleable.CircleImageView_has_border, false);
      if (hasBorder) {
        borderWidth = typedArray.getDimensionPixelOffset(R.styleable.CircleImageView_border_width, 0);
        borderPaint.setColor(typedArray.getColor(R.styleable.CircleImageView_border_color, Color.WHITE));
      } else {
        borderWidth = 0;
      }
      
    } finally {
      typedArray.recycle();
    }
    
    // Without a declared scale type ImageView keeps FIT_CENTER, for which maybeSetupBitmapPaint
    // computes no scale: the bitmap is cropped to the circle instead.
    if (getScaleType() == ScaleType.FIT_CENTER) {
      setScaleType(ScaleType.CENTER_CROP);
    }

    isReady = true;
  }
  
  private void maybeSetupBitmapPaint() {
    if (!isReady || bitmap == null) {
      return;
    }
    
    BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
    
    float scale = 0;
    float dx = 0;
    float dy = 0;

    // The bitmap is fitted into the view minus the border on each side, e.g. a 100x100 view with a
    // 4px border leaves 92x92.
    int availableHeight = getHeight() - (2 * borderWidth);
    int availableWidth = getWidth() - (2 * borderWidth);

    final ScaleType scaleType = getScaleType();

    if (scaleType == ScaleType.CENTER_CROP) {
      // Compares aspect ratios by cross-multiplying instead of dividing; this is true when the
      // bitmap is relatively wider than the available area.
      if (bitmapWidth * availableHeight > bitmapHeight * availableWidth) {
        scale = (availableHeight * 1.0f) / bitmapHeight;
        dx = (availableWidth - scale * bitmapWidth) * 0.5f;
      } else {
        // CENTER_CROP scales so the area is fully covered and centres the overflow, e.g. a 100x200
        // bitmap in 100x100 gives scale 1 and dy -50, cutting 50 rows at the top and 50 at the
        // bottom.
        scale = (availableWidth * 1.0f) / bitmapWidth;
        dy = (availableHeight - scale * bitmapHeight) * 0.5f;
      }
    } else if (scaleType == ScaleType.CENTER_INSIDE) {
      if (bitmapWidth * availableHeight > bitmapHeight * availableWidth) {
        // CENTER_INSIDE scales so the whole bitmap fits, e.g. a 200x100 bitmap in 100x100 gives
        // scale 0.5 and dy 25, leaving 25px empty above and below.
        scale = (availableWidth * 1.0f) / bitmapWidth;
        dy = (availableHeight - scale * bitmapHeight) * 0.5f;
      } else {
        scale = (availableHeight * 1.0f) / bitmapHeight;
        dx = (availableWidth - scale * bitmapWidth) * 0.5f;
      }
    }

    // Resetting first stops earlier scales or translations from accumulating. The translation is
    // applied after the scale, in view pixels, and shifted by borderWidth so the image starts
    // inside the ring.
    matrix.set(null);
    matrix.setScale(scale, scale);
    matrix.postTranslate((int) (dx + 0.5f) + borderWidth, (int) (dy + 0.5f) + borderWidth);
    shader.setLocalMatrix(matrix);
    bitmapPaint.setShader(shader);
  }
  
  private void updateBitmap() {
    Drawable drawable = getDrawable();
    if (drawable == null) {
      bitmap = null;
      return;
    }

    if (drawable instanceof BitmapDrawable) {
      bitmap = ((BitmapDrawable) drawable).getBitmap();
    }

    // A drawable with no intrinsic size reports -1 and is rendered into a 1x1 bitmap.
    if (drawable.getIntrinsicWidth() == -1) {
      bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
    } else {
      bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
          Bitmap.Config.ARGB_8888);
    }

    // Drawing the drawable onto the bitmap's canvas at full size turns every drawable kind into a
    // bitmap, which is what the BitmapShader needs.
    Canvas canvas = new Canvas(bitmap);
    drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
    drawable.draw(canvas);
    
    // These sizes are cached for the scale calculation in maybeSetupBitmapPaint.
    bitmapHeight = bitmap.getHeight();
    bitmapWidth = bitmap.getWidth();
  }

  @Override
  public void onDraw(Canvas canvas) {
    // Without a bitmap nothing is drawn, and ImageView's own drawing is never called.
    if (bitmap == null) {
      return;
    }
    
    int availableHeight = canvas.getHeight();
    int availableWidth = canvas.getWidth();
    
    // The radius is half the smaller side, e.g. a 100x80 view gives radius 40 centred at (50, 40);
    // with a 4px border the image circle has radius 36, leaving a 4px ring.
    int radius = Math.min(availableWidth,  availableHeight) / 2;

    if (borderWidth > 0) {
      canvas.drawCircle(availableWidth / 2, availableHeight / 2, radius, borderPaint);
    }
    canvas.drawCircle(availableWidth / 2, availableHeight / 2, radius - borderWidth, bitmapPaint);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    
    // The shader matrix depends on the view's size, so it is rebuilt here; before the first layout
    // the width and height are still 0.
    maybeSetupBitmapPaint();
  }
  
  @Override
  public void setImageBitmap(Bitmap bm) {
    super.setImageBitmap(bm);
    
    bitmap = bm;
    
    maybeSetupBitmapPaint();
  }

  @Override
  public void setImageDrawable(Drawable drawable) {
    super.setImageDrawable(drawable);
    
    updateBitmap();
    
    maybeSetupBitmapPaint();
  }

  @Override
  public void setImageResource(int resId) {
    super.setImageResource(resId);
    
    updateBitmap();
    
    maybeSetupBitmapPaint();
  }

  @Override 
  public void setScaleType(ScaleType scaleType) {
    super.setScaleType(scaleType);
    
    if (scaleType == ScaleType.CENTER_CROP || scaleType == ScaleType.CENTER_INSIDE) {
      // All right.
      
    } else { 
      // Any other scale type, including one declared in layout XML, is rejected with an exception.
      throw new IllegalArgumentException(String.format("ScaleType %s not supported.", scaleType));
    }
  }
}

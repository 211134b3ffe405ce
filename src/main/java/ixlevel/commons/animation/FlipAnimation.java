package ixlevel.commons.animation;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Flips the view it runs on like a card: it narrows to nothing, and at that half-way point the
 * front view is hidden (GONE) and the back view shown, then it widens again showing the other
 * face. Run it on the common parent of the two views.
 */
public class FlipAnimation extends Animation {

  private static final long DURATION_MILLIS = 300;

  private View fromView;
  private View toView;
  private float centerX;
  private float centerY;

  public FlipAnimation(View front, View back) {
    this.fromView = front;
    this.toView = back;
    setDuration(DURATION_MILLIS);
    setInterpolator(new AccelerateDecelerateInterpolator());
  }

  /**
   * Flips from the back view to the front view instead.
   */
  public void reverse() {
    View view = fromView;
    fromView = toView;
    toView = view;
  }

  @Override
  public void initialize(int width, int height, int parentWidth, int parentHeight) {
    super.initialize(width, height, parentWidth, parentHeight);
    centerX = width / 2f;
    centerY = height / 2f;
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    if (interpolatedTime >= 0.5f && fromView.getVisibility() != View.GONE) {
      fromView.setVisibility(View.GONE);
      toView.setVisibility(View.VISIBLE);
    }
    // The width follows the cosine of a half turn, so the view is edge-on at the half-way point.
    float scaleX = (float) Math.abs(Math.cos(Math.PI * interpolatedTime));
    t.getMatrix().setScale(scaleX, 1f, centerX, centerY);
  }
}

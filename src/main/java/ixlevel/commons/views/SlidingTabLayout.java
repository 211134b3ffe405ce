package ixlevel.commons.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A row of tabs for a {@link ViewPager}, one per page and titled with the adapter's page titles.
 * Tapping a tab selects its page, and the selected tab is underlined in the indicator colour.
 * Configure it first, then call {@link #setViewPager}.
 */
public class SlidingTabLayout extends HorizontalScrollView {

  private final TabStrip tabStrip;
  private int tabViewLayoutId;
  private int tabViewTextViewId;
  private boolean distributeEvenly;

  public SlidingTabLayout(Context context, AttributeSet attrs) {
    super(context, attrs);
    setHorizontalScrollBarEnabled(false);
    // Lets the strip stretch to the full width, which evenly distributed tabs need.
    setFillViewport(true);
    tabStrip = new TabStrip(context);
    addView(tabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
  }

  /**
   * Each tab is inflated from layoutResId, and its title goes into the TextView textViewId.
   */
  public void setCustomTabView(int layoutResId, int textViewId) {
    tabViewLayoutId = layoutResId;
    tabViewTextViewId = textViewId;
  }

  /**
   * Tab i is underlined with colors[i % colors.length].
   */
  public void setSelectedIndicatorColors(int... colors) {
    tabStrip.colors = colors;
    tabStrip.invalidate();
  }

  /**
   * Whether the tabs share the width equally instead of taking their own widths.
   */
  public void setDistributeEvenly(boolean distributeEvenly) {
    this.distributeEvenly = distributeEvenly;
  }

  /**
   * Builds one tab per page of the pager's adapter, which must already be set.
   */
  public void setViewPager(final ViewPager viewPager) {
    tabStrip.removeAllViews();
    PagerAdapter adapter = viewPager.getAdapter();
    LayoutInflater inflater = LayoutInflater.from(getContext());
    for (int i = 0; i < adapter.getCount(); i++) {
      View tabView = inflater.inflate(tabViewLayoutId, tabStrip, false);
      ((TextView) tabView.findViewById(tabViewTextViewId)).setText(adapter.getPageTitle(i));
      if (distributeEvenly) {
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) tabView.getLayoutParams();
        layoutParams.width = 0;
        layoutParams.weight = 1;
      }
      final int position = i;
      tabView.setOnClickListener(new OnClickListener() {
        @Override
        public void onClick(View view) {
          viewPager.setCurrentItem(position);
        }
      });
      tabStrip.addView(tabView);
    }
    viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
      @Override
      public void onPageSelected(int position) {
        selectTab(position);
      }
    });
    selectTab(viewPager.getCurrentItem());
  }

  private void selectTab(int position) {
    for (int i = 0; i < tabStrip.getChildCount(); i++) {
      tabStrip.getChildAt(i).setSelected(i == position);
    }
    tabStrip.selectedPosition = position;
    tabStrip.invalidate();
    View tab = tabStrip.getChildAt(position);
    if (tab != null) {
      smoothScrollTo(tab.getLeft(), 0);
    }
  }

  /** The tabs' row; draws the indicator under the selected tab, on top of the tabs. */
  private static class TabStrip extends LinearLayout {

    private static final int INDICATOR_HEIGHT_DIPS = 3;

    private final Paint paint = new Paint();
    private final int indicatorHeight;
    int[] colors;
    int selectedPosition;

    TabStrip(Context context) {
      super(context);
      setWillNotDraw(false);
      indicatorHeight = (int) (INDICATOR_HEIGHT_DIPS * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
      super.dispatchDraw(canvas);
      View tab = getChildAt(selectedPosition);
      if (tab == null || colors == null || colors.length == 0) {
        return;
      }
      paint.setColor(colors[selectedPosition % colors.length]);
      canvas.drawRect(tab.getLeft(), getHeight() - indicatorHeight, tab.getRight(), getHeight(), paint);
    }
  }
}

package ixlevel.ui.adapters;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import ixlevel.media.audiorecorder.R;

/**
 * Holds one recording row and animates its extra-menu panel open and closed.
 */
class RecordingListAdapter$ItemViewHolder
        extends RecordingListAdapter$ItemOrFooterViewHolder
{
    final RecordingListAdapter adapter;
    public final TextView icon;
    public final TextView name;
    public final ViewGroup menus;
    public final ImageButton more;
    public final TextView size;
    public final TextView time;
    public final TextView duration;

    public RecordingListAdapter$ItemViewHolder(RecordingListAdapter adapter,
                                               View view)
    {
        super(adapter, view, false);
        this.adapter = adapter;
        this.icon = ((TextView)view.findViewById(R.id.tv_generic_icon));
        this.name = ((TextView)view.findViewById(R.id.tv_name));
        this.time = ((TextView)view.findViewById(R.id.tv_time));
        this.duration = ((TextView)view.findViewById(R.id.tv_duration));
        this.size = ((TextView)view.findViewById(R.id.tv_size));
        this.more = ((ImageButton)view.findViewById(R.id.img_item_more));
        this.menus = ((ViewGroup)view.findViewById(R.id.extra_menus));
        // Menus start collapsed. Binding shows them again for positions recorded as expanded.
        this.menus.setVisibility(View.GONE);
    }

    /**
     * Animates the panel height down to zero. It hides the panel and forgets the expanded position
     * only once the animation ends.
     */
    private void collapse()
    {
        ValueAnimator animator = createSlideAnimator(this.menus.getHeight(), 0);
        animator.addListener(new Animator.AnimatorListener()
        {
            public void onAnimationCancel(Animator animation) {}

            public void onAnimationEnd(Animator animation)
            {
                menus.setVisibility(View.GONE);
                adapter.expandedItemPositions.remove(getPosition());
            }

            public void onAnimationRepeat(Animator animation) {}

            public void onAnimationStart(Animator animation) {}
        });
        animator.start();
    }

    /**
     * Writes each animated value into the panel's layout height, so the row grows or shrinks with
     * it.
     */
    private ValueAnimator createSlideAnimator(int start, int end)
    {
        ValueAnimator animator = ValueAnimator.ofInt(start, end);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            public void onAnimationUpdate(ValueAnimator valueAnimator)
            {
                int value = (Integer) valueAnimator.getAnimatedValue();
                ViewGroup.LayoutParams layoutParams = menus.getLayoutParams();
                layoutParams.height = value;
                menus.setLayoutParams(layoutParams);
            }
        });
        return animator;
    }

    /**
     * The panel is shown and recorded first, then measured without limits to get its full height.
     * That height is the animation target, starting from zero.
     */
    private void expandMenus()
    {
        this.menus.setVisibility(View.VISIBLE);
        this.adapter.expandedItemPositions.add(getPosition());
        int widthSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        int heightSpec = View.MeasureSpec.makeMeasureSpec(0, 0);
        this.menus.measure(widthSpec, heightSpec);
        createSlideAnimator(0, this.menus.getMeasuredHeight()).start();
    }

    private void toggleMenus()
    {
        // Visibility GONE means collapsed. A panel that is mid-collapse is still visible, so
        // toggling it collapses again.
        if (this.menus.getVisibility() == View.GONE)
        {
            expandMenus();
        } else {
            collapse();
        }
    }
}

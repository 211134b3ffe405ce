package ixlevel.play.ads;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Stand-in for the ad banner of an ad service, which can't be had here: a plain placeholder
 * banner that setVisible shows and hides.
 */
public class AdFragment extends Fragment {

    private boolean visible = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView banner = new TextView(inflater.getContext());
        banner.setText("Ad");
        banner.setGravity(Gravity.CENTER);
        banner.setTextColor(Color.BLACK);
        banner.setBackgroundColor(Color.LTGRAY);
        banner.setMinHeight((int) (50 * inflater.getContext().getResources().getDisplayMetrics().density));
        banner.setVisibility(visible ? View.VISIBLE : View.GONE);
        return banner;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (getView() != null) {
            getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}

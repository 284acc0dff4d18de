package us.jalrinor.exerguide.View.Utility;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll takes the same given time, used to slow down a ViewPager's page
 * change.
 */
public class CustomScroller extends Scroller {

    private int duration;

    /**
     * @param duration     the time of every scroll in milliseconds
     * @param interpolator the pace of the scroll
     */
    public CustomScroller(Context context, int duration, Interpolator interpolator) {
        super(context, interpolator);
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, this.duration);
    }
}

// Stand-in for ExpandableLayout (net.cachapa.expandablelayout), written from the project's calls.
package net.cachapa.expandablelayout;

import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout whose height slides between nothing (collapsed, the state it starts in) and the
 * full height of its content (expanded).
 */
public class ExpandableLayout extends FrameLayout {

    private static final long DURATION = 300;

    private boolean expanded;
    private float expansion;
    private ValueAnimator animator;

    public ExpandableLayout(Context context) {
        this(context, null);
    }

    public ExpandableLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVisibility(GONE);
    }

    /**
     * @return true when the layout is expanded or expanding
     */
    public boolean isExpanded() {
        return this.expanded;
    }

    /**
     * Collapses the layout, animated.
     */
    public void collapse() {
        setExpanded(false);
    }

    /**
     * Collapses the layout when it is expanded, else expands it, animated.
     */
    public void toggle() {
        setExpanded(!this.expanded);
    }

    private void setExpanded(boolean expand) {
        if (expand == this.expanded) {
            return;
        }
        this.expanded = expand;
        if (this.animator != null) {
            this.animator.cancel();
        }
        setVisibility(VISIBLE);
        this.animator = ValueAnimator.ofFloat(this.expansion, expand ? 1f : 0f);
        this.animator.setDuration(DURATION);
        this.animator.addUpdateListener(animation -> {
            this.expansion = (float) animation.getAnimatedValue();
            setVisibility(this.expansion == 0f ? GONE : VISIBLE);
            requestLayout();
        });
        this.animator.start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), Math.round(getMeasuredHeight() * this.expansion));
    }
}

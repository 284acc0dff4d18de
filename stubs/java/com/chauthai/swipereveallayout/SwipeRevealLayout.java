// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout), written from the project's calls.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Holds two children: the first is the view behind, laid at the right edge; the second is the main
 * view on top. Swiping the main view to the left (or opening) slides it aside by the width of the
 * view behind and reveals it; swiping back (or closing) covers it again.
 */
public class SwipeRevealLayout extends FrameLayout {

    private static final long DURATION = 200;

    private final int touchSlop;
    private boolean opened;
    private boolean dragging;
    private float downX;
    private float downY;
    private float startOffset;

    /** Set by the ViewBinderHelper this layout is bound to. */
    ViewBinderHelper binder;
    String bindId;

    public SwipeRevealLayout(Context context) {
        this(context, null);
    }

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * @return true when the view behind is revealed or being revealed
     */
    public boolean isOpened() {
        return this.opened;
    }

    /**
     * Covers the view behind again.
     *
     * @param animation true to slide the main view back, false to move it at once
     */
    public void close(boolean animation) {
        setOpened(false, animation);
    }

    /**
     * Reveals the view behind.
     */
    void open(boolean animation) {
        setOpened(true, animation);
    }

    private void setOpened(boolean open, boolean animation) {
        View main = mainView();
        this.opened = open;
        if (main != null) {
            float target = open ? -range() : 0f;
            main.animate().cancel();
            if (animation) {
                main.animate().translationX(target).setDuration(DURATION);
            } else {
                main.setTranslationX(target);
            }
        }
        if (this.binder != null) {
            this.binder.onStateChanged(this, open);
        }
    }

    private View mainView() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    private float range() {
        return getChildCount() > 1 ? getChildAt(0).getWidth() : 0f;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (getChildCount() > 1) {
            View behind = getChildAt(0);
            int width = behind.getMeasuredWidth();
            int end = right - left - getPaddingRight();
            behind.layout(end - width, behind.getTop(), end, behind.getBottom());
            if (changed && !this.dragging) {
                mainView().animate().cancel();
                mainView().setTranslationX(this.opened ? -width : 0f);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        return track(event) || super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        track(event);
        return true;
    }

    /**
     * Follows a gesture; once it moves sideways past the touch slop, it drags the main view.
     *
     * @return true while dragging
     */
    private boolean track(MotionEvent event) {
        View main = mainView();
        if (main == null) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.dragging = false;
                this.downX = event.getX();
                this.downY = event.getY();
                this.startOffset = main.getTranslationX();
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - this.downX;
                if (!this.dragging && Math.abs(dx) > this.touchSlop
                        && Math.abs(dx) > Math.abs(event.getY() - this.downY)) {
                    this.dragging = true;
                    main.animate().cancel();
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (this.dragging) {
                    main.setTranslationX(Math.max(-range(), Math.min(0f, this.startOffset + dx)));
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (this.dragging) {
                    this.dragging = false;
                    setOpened(main.getTranslationX() < -range() / 2, true);
                    return true;
                }
                break;
            default:
                break;
        }
        return this.dragging;
    }
}

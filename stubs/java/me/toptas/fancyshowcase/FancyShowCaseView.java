// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), written from the project's calls.
package me.toptas.fancyshowcase;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A dimmed overlay laid over the whole activity, with a hole around the focused view and a title.
 * A tap anywhere dismisses it.
 */
public class FancyShowCaseView extends FrameLayout {

    private static final int OVERLAY_COLOUR = 0xCC000000;
    private static final int PADDING_DP = 8;

    private final Activity activity;
    private final View focusView;
    private final FocusShape focusShape;
    private final Path hole = new Path();
    private Runnable onDismiss;

    private FancyShowCaseView(Builder builder) {
        super(builder.activity);
        this.activity = builder.activity;
        this.focusView = builder.focusView;
        this.focusShape = builder.focusShape;
        setWillNotDraw(false);
        setClickable(true);
        setOnClickListener(v -> dismiss());

        TextView titleView = new TextView(this.activity);
        titleView.setText(builder.title);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        int padding = dp(16);
        titleView.setPadding(padding, padding, padding, padding);
        addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, builder.titleGravity));
    }

    /**
     * Lays the showcase over the activity and runs onDismiss once a tap has dismissed it.
     */
    void show(Runnable onDismiss) {
        this.onDismiss = onDismiss;
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        ViewGroup root = (ViewGroup) this.activity.getWindow().getDecorView();
        root.addView(this, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    private void dismiss() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
        Runnable next = this.onDismiss;
        this.onDismiss = null;
        if (next != null) {
            next.run();
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.save();
        if (this.focusView != null && this.focusView.isShown()) {
            int[] target = new int[2];
            int[] self = new int[2];
            this.focusView.getLocationInWindow(target);
            getLocationInWindow(self);
            float padding = dp(PADDING_DP);
            RectF rect = new RectF(target[0] - self[0] - padding, target[1] - self[1] - padding,
                    target[0] - self[0] + this.focusView.getWidth() + padding,
                    target[1] - self[1] + this.focusView.getHeight() + padding);
            this.hole.reset();
            if (this.focusShape == FocusShape.CIRCLE) {
                this.hole.addCircle(rect.centerX(), rect.centerY(), Math.max(rect.width(), rect.height()) / 2, Path.Direction.CW);
            } else {
                this.hole.addRoundRect(rect, padding, padding, Path.Direction.CW);
            }
            canvas.clipPath(this.hole, Region.Op.DIFFERENCE);
        }
        canvas.drawColor(OVERLAY_COLOUR);
        canvas.restore();
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Builds a showcase for an activity.
     */
    public static class Builder {

        private final Activity activity;
        private String title;
        private View focusView;
        private FocusShape focusShape = FocusShape.CIRCLE;
        private int titleGravity = Gravity.CENTER;

        /**
         * @param activity the activity the showcase is laid over
         */
        public Builder(Activity activity) {
            this.activity = activity;
        }

        /**
         * Sets the text shown.
         */
        public Builder title(String title) {
            this.title = title;
            return this;
        }

        /**
         * Sets the view the showcase cuts its hole around.
         */
        public Builder focusOn(View view) {
            this.focusView = view;
            return this;
        }

        /**
         * Sets the shape of the hole (a circle unless set).
         */
        public Builder focusShape(FocusShape focusShape) {
            this.focusShape = focusShape;
            return this;
        }

        /**
         * Sets where the title stands on the screen, as Gravity flags (centred unless set).
         */
        public Builder titleGravity(int titleGravity) {
            this.titleGravity = titleGravity;
            return this;
        }

        /**
         * @return the showcase; nothing shows until it is shown
         */
        public FancyShowCaseView build() {
            return new FancyShowCaseView(this);
        }
    }
}

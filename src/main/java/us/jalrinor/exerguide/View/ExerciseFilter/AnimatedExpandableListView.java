package us.jalrinor.exerguide.View.ExerciseFilter;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;

import java.util.ArrayList;

/**
 * An ExpandableListView that can unfold a group's rows from its header and fold them back into it.
 * Its adapter extends {@link AnimatedExpandableListAdapter}.
 */
public class AnimatedExpandableListView extends ExpandableListView {

    private static final int ANIMATION_DURATION = 300;

    public AnimatedExpandableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Expands the group, unfolding its rows once they are laid out.
     * @param groupPos the position of the group
     * @return true if the group was expanded, false if it already was
     */
    public boolean expandGroupWithAnimation(final int groupPos) {
        if (!expandGroup(groupPos)) {
            return false;
        }
        getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
            @Override
            public boolean onPreDraw() {
                getViewTreeObserver().removeOnPreDrawListener(this);
                for (View child : visibleChildViews(groupPos)) {
                    child.setPivotY(0);
                    child.setScaleY(0);
                    child.animate().scaleY(1).setDuration(ANIMATION_DURATION);
                }
                return true;
            }
        });
        return true;
    }

    /**
     * Folds the group's rows and then collapses it.
     * @param groupPos the position of the group
     * @return true if the group was expanded and is being collapsed
     */
    public boolean collapseGroupWithAnimation(final int groupPos) {
        final ArrayList<View> children = visibleChildViews(groupPos);
        if (children.isEmpty()) {
            return collapseGroup(groupPos);
        }
        for (View child : children) {
            child.setPivotY(0);
            child.animate().scaleY(0).setDuration(ANIMATION_DURATION);
        }
        postDelayed(new Runnable() {
            @Override
            public void run() {
                // Rows are recycled, so they get their full height back.
                for (View child : children) {
                    child.animate().cancel();
                    child.setScaleY(1);
                }
                collapseGroup(groupPos);
            }
        }, ANIMATION_DURATION);
        return true;
    }

    /**
     * @return the row views of the group that are on screen now
     */
    private ArrayList<View> visibleChildViews(int groupPos) {
        ArrayList<View> children = new ArrayList<>();
        for (int i = 0; i < getChildCount(); i++) {
            long packedPosition = getExpandableListPosition(getFirstVisiblePosition() + i);
            if (getPackedPositionType(packedPosition) == PACKED_POSITION_TYPE_CHILD
                    && getPackedPositionGroup(packedPosition) == groupPos) {
                children.add(getChildAt(i));
            }
        }
        return children;
    }

    /**
     * An adapter for {@link AnimatedExpandableListView}: subclasses give their rows through
     * getRealChildView and getRealChildrenCount.
     */
    public static abstract class AnimatedExpandableListAdapter extends BaseExpandableListAdapter {

        /**
         * Gives the view of a row, as getChildView does.
         */
        public abstract View getRealChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent);

        /**
         * Gives the number of rows of a group, as getChildrenCount does.
         */
        public abstract int getRealChildrenCount(int groupPosition);

        @Override
        public final View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            return getRealChildView(groupPosition, childPosition, isLastChild, convertView, parent);
        }

        @Override
        public final int getChildrenCount(int groupPosition) {
            return getRealChildrenCount(groupPosition);
        }
    }
}

/*
 * Handles swipes on exercise rows in a RecyclerView. Each swipe is passed to
 * RecyclerItemTouchHelperListener together with the holder's adapter position, while drag moves
 * are accepted without changing anything. The draw, select and clear callbacks act on the holder's
 * foreground view instead of the whole row, so whatever sits behind it is revealed as it slides.
 * exerciseListType picks the holder type. NORMAL treats every holder as an ExercisesViewHolder
 * with a FrameLayout foreground. FAVOURITE acts only on FavouriteExerciseViewHolder, with a
 * ConstraintLayout foreground, and leaves any other holder alone.
 */
package us.jalrinor.exerguide.View;

import android.graphics.Canvas;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import us.jalrinor.exerguide.View.FavouriteScreen.FavouriteExerciseViewHolder;
import us.jalrinor.exerguide.View.SearchExerciseScreen.ExercisesViewHolder;
import us.jalrinor.exerguide.View.Utility.ViewUtility;

public class RecyclerItemTouchHelperCallback extends ItemTouchHelper.SimpleCallback  {
    private RecyclerView.Adapter adapter;
    /**
     * Fixed at construction, it decides which holder cast every callback below uses.
     */
    private ViewUtility.ExerciseList exerciseListType;
    /**
     * Receives every swipe and must be non-null, since onSwiped calls it with no check.
     */
    private RecyclerItemTouchHelperListener recyclerViewListener;

    public RecyclerItemTouchHelperCallback(int dragDirs, int swipeDirs, RecyclerView.Adapter adapter, ViewUtility.ExerciseList exerciseListType, RecyclerItemTouchHelperListener listener) {
        super(dragDirs, swipeDirs);
        this.adapter = adapter;
        this.exerciseListType = exerciseListType;
        this.recyclerViewListener = listener;
    }

    /**
     * Reports every move as accepted, and no adapter or data change is made here.
     */
    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder viewHolder1) {
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int i) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) when the item is no longer in
        // the adapter, and that value reaches the listener as is.
        recyclerViewListener.onSwiped(viewHolder, i, viewHolder.getAdapterPosition());
    }

    @Override
    public void onChildDraw(@NonNull Canvas c, @NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        switch (exerciseListType) {
            case NORMAL:
                FrameLayout frameForegroundView = ((ExercisesViewHolder) viewHolder).viewForeground;
                // The horizontal offset is divided by 3, so the foreground trails the finger: a
                // 300 px swipe shifts it by 100 px.
                getDefaultUIUtil().onDraw(c, recyclerView, frameForegroundView, dX / 3, dY, actionState, isCurrentlyActive);
                break;
            case FAVOURITE:
                // In a favourite list, a holder of any other type gets no drawing at all.
                if (viewHolder instanceof FavouriteExerciseViewHolder) {
                    ConstraintLayout favouriteForegroundView = ((FavouriteExerciseViewHolder) viewHolder).viewForeground;
                    getDefaultUIUtil().onDraw(c, recyclerView, favouriteForegroundView, dX / 3, dY, actionState, isCurrentlyActive);
                }
                break;
        }

    }

    @Override
    public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
        // ItemTouchHelper passes null when a gesture ends, so there is no holder to select then.
        if (viewHolder != null) {
            switch (exerciseListType) {
                case NORMAL:
                    FrameLayout frameForegroundView = ((ExercisesViewHolder) viewHolder).viewForeground;
                    getDefaultUIUtil().onSelected(frameForegroundView);
                    break;
                case FAVOURITE:
                    if (viewHolder instanceof FavouriteExerciseViewHolder) {
                        ConstraintLayout favouriteForegroundView = ((FavouriteExerciseViewHolder) viewHolder).viewForeground;
                        getDefaultUIUtil().onSelected(favouriteForegroundView);
                    }
                    break;
            }

        }
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // clearView resets what the drawing applied to the foreground, so a recycled holder starts
        // from its resting state.
        switch (exerciseListType) {
            case NORMAL:
                FrameLayout frameForegroundView = ((ExercisesViewHolder) viewHolder).viewForeground;
                getDefaultUIUtil().clearView(frameForegroundView);
                break;
            case FAVOURITE:
                if (viewHolder instanceof FavouriteExerciseViewHolder) {
                    ConstraintLayout favouriteForegroundView = ((FavouriteExerciseViewHolder) viewHolder).viewForeground;
                    getDefaultUIUtil().clearView(favouriteForegroundView);
                }
                break;
        }

    }

    @Override
    public void onChildDrawOver(@NonNull Canvas c, @NonNull RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        switch (exerciseListType) {
            case NORMAL:
                FrameLayout frameForegroundView = ((ExercisesViewHolder) viewHolder).viewForeground;
                // The over-draw pass uses a factor of 8 instead of 3: a 320 px swipe passes 40 px
                // here and about 107 px to onChildDraw.
                getDefaultUIUtil().onDrawOver(c, recyclerView, frameForegroundView, dX / 8, dY, actionState, isCurrentlyActive);
                break;
            case FAVOURITE:
                if (viewHolder instanceof FavouriteExerciseViewHolder) {
                    ConstraintLayout favouriteForegroundView = ((FavouriteExerciseViewHolder) viewHolder).viewForeground;
                    getDefaultUIUtil().onDrawOver(c, recyclerView, favouriteForegroundView, dX / 8, dY, actionState, isCurrentlyActive);
                }
                break;
        }

    }

    /**
     * direction is the ItemTouchHelper direction flag of the swipe, and position is the adapter
     * position read at swipe time.
     */
    public interface RecyclerItemTouchHelperListener {
        void onSwiped(RecyclerView.ViewHolder viewHolder, int direction, int position);
    }
}

/*
 * Holds the views of one exercise cell and handles its taps. Each handler looks up the exercise at
 * the holder's current adapter position in the NORMAL list through ViewUtility. Depending on the
 * tap, it opens the detail screen, opens the image dialog, or toggles the favourite or request
 * state. For a user who is not premium, tapping an exercise without free access records a block
 * event and constructs a PremiumDialog instead. After a toggle, the owning adapter rebinds the row
 * and the swipe closes. Colours are applied once, when the holder is built.
 */
package us.jalrinor.exerguide.View.SearchExerciseScreen;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnLongClick;

import com.chauthai.swipereveallayout.SwipeRevealLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.DetailExerciseScreen.DetailExerciseViewController;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseImageDialog;
import us.jalrinor.exerguide.View.PremiumDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class ExercisesViewHolder extends RecyclerView.ViewHolder {

    /**
     * Tapping this foreground opens the exercise detail, or closes the swipe if it is open.
     */
    @Bind(R.id.exercise_fragment_cell_root_view)
    public FrameLayout viewForeground;

    @Bind(R.id.favouriteButton)
    public Button exerciseFavouriteButton;
    @Bind(R.id.requestButton)
    public Button exerciseRequestButton;

    @Bind(R.id.exerciseInfo)
    public TextView exerciseInfo;
    @Bind(R.id.progressBar)
    public ProgressBar progressBar;

    /*
    container is for Swipe.
     */
    @Bind(R.id.view_container)
    public SwipeRevealLayout container;

    /*
    ImageViews
    */
    @Bind(R.id.exerciseImageView)
    public ImageView exerciseImageView;
    @Bind(R.id.favouriteImageIcon)
    public ImageView exerciseFavouriteImageIcon;
    @Bind(R.id.requestImageIcon)
    public ImageView exerciseRequestImageIcon;

    /**
     * Backgrounds revealed behind the foreground by a swipe; setColours gives them their colours.
     */
    @Bind(R.id.view_background_right_favourite)
    public LinearLayout viewBackgroundFavourite;
    @Bind(R.id.view_background_right_request)
    public LinearLayout viewBackgroundRequest;

    @Bind(R.id.view_background)
    public FrameLayout viewBackground;

    /**
     * Kept so that toggles can ask the adapter to rebind this row.
     */
    private ExerciseAdapter exerciseAdapter;
    private Context context;

    public ExercisesViewHolder(View itemView, Context context, ExerciseAdapter exerciseAdapter) {
        super(itemView);
        this.context = context;
        // Must run before setColours, which reads the bound views.
        ButterKnife.bind(this, itemView);
        this.exerciseAdapter = exerciseAdapter;
        setColours();
    }

    @OnLongClick(R.id.exerciseImageView)
    public boolean onExerciseImageLongClick(View view) {
        TPExercise exercise = ViewUtility.getExerciseFromList(getAdapterPosition(), ViewUtility.ExerciseList.NORMAL);
        // Access rule shared with the click handler: premium users see every exercise, others see
        // only free-access ones.
        if (ExerGuideController.shared().isPremiumUser() || exercise.isFreeTotumAccess()) {
            ExerciseImageDialog imageDialog = new ExerciseImageDialog(context, exercise);
            imageDialog.show();
        } else {
            TPUtility.mpTrack(context, "Block Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exercise));
            PremiumDialog premiumDialog = new PremiumDialog(context);
        }
        // Returning true marks the long press as handled.
        return true;
    }

    @OnClick(R.id.exercise_fragment_cell_root_view)
    public void onExerciseCellClick(View view) {
        TPExercise exercise = ViewUtility.getExerciseFromList(getAdapterPosition(), ViewUtility.ExerciseList.NORMAL);
        if (exercise != null) {

            // A tap on a revealed row only hides its buttons; a second tap opens the detail.
            if (container.isOpened()) {
                container.close(true);
            } else {
                // Check if user has premium.
                if (!ExerGuideController.shared().isPremiumUser() && !exercise.isFreeTotumAccess()) {
                    TPUtility.mpTrack(context, "Block Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exercise));
                    PremiumDialog premiumDialog = new PremiumDialog(context);
                    return;
                }
                // About to see the detail.
                TPUtility.mpTrack(context, "Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exercise));
                DetailExerciseViewController.shared().startDetailExercise(context);
            }
        }
    }

    @OnClick(R.id.favouriteButton)
    public void onExerciseCellFavouriteClick(View view) {
        TPExercise exercise = ViewUtility.getExerciseFromList(getAdapterPosition(), ViewUtility.ExerciseList.NORMAL);
        if (exercise != null) {
            // Toggling changes the stored state; notifyItemChanged rebinds the row so the adapter
            // redraws both buttons from that state.
            ViewUtility.toggleStateOfFavouriteIcon(context, exerciseFavouriteButton, exercise);
            exerciseAdapter.notifyItemChanged(getAdapterPosition());
            container.close(true);
        }
    }

    @OnClick(R.id.requestButton)
    public void onExerciseCellRequestClick(View view) {
        TPExercise exercise = ViewUtility.getExerciseFromList(getAdapterPosition(), ViewUtility.ExerciseList.NORMAL);
        if (exercise != null) {
            // The favourite button is also passed in, so toggling a request can change both
            // buttons.
            ViewUtility.toggleStateOfRequestIcon(context, exerciseRequestButton, exerciseFavouriteButton, exercise);
            exerciseAdapter.notifyItemChanged(getAdapterPosition());
            container.close(true);
        }

    }

    /**
     * Text, icon tints and swipe background colours come from the TPColours palette.
     */
    private void setColours() {
        exerciseInfo.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());
        exerciseFavouriteImageIcon.setImageDrawable(ViewUtility.IconColors(context, TPViewUtility.TPColours.defaultBackgroundColour(), R.drawable.ic_favorite_white));
        exerciseRequestImageIcon.setImageDrawable(ViewUtility.IconColors(context, TPViewUtility.TPColours.defaultBackgroundColour(), R.drawable.ic_check_circle_white));
        viewBackgroundFavourite.setBackgroundColor(TPViewUtility.TPColours.favouriteMainColour().getColour());
        viewBackgroundRequest.setBackgroundColor(TPViewUtility.TPColours.requestMainColour().getColour());
    }
}

/*
 * Shows one favourite exercise as a list row: its name, an image chosen by load state and access
 * level, and a button that toggles the exercise in the request-workout list. The constructor binds
 * the view fields and then tints them. bindViews runs per row position and resets the content and
 * every listener, so a recycled holder acts on the exercise it now shows. A tap on the row opens
 * the detail screen, and a long press on the image opens the image dialog. Both are gated by the
 * shared premium flag and the exercise's free-access flag, and a locked exercise creates a
 * PremiumDialog instead.
 */
package us.jalrinor.exerguide.View.FavouriteScreen;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.io.File;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.DetailExerciseScreen.DetailExerciseViewController;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseImageDialog;
import us.jalrinor.exerguide.View.PremiumDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class FavouriteExerciseViewHolder  extends RecyclerView.ViewHolder {

    public TextView exerciseName;
    public ImageView exerciseImageView;
    public ViewGroup container;
    public Button requestButton;
    public RelativeLayout viewBackground;
    public ConstraintLayout viewForeground;
    public ProgressBar progressBar;
    private Context context;

    public FavouriteExerciseViewHolder(Context context, View view){
        super(view);
        // Must run before setColours, which dereferences exerciseName and progressBar; those are
        // only assigned by binding, so reversing the order would throw NullPointerException.
        ButterKnife.bind(this, view);
        this.context = context;
        setColours();
    }

    private void setColours(){
        exerciseName.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());
        Drawable progressBarDrawable = progressBar.getIndeterminateDrawable();
        // SRC_IN recolours the spinner's opaque pixels to the main dark colour and keeps its
        // shape.
        progressBarDrawable.setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);
    }

    public void onFavouriteRequestCellClick(View view) {
    }

    public void bindViews(final TPExercise exercise){
        if (exercise != null) {
            exerciseName.setText(exercise.getName());
            ViewUtility.checkStateOfButtons(null, requestButton, exercise, context);

            TrainerPlus.shared().fetchJpegImageFor(exercise);
            // Exercises whose image failed to load get a fixed no-image placeholder instead of a
            // spinner that would keep running.
            boolean staleImage = ExerGuideController.shared().getImageFailedExerciseList().contains(exercise);
            if (staleImage) {
                progressBar.setVisibility(View.INVISIBLE);
                Glide.with(context).load(R.drawable.noeximage).into(exerciseImageView);
            } else {
                // An existing file is shown only to premium users or for free-access exercises,
                // and everyone else sees the premium icon. A missing file shows a loading image
                // with the spinner visible. For example, a non-premium user with the file on disk
                // and an exercise that is not free gets the spinner hidden and ic_premium shown.
                File file = TrainerPlus.shared().getFileJpegForExercise(exercise);
                if (file.exists()) {
                    progressBar.setVisibility(View.INVISIBLE);
                    if (ExerGuideController.shared().isPremiumUser()) {
                        Glide.with(context).load(file).into(exerciseImageView);
                    } else {
                        if (exercise.isFreeTotumAccess()) {
                            Glide.with(context).load(file).into(exerciseImageView);
                        } else {
                            Glide.with(context).load(R.drawable.ic_premium).into(exerciseImageView);
                        }
                    }
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    Glide.with(context).load(R.drawable.trainerplus_loading_image).into(exerciseImageView);
                }
            }

            // Toggles membership in the request list. If the exercise is not yet requested, it is
            // recoloured to the request colour, added and animated; if it is already requested,
            // the default colour is restored and it is removed.
            requestButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!TrainerPlus.shared().requestWorkoutExercises().contains(exercise)) {
                        ViewUtility.changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.requestMainColour());
                        TrainerPlus.shared().addRequestWorkout(exercise);
                        ViewUtility.animateHeart(requestButton);
                    } else {
                        ViewUtility.changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.defaultDarkBackgroundColour()); //change back color if already in request list
                        TrainerPlus.shared().removeRequestWorkout(exercise);
                    }
                }
            });

            exerciseImageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // A locked exercise logs a blocked-detail event and creates a PremiumDialog;
                    // otherwise the image dialog opens. Returning true consumes the long press, so
                    // no regular click follows it.
                    if (!ExerGuideController.shared().isPremiumUser() && !exercise.isFreeTotumAccess()) {
                        TPUtility.mpTrack(context, "Block Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exercise));
                        PremiumDialog premiumDialog = new PremiumDialog(context);
                    } else {
                        ExerciseImageDialog exerImageDialog = new ExerciseImageDialog(context, exercise);
                        exerImageDialog.show();
                    }
                    return true;
                }
            });

            // Set on itemView at each bind so the click targets the exercise now shown. The same
            // premium gate as the long press runs before the exercise is selected and the detail
            // screen starts.
            this.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!ExerGuideController.shared().isPremiumUser() && !exercise.isFreeTotumAccess()) {
                        TPUtility.mpTrack(context, "Block Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exercise));
                        PremiumDialog premiumDialog = new PremiumDialog(context);
                    } else {
                        TPUtility.mpTrack(context, "Exercise Detail", ViewUtility.exerciseDetailForMixPanel(exercise));
                        TrainerPlus.shared().setSelectedExercise(exercise);
                        DetailExerciseViewController.shared().startDetailExercise(context);
                    }
                }
            });

        } else {
            // With a null exercise nothing is updated, so a recycled holder keeps the content and
            // listeners from its previous binding.
            TPUtility.logErrorInCrashlytics("Bad app", "Exercise is null, unable to bind views");
        }
    }

}

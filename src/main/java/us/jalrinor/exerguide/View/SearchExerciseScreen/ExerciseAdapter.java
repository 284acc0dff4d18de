/*
 * Binds rows of the shared exercise cache held by TrainerPlus into swipeable cells. Each bind sets
 * the name and the favourite and request buttons, asks ExerGuideController to fetch the row's JPEG
 * if needed, then picks the image. The cached file is shown when it exists and the user is premium
 * or the exercise has free access; otherwise a placeholder is shown. A ViewBinderHelper keyed by
 * object id keeps swipe state tied to each exercise while holders are recycled. The count and the
 * binding both read the cache live, so a null cache gives an empty list.
 */
package us.jalrinor.exerguide.View.SearchExerciseScreen;

import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.chauthai.swipereveallayout.ViewBinderHelper;

import java.io.File;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.utility.TPViewUtility;

public class ExerciseAdapter extends RecyclerView.Adapter<ExercisesViewHolder> {

    private final ViewBinderHelper viewBinderHelper = new ViewBinderHelper();

    private Context context;

    private LayoutInflater layoutInflater;

    public ExerciseAdapter(LayoutInflater layoutInflater, Context context) {
        this.layoutInflater = layoutInflater;
        this.context = context;
        // Opening one row's swipe closes any other row that is open.
        viewBinderHelper.setOpenOnlyOne(true);
    }

    @Override
    public ExercisesViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = layoutInflater.inflate(R.layout.exercise_cell, parent, false);
        return new ExercisesViewHolder(view, context, this);
    }

    @Override
    public void onBindViewHolder(final ExercisesViewHolder holder, final int position) {
        if (TrainerPlus.shared().cacheExercises() != null) {

            TPExercise exercise = TrainerPlus.shared().cacheExercises().get(position);

            // Keying by object id keeps the open or closed state with the exercise rather than
            // with the recycled holder.
            viewBinderHelper.bind(holder.container, String.valueOf(exercise.getObjectId()));

            holder.exerciseInfo.setText(exercise.getName());

            holder.progressBar.getIndeterminateDrawable().setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);

            ViewUtility.checkStateOfButtons(holder.exerciseFavouriteButton, holder.exerciseRequestButton, exercise, context);

            int placeHolder;

            // Requested on every bind; the placeholder stays until a later bind finds the file on
            // disk.
            ExerGuideController.shared().fetchJpegImageIfNecessary(position, exercise);

            // Placeholder choice: free-access exercises show the spinner and small logo, other
            // exercises show the premium icon without a spinner.
            if (exercise.isFreeTotumAccess()) {
                holder.progressBar.setVisibility(View.VISIBLE);
                placeHolder = R.drawable.totum_small_logo;
            } else {
                holder.progressBar.setVisibility(View.GONE);
                placeHolder = R.drawable.ic_premium;
            }

            // A recorded image failure overrides both cases with the no-image drawable and hides
            // the spinner.
            if (ExerGuideController.shared().getImageFailedExerciseList().contains(exercise)) {
                holder.progressBar.setVisibility(View.GONE);
                placeHolder = R.drawable.noeximage;
            }

            File imageFile = TrainerPlus.shared().getFileJpegForExercise(exercise);

            // Example: the file exists, the user is not premium and the exercise is not free, so
            // the premium-icon placeholder is loaded; the spinner was already hidden in the branch
            // above.
            if (imageFile.exists()) {

                if (ExerGuideController.shared().isPremiumUser()) {
                    holder.progressBar.setVisibility(View.GONE);
                    Glide.with(context).load(imageFile).into(holder.exerciseImageView);
                } else if (exercise.isFreeTotumAccess()) {
                    holder.progressBar.setVisibility(View.GONE);
                    Glide.with(context).load(imageFile).into(holder.exerciseImageView);
                } else {
                    Glide.with(context).load(placeHolder).into(holder.exerciseImageView);
                }

            } else {
                // With no file yet, a free exercise keeps its spinner visible over the logo until
                // a rebind finds the image.
                Glide.with(context).load(placeHolder).into(holder.exerciseImageView);
            }
        }
    }

    @Override
    public int getItemCount() {
        if (TrainerPlus.shared().cacheExercises() != null) {
            return TrainerPlus.shared().cacheExercises().size();
        } else {
            return 0;
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Each position gets its own view type, so RecyclerView reuses a holder only for the same
        // position.
        return position;
    }
}

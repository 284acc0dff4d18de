/*
 * Shows an exercise's animated image in a dialog, picking a first image from local state and then,
 * when online, asking ExerGuideController to fetch the GIF and swapping it in. The constructor
 * runs the whole flow: bind views, tint the spinner, choose a loading logo, choose between a local
 * GIF, a "no image" placeholder, or a loading state with a JPEG fallback, then start the fetch.
 * Fetch results are posted to the main looper and ignored once the dialog is no longer showing. A
 * failed fetch adds the exercise to the controller's no-GIF list, so a later dialog for it goes
 * straight to the placeholder branch.
 */
package us.jalrinor.exerguide.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.io.File;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.core.IFetchGifTPExerciseController;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class ExerciseImageDialog extends Dialog {

    /**
     * These fields are filled by ButterKnife.bind in the constructor and stay null before it.
     */
    @Bind(R.id.exerciseImageView)
    ImageView exerciseImageView;
    @Bind(R.id.progressBar)
    ProgressBar spinner;
    @Bind(R.id.loadingImageView)
    ImageView loadingImageView;
    @Bind(R.id.noInternetInfo)
    TextView noInternetInfo;

    //private properties
    private TPExercise selectedExercise;

    /**
     * The exercise is only read here and inside the fetch failure callback, which records it in
     * the no-GIF list.
     */
    public ExerciseImageDialog(@NonNull Context context, TPExercise selectedExercise) {
        super(context);
        // Must be requested before setContentView, or Android throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        //now set up layout
        View view = View.inflate(context, R.layout.dialog_exercise_image, null);
        this.setContentView(view);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
        ButterKnife.bind(this, view);

        // SRC_IN replaces the spinner drawable's colour with the main dark colour while keeping
        // its shape.
        spinner.getIndeterminateDrawable().setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);

        //now we can set up the contents
        this.selectedExercise = selectedExercise;
        // Only a path is resolved here; whether the file is present is checked with exists()
        // below.
        File gifFile = TrainerPlus.shared().getFileGifForExercise(selectedExercise);
        // Hidden by default; only the offline branch below makes it visible.
        noInternetInfo.setVisibility(View.INVISIBLE);

        // One enum case gets its own small logo; every other case falls back to the default
        // loading image.
        switch (TrainerPlus.shared().company()){
            case totum:
                Glide.with(context).load(R.drawable.totum_small_logo).into(loadingImageView);
                break;
            default:
                Glide.with(context).load(R.drawable.trainerplus_loading_image).into(loadingImageView);
                break;
        }

        // Three-way choice of first image: a local GIF wins, then an exercise already known to
        // have no GIF gets the placeholder, otherwise the loading state with a JPEG fallback is
        // shown.
        if (gifFile.exists()){
            //first attempt to load gif
            loadingImageView.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.INVISIBLE);
            Glide.with(context).asGif().load(gifFile).into(exerciseImageView);
        } else if (ExerGuideController.shared().getNoGifImageExerciseList().contains(selectedExercise)) {
            loadingImageView.setVisibility(View.INVISIBLE);
            spinner.setVisibility(View.INVISIBLE);
            Glide.with(context).load(R.drawable.noeximage).into(exerciseImageView);
        } else {
            loadingImageView.setVisibility(View.VISIBLE);
            spinner.setVisibility(View.VISIBLE);
            // Here the company comes from ExerGuideController, while the small logo above was
            // chosen from TrainerPlus.
            switch (ExerGuideController.shared().getCompany()) {
                case totum:
                    Glide.with(context).load(R.drawable.totum_big_logo).into(exerciseImageView);
                    break;
                default:
                    Glide.with(context).load(R.drawable.trainerplus_loading_image).into(exerciseImageView);
                    break;
            }

            //then attempt to load image for backup
            File imageFile = TrainerPlus.shared().getFileJpegForExercise(selectedExercise);
            if (imageFile.exists()) {
                Glide.with(context).load(imageFile.getPath()).into(exerciseImageView);
            } else {
                Glide.with(context).load(R.drawable.trainer_logo).into(exerciseImageView);

            }

            //now check to see if there is internet
            if (!TrainerPlus.shared().hasInternetConnection()) {
                loadingImageView.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                exerciseImageView.setVisibility(View.INVISIBLE);
                noInternetInfo.setVisibility(View.VISIBLE);
                noInternetInfo.setText(context.getString(R.string.noInternetInfo));
            }
        }

        // The fetch starts whenever there is a connection, whichever branch chose the first image,
        // so a found GIF can still replace a local one.
        if (TrainerPlus.shared().hasInternetConnection()) {
            ExerGuideController.shared().fetchGifImageFor(selectedExercise, new IFetchGifTPExerciseController() {
                @Override
                public void onSuccess(final File file) {
                    // Posting to the main looper makes the view updates run on the UI thread,
                    // whatever thread calls back.
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // If the dialog was dismissed before the fetch finished, the result is
                            // dropped and the views are left alone.
                            if (isShowing()) {
                                loadingImageView.setVisibility(View.INVISIBLE);
                                spinner.setVisibility(View.INVISIBLE);
                                noInternetInfo.setVisibility(View.INVISIBLE);
                                Glide.with(getContext()).asGif().load(file).into(exerciseImageView);
                            }
                        }
                    });
                }

                @Override
                public void onFail(TPEnums.TPExerciseControllerErrors error) {
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (isShowing()) {
                                // The exercise is recorded only while the dialog is still showing,
                                // so a failure after dismissal does not mark it as having no GIF.
                                ExerGuideController.shared().addNoGifImage(ExerciseImageDialog.this.selectedExercise);
                                loadingImageView.setVisibility(View.INVISIBLE);
                                spinner.setVisibility(View.INVISIBLE);
                                Glide.with(getContext()).load(R.drawable.noeximage).into(exerciseImageView);
                            }
                        }
                    });
                }
            });
        }


    }
}

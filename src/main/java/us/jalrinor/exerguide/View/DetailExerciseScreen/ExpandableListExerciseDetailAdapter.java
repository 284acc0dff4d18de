/*
 * Feeds AnimatedExpandableListView on the detail screen. Group 0 is a custom card with the
 * exercise image, name, owner, favourite and request buttons, and it has no children. Each later
 * group is a section header whose single child is that section's text. The card picks its image
 * from a cached GIF, a recorded no-GIF marker, a JPEG or a placeholder. When online, it then asks
 * ExerGuideController to fetch the GIF and swaps it in on the main thread. Card views are kept in
 * fields that are replaced each time group 0 is rebuilt, so the fetch callbacks and button
 * listeners update the newest card.
 */
package us.jalrinor.exerguide.View.DetailExerciseScreen;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseFilter.AnimatedExpandableListView;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.core.IFetchGifTPExerciseController;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPViewUtility;

public class ExpandableListExerciseDetailAdapter extends AnimatedExpandableListView.AnimatedExpandableListAdapter {
    private Context context;
    private TPExercise exercise;
    private List<String> detaileExerciseHeader;
    private HashMap<String, List<String>> infoForHeader;
    /**
     * These fields point into the most recently inflated top card and stay null until getGroupView
     * builds group 0.
     */
    private ImageView exerciseImageView;
    private ImageView loadingImageView;
    private ImageView premiumImageIcon;
    private ProgressBar spinner;
    private Button favoriteButton;
    private Button requestButton;
    private TextView exerciseName;
    private TextView exerciseOwner;
    private TextView noInternetInfo;

    public ExpandableListExerciseDetailAdapter(Context context, TPExercise exercise, List<String> detaileExerciseHeader, HashMap<String, List<String>> infoForHeader) {
        this.context = context;
        this.exercise = exercise;
        this.detaileExerciseHeader = detaileExerciseHeader;
        this.infoForHeader = infoForHeader;
    }

    @Override
    public int getGroupCount() {
        // One more than the header count, to make room for the card; with the eight sections the
        // activity adds, that gives nine groups.
        return this.detaileExerciseHeader.size() + 1;
    }

    @Override
    public int getRealChildrenCount(int groupPosition) {
        // The card shows all its content in the group view itself, so it has no child rows.
        if (groupPosition == 0) {
            return 0;
        }
        // Groups from 1 on are shifted down by one to index the header list; for example, group 1
        // reads header 0, which is Setup.
        return this.infoForHeader.get(this.detaileExerciseHeader.get(groupPosition - 1)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        // Only groups from 1 up have a header, and this adapter calls it only for those.
        return this.detaileExerciseHeader.get(groupPosition - 1);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.infoForHeader.get(this.detaileExerciseHeader.get(groupPosition - 1)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Each group has one child, so every child id is 0; hasStableIds returns false, so the
        // list does not treat these ids as stable.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded,
                             View convertView, ViewGroup parent) {
        View viewToReturn;
        // Both branches ignore convertView and inflate a new layout each time, so a recycled
        // header view is never reused as the card or the other way round.
        if (groupPosition == 0) {

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewToReturn = inflater.inflate(R.layout.exercise_detail_inside, null);

            exerciseImageView = (ImageView) viewToReturn.findViewById(R.id.exerciseImageView);
            loadingImageView = (ImageView) viewToReturn.findViewById(R.id.loadingImageView);
            premiumImageIcon = (ImageView) viewToReturn.findViewById(R.id.premiumImageIcon);
            spinner = (ProgressBar) viewToReturn.findViewById(R.id.progressBar);
            spinner.getIndeterminateDrawable().setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);
            exerciseName = (TextView) viewToReturn.findViewById(R.id.exerciseNameTextView);
            noInternetInfo = (TextView) viewToReturn.findViewById(R.id.noInternetInfo);
            exerciseOwner = (TextView) viewToReturn.findViewById(R.id.exerciseOwner);
            favoriteButton = (Button) viewToReturn.findViewById(R.id.favoriteButton);
            requestButton = (Button) viewToReturn.findViewById(R.id.requestButton);

            exerciseName.setText(exercise.getName());
            exerciseName.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());

            exerciseOwner.setText(exercise.getOwner().getName());
            exerciseOwner.setTextColor(TPViewUtility.TPColours.defaultDarkBackgroundColour().getColour());

            final GestureDetector gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                // Returning true from onDown lets the detector keep receiving the gesture, which
                // it needs in order to recognise the double tap.
                public boolean onDown(MotionEvent e) {
                    return true;
                }

                @Override
                public boolean onDoubleTap(MotionEvent e) {
                    // A double tap only adds: an exercise that is already a favourite is left
                    // unchanged, unlike the favourite button, which toggles.
                    if (!TrainerPlus.shared().favouriteExercises().contains(exercise)) {
                        ViewUtility.changeFavouriteIconColors(context, favoriteButton, TPViewUtility.TPColours.favouriteMainColour());
                        TrainerPlus.shared().addFavourite(exercise);
                        // The redraw rebuilds the card, and the rebuild sets the button states
                        // again through addFavoriteRequestWorkoutButtonTouchAction.
                        notifyDataSetChanged();
                    }
                    return true;
                }
            });

            // The touch listener returns the detector's result, so the image consumes the touches
            // the detector handles.
            exerciseImageView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return gestureDetector.onTouchEvent(event);
                }
            });


            // Has to run after the button fields are assigned above, because it reads them.
            addFavoriteRequestWorkoutButtonTouchAction(exercise);

            final File gifImage = TrainerPlus.shared().getFileGifForExercise(exercise);
            noInternetInfo.setVisibility(View.INVISIBLE);

            // The loading image depends on the company reported by TrainerPlus: one value gets its
            // own small logo, and every other value falls through to the default loading image.
            switch (TrainerPlus.shared().company()) {
                case totum:
                    Glide.with(context).load(R.drawable.totum_small_logo).into(loadingImageView);
                    break;
                default:
                    Glide.with(context).load(R.drawable.trainerplus_loading_image).into(loadingImageView);

            }

            // Three cases, checked in order: a GIF already on disk is shown at once; an exercise
            // recorded as having no GIF shows the no-image picture; otherwise a placeholder and
            // spinner stay up while the fetch below runs.
            if (gifImage.exists()) {
                loadingImageView.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                Glide.with(context).asGif().load(gifImage).into(exerciseImageView);
            } else if (ExerGuideController.shared().getNoGifImageExerciseList().contains(exercise)) {
                loadingImageView.setVisibility(View.INVISIBLE);
                spinner.setVisibility(View.INVISIBLE);
                Glide.with(context).load(R.drawable.noeximage).into(exerciseImageView);
            } else {
                loadingImageView.setVisibility(View.VISIBLE);
                spinner.setVisibility(View.VISIBLE);

                // Here the company comes from ExerGuideController, not from TrainerPlus as in the
                // switch above.
                switch (ExerGuideController.shared().getCompany()) {
                    case totum:
                        Glide.with(context).load(R.drawable.totum_small_logo).into(exerciseImageView);
                        break;
                    default:
                        Glide.with(context).load(R.drawable.trainerplus_loading_image).into(exerciseImageView);
                }
                // A stored JPEG replaces the placeholder just loaded, because Glide keeps only the
                // latest request for a target; without a JPEG, the trainer_logo drawable is shown.
                final File jpegImage = TrainerPlus.shared().getFileJpegForExercise(exercise);

                if (jpegImage.exists()) {
                    Glide.with(context).load(jpegImage.getPath()).into(exerciseImageView);
                } else {
                    Glide.with(context).load(R.drawable.trainer_logo).into(exerciseImageView);
                }

                // When offline, the fetch below is skipped and the spinner would never stop, so
                // the image and spinner are hidden and the no-internet text is shown instead.
                if (!TrainerPlus.shared().hasInternetConnection()) {
                    loadingImageView.setVisibility(View.INVISIBLE);
                    spinner.setVisibility(View.INVISIBLE);
                    exerciseImageView.setVisibility(View.INVISIBLE);
                    noInternetInfo.setVisibility(View.VISIBLE);
                    noInternetInfo.setText(context.getString(R.string.noInternetInfo));
                }
            }

            // The premium badge appears for every exercise without free access.
            if (exercise.isFreeTotumAccess()) {
                premiumImageIcon.setVisibility(View.GONE);
            } else {
                premiumImageIcon.setVisibility(View.VISIBLE);
                Glide.with(context).load(R.drawable.ic_premium).into(premiumImageIcon);
            }

            // Called in every branch, including when the GIF is already on disk; it checks the
            // connection itself and does nothing when offline.
            loadGifImageFor(exercise);

        } else {

            String headerTitle = (String) getGroup(groupPosition);
            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            viewToReturn = inflater.inflate(R.layout.exercise_detail_header, null);

            TextView lblListHeader = (TextView) viewToReturn
                    .findViewById(R.id.listHeader);
            lblListHeader.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            lblListHeader.setText(headerTitle);
            lblListHeader.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());


            ImageView groupIndicator = (ImageView) viewToReturn.findViewById(R.id.groupIndicator);

            // The arrow follows the expanded state passed in, which the activity's animated toggle
            // changes.
            if (isExpanded) {
                groupIndicator.setImageResource(R.drawable.ic_keyboard_arrow_up);
            } else {
                groupIndicator.setImageResource(R.drawable.ic_keyboard_arrow_down);
            }

        }

        return viewToReturn;
    }

    public void addFavoriteRequestWorkoutButtonTouchAction(final TPExercise exercise) {
        // Sets both buttons to the exercise's current favourite and request state before the
        // listeners are attached.
        ViewUtility.checkStateOfButtons(favoriteButton, requestButton, exercise, context);
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtility.toggleStateOfFavouriteIcon(context, favoriteButton, exercise);
                // notifyDataSetChanged makes the list redraw its groups, which rebuilds the card
                // and starts loadGifImageFor again.
                notifyDataSetChanged();
            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ViewUtility.toggleStateOfRequestIcon(context, requestButton, favoriteButton, exercise);
                notifyDataSetChanged();
            }
        });
    }

    private void loadGifImageFor(TPExercise exercise) {
        // Does nothing when offline; in that case the card already shows the no-internet text.
        if (TrainerPlus.shared().hasInternetConnection()) {
            ExerGuideController.shared().fetchGifImageFor(exercise, new IFetchGifTPExerciseController() {
                @Override
                public void onSuccess(File file) {
                    // The callbacks may arrive off the main thread, and views may only be changed
                    // on it, so both results are posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // if activity is active
                            if (!((Activity) context).isFinishing()) {
                                // The context is cast to Activity, so the adapter has to be
                                // created with an activity; updates are skipped once that activity
                                // is finishing.
                                loadingImageView.setVisibility(View.INVISIBLE);
                                spinner.setVisibility(View.INVISIBLE);
                                noInternetInfo.setVisibility(View.INVISIBLE);
                                Glide.with(context).asGif().load(file).into(exerciseImageView);
                            }
                        }
                    });
                }

                @Override
                public void onFail(TPEnums.TPExerciseControllerErrors error) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {

                        @Override
                        public void run() {
                            // if activity is active
                            if (!((Activity) context).isFinishing()) {
                                // Recording the failure makes later builds of the card take the
                                // no-image branch instead of showing the spinner, although
                                // loadGifImageFor still starts a new fetch when online.
                                ExerGuideController.shared().addNoGifImage(exercise);
                                loadingImageView.setVisibility(View.INVISIBLE);
                                spinner.setVisibility(View.INVISIBLE);
                                Glide.with(context).load(R.drawable.noeximage).into(exerciseImageView);

                            }
                        }
                    });
                }
            });
        }
    }

    @Override
    public View getRealChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent) {

        String childText = (String) getChild(groupPosition, childPosition);

        // Child rows reuse convertView, because they all share one layout.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.exercise_detail_cell, null);

        }

        TextView headerInfo = (TextView) convertView
                .findViewById(R.id.listHeaderInfo);
        headerInfo.setTypeface(null, Typeface.BOLD);

        // Empty section text, such as an exercise with no comments, is shown as None.
        if (childText.isEmpty()) {
            childText = "None";
        }

        headerInfo.setText(childText);
        headerInfo.setTextColor(TPViewUtility.TPColours.textColorOnLightBackground().getColour());
        // This DEFAULT typeface replaces the bold face set above, so the text ends up in the
        // normal style.
        headerInfo.setTypeface(Typeface.DEFAULT);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Child rows are display-only and cannot be selected.
        return false;
    }

}

/*
 * Static helpers for the exercise-guide screens. They paint the favourite and request icons from
 * the exercise's membership in the shared TrainerPlus lists, and the two toggle methods change
 * that membership and repaint the buttons. Other helpers build company-specific filter sections,
 * turn an adapter position into an exercise and record it as selected, format elapsed seconds,
 * build a loading dialog, draw client avatars, and package exercise details as JSON. The toggles
 * keep requested exercises inside favourites: a request adds a favourite, and un-favouriting a
 * requested exercise also drops the request.
 */
package us.jalrinor.exerguide.View.Utility;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONObject;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.FilterSection;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class ViewUtility {

    /**
     * Installs the given drawable as the button's background as it is, so whatever state that
     * drawable holds is shared with the button.
     */
    public static void setButtonBackgroundColour(Button button, GradientDrawable backgroundDrawable){
        button.setBackground(backgroundDrawable);
    }


    /**
     * Returns a tinted copy of any drawable resource. Unlike the favourite and request helpers
     * below, it neither checks for a null drawable nor attaches the result to a view; the caller
     * does that.
     */
    public static Drawable IconColors(Context context, TPViewUtility.TPColours colours, int pictureResources){
        Drawable favouriteDrawable = context.getResources().getDrawable(pictureResources);
        // SRC_IN keeps the icon's alpha shape and replaces its colour. As in the favourite and
        // request helpers, the drawable is mutated first.
        favouriteDrawable.mutate();
        favouriteDrawable.setColorFilter(colours.getColour(), PorterDuff.Mode.SRC_IN);
        return favouriteDrawable;
    }

    //Favourite Icon changes
    public static void changeFavouriteIconColors(Context context, Button favouriteButton, TPViewUtility.TPColours colour){

        // ContextCompat.getDrawable can return null, which is why the else branch below exists.
        Drawable favouriteDrawable = ContextCompat.getDrawable(context, R.drawable.ic_favorite_white);
        if(favouriteDrawable != null) {
            // Drawables loaded from the same resource share constant state, so without mutate()
            // this tint would spread to every other heart icon built from that resource.
            favouriteDrawable.mutate();
            //Tint the icon
            favouriteDrawable.setColorFilter(colour.getColour(), PorterDuff.Mode.SRC_ATOP);

            //Set Colour - this is used for the View exercise layouts
            favouriteButton.setBackground(favouriteDrawable);
        }else{
            // The error is logged and the logo is used instead, so the button does not keep a
            // stale background from a recycled view.
            TPUtility.logErrorInCrashlytics("No Favourite icon image resources","R.drawable.ic_favorite_white not available" );

            favouriteButton.setBackgroundResource(R.drawable.trainer_logo);
        }
    }

    //Request Workout icon change
    public static void changeRequestIconColors(Context context, Button requestButton, TPViewUtility.TPColours colour){
        // Same steps as changeFavouriteIconColors, but with the check-circle icon for the request
        // button.
        Drawable requestDrawable  = ContextCompat.getDrawable(context, R.drawable.ic_check_circle_white);
        if(requestDrawable != null) {
            requestDrawable.mutate();
            //Tint the icon
            requestDrawable.setColorFilter(colour.getColour(), PorterDuff.Mode.SRC_ATOP);

            //Set Colour - this is used for the View exercise layouts
            requestButton.setBackground(requestDrawable);
        }else{
            TPUtility.logErrorInCrashlytics("No Request icon image resources","R.drawable.ic_check_circle_white not available" );

            //Default back ground if no colour changes
            requestButton.setBackgroundResource(R.drawable.trainer_logo);
        }

    }

    /**
     * Repaints both buttons from the current contents of the shared lists, for example when a row
     * is bound or a screen resumes. A null button is skipped, so callers that show only one of the
     * icons can pass null for the other.
     */
    public static void checkStateOfButtons(Button favouriteButton, Button requestButton, TPExercise exercise, Context context){
        changeFavouriteButtonState(exercise, favouriteButton, context);

        changeRequestButtonState(exercise, requestButton, context);

    }

    /**
     * Membership is tested with List.contains, so the result depends on how TPExercise defines
     * equals. Requested exercises get the request colour and all others get the dark default.
     */
    private static void changeRequestButtonState(TPExercise exercise, Button requestButton, Context context){
        if(requestButton != null){
            if(TrainerPlus.shared().requestWorkoutExercises().contains(exercise)){
                changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.requestMainColour());
            }else{
                changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.defaultDarkBackgroundColour());
            }
        }
    }

    /**
     * Same pattern as the request state, checked against the favourites list and using the
     * favourite colour.
     */
    private static void changeFavouriteButtonState(TPExercise exercise, Button favouriteButton, Context context){
        if(favouriteButton != null) {
            if (TrainerPlus.shared().favouriteExercises().contains(exercise)) {
                changeFavouriteIconColors(context, favouriteButton, TPViewUtility.TPColours.favouriteMainColour());
            } else {
                changeFavouriteIconColors(context, favouriteButton, TPViewUtility.TPColours.defaultDarkBackgroundColour());
            }
        }
    }

    /**
     * The scale pivots on the view's centre (0.5 of its own width and height), so the icon grows
     * from its middle while it fades in. The duration set on the AnimationSet is applied to both
     * children.
     */
    public static void animateHeart(Button favouriteButton){
        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        prepareAnimation(scale);

        // Fade animation
        AlphaAnimation alpha = new AlphaAnimation(0, 1);
        prepareAnimation(alpha);

        // Combine animations
        AnimationSet animation = new AnimationSet(true);
        animation.addAnimation(alpha);
        animation.addAnimation(scale);
        animation.setDuration(500);
        favouriteButton.startAnimation(animation);
    }

    /**
     * Gives an animation one extra run played backwards, so it returns to its starting state after
     * it has played forward.
     */
    static void prepareAnimation(Animation animation)
    {
        animation.setRepeatCount(1);
        animation.setRepeatMode(Animation.REVERSE);
    }

    /**
     * Returns a sentinel or a resource id rather than an image. -999 means a local file exists and
     * no placeholder should be set. Online, trainerPlus and totum get the loading image and any
     * other company gets -1. Offline, every company gets the logo. Callers must check both
     * negative values before using the result as a drawable id.
     */
    public static int getImage(File exerciseImage){
        if(exerciseImage.exists()){
            return -999; //DON'T set image
        }else {
            if(TrainerPlus.shared().hasInternetConnection()){
                switch (ExerGuideController.shared().getCompany()) {
                    case trainerPlus:
                    case totum:
                        return R.drawable.trainerplus_loading_image;
                    default:
                        return -1;
                }
            }else{
                return R.drawable.trainerplus_logo;
            }
        }
    }



    //---------
    //Used to render the filter options and handle queries
    public static ArrayList<FilterSection> filterOptionsAndMaps() {
        // The company comes from TrainerPlus here, while getImage and loadingScreen read it from
        // ExerGuideController.
        TPEnums.PartnerCompany company = TrainerPlus.shared().company();

        ArrayList<FilterSection> sections = new ArrayList<>();

        // The order of add() calls fixes the order of sections in the returned list. Totum gets
        // five sections and trainerPlus six, and any other company gets an empty list.
        switch (company){
            case totum:
                sections.add(new FilterSection(TPEnums.FilterOptions.muscle, TrainerPlus.shared().getMusclesFilterOptions(), ExerGuideConstants.kFILTERS_MUSCLE));
                sections.add(new FilterSection(TPEnums.FilterOptions.equipment, TrainerPlus.shared().getEquipmentFilterOptions(), ExerGuideConstants.kFILTERS_EQUIPMENT));
                sections.add(new FilterSection(TPEnums.FilterOptions.coreMovement, TrainerPlus.shared().getRootNameFilterOptions(), ExerGuideConstants.kFILTERS_MOVEMENT));
                sections.add(new FilterSection(TPEnums.FilterOptions.fms, TrainerPlus.shared().getFMSFilterOptions(), ExerGuideConstants.kFILTERS_FMS));
                // The miscellaneous section uses the literal "Free" instead of an
                // ExerGuideConstants key. The same literal appears in the trainerPlus case, so a
                // change must be made in both places.
                sections.add(new FilterSection(TPEnums.FilterOptions.miscellaneous, TrainerPlus.shared().getFreeTagFilterOption(), "Free"));//Use for the free videoConditionOption

                break;

            case trainerPlus:
                sections.add(new FilterSection(TPEnums.FilterOptions.focus, TrainerPlus.shared().getFocusFilterOptions(), ExerGuideConstants.kFILTERS_TYPE));
                sections.add(new FilterSection(TPEnums.FilterOptions.muscle,TrainerPlus.shared().getMusclesFilterOptions(), ExerGuideConstants.kFILTERS_MUSCLE));
                sections.add(new FilterSection(TPEnums.FilterOptions.equipment, TrainerPlus.shared().getEquipmentFilterOptions(), ExerGuideConstants.kFILTERS_EQUIPMENT));
                sections.add(new FilterSection(TPEnums.FilterOptions.environment, TrainerPlus.shared().getEnvironmentFilterOptions(), ExerGuideConstants.kFILTERS_ENVIRONMENT));
                sections.add(new FilterSection(TPEnums.FilterOptions.coreMovement, TrainerPlus.shared().getRootNameFilterOptions(), ExerGuideConstants.kFILTERS_MOVEMENT));
                sections.add(new FilterSection(TPEnums.FilterOptions.miscellaneous, TrainerPlus.shared().getFreeTagFilterOption(), "Free"));//Use for the free videoConditionOption
                break;

            default:
                break;

        }

        return sections;
    }



    /**
     * Chooses which shared list getExerciseFromList indexes into.
     */
    public enum ExerciseList{
        FAVOURITE,
        REQUEST,
        NORMAL;
    }

    /**
     * Maps an adapter position to an exercise in the chosen list, and as a side effect makes that
     * exercise TrainerPlus's selected exercise. Positions 0 to size-1 return an exercise; -1 and
     * positions past the end are logged and return null.
     */
    public static TPExercise getExerciseFromList(int position, ExerciseList exerciseList){
        ArrayList<TPExercise> list = null;
        switch (exerciseList){
            case FAVOURITE:

                // When any favourite filter is active, positions refer to the filtered favourites
                // cache, so the same position can mean a different exercise depending on the
                // filter state.
                if(ExerGuideController.shared().getTotalFavouriteFilterSelected() > 0){
                    list = TrainerPlus.shared().filteredCacheFavouriteExercises();
                }else{
                    list = TrainerPlus.shared().favouriteExercises();
                }
                break;
            case REQUEST:
                list = TrainerPlus.shared().requestWorkoutExercises();
                break;
            case NORMAL:
                list = TrainerPlus.shared().cacheExercises();
                break;
            default:

                break;
        }

        // -1 is the value an adapter reports for a holder with no current position, such as a row
        // that is being removed.
        if(position == -1){
            TPUtility.logErrorInCrashlytics("validateExercisePosition", "Adapter position is -1");
            return null;
        }else{
            //Ensuring we have no index position errors
            if(position < list.size()) {
                TPExercise exercise = list.get(position);
                // Later screens read the selected exercise from TrainerPlus, so this must happen
                // before the detail view is opened.
                TrainerPlus.shared().setSelectedExercise(exercise);
                return exercise;

            }else{

                TPUtility.logErrorInCrashlytics("validateExercisePosition", "Adapter position selected is bigger than the" + exerciseList + "Index position: " + position +" list count: " + list.size());
                return null;
            }
        }
    }

    public static void showClearFilterButton(Button clearFilterButton, boolean status){
        if(status){
            clearFilterButton.setVisibility(View.VISIBLE);
        }else{
            // GONE also frees the button's layout space, unlike INVISIBLE.
            clearFilterButton.setVisibility(View.GONE);
        }
    }

    /**
     * Builds mm:ss below an hour and hh:mm:ss from an hour up, with every field zero-padded to two
     * digits.
     */
    public static String convertSecondstoDisplayTimeFormat(long currentSeconds){
        String timeDisplay;
        if(currentSeconds > 59){
            // Example: 125 seconds gives minutes 2 and seconds 5, shown as "02:05".
            long minutes = currentSeconds / 60;
            if(minutes > 59){
                //Format for 1:00:00
                long hour = minutes / 60;
                minutes %= 60;
                long sec = currentSeconds % 60;

                timeDisplay = String.format("%02d:%02d:%02d", hour, minutes, sec);
            }else{
                //format for 0:00
                long seconds2 = currentSeconds % 60;
                timeDisplay = String.format("%02d:%02d", minutes, seconds2);
            }

        }else{
            //Format for 00:00
            timeDisplay = String.format("00:%02d", currentSeconds);
        }
        return timeDisplay;
    }

    /**
     * Builds a full-screen, untitled dialog with a tinted spinner and the loading image. The
     * dialog is returned without being shown, so the caller must call show() and later dismiss()
     * it.
     */
    public static AlertDialog loadingScreen(Context context){
        AlertDialog.Builder builder;
        // The framework full-screen theme makes the dialog cover the whole window instead of
        // appearing as a small centred box.
        builder = new AlertDialog.Builder(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);

        // Get the layout inflater
        LayoutInflater inflater = LayoutInflater.from(context);

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
        View view = inflater.inflate(R.layout.dialog_loading_screen, null);
        builder.setView(view);
        ProgressBar progressBar = view.findViewById(R.id.progressBar);

        ImageView imageView = view.findViewById(R.id.loadingImageView);

        // Every branch currently sets the same loading image, so adding a company-specific image
        // means changing only that company's case.
        switch (ExerGuideController.shared().getCompany()){
            case trainerPlus:

            case totum:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.trainerplus_loading_image));
                break;
            default:
                imageView.setImageDrawable(context.getResources().getDrawable(R.drawable.trainerplus_loading_image));
        }


        // The spinner's indeterminate drawable is tinted with the app's main dark colour.
        progressBar.getIndeterminateDrawable().setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);
        progressBar.setVisibility(View.VISIBLE);


        AlertDialog dialog = builder.create();
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        return dialog;
    }

    /**
     * The view supplies both the context for the input service and the window token, so it has to
     * be attached to the window that owns the keyboard. Passing 0 as the flags means the keyboard
     * is hidden with no conditions.
     */
    public static void hideSoftKeyboard(View view){
        InputMethodManager inputMethodManager =
                (InputMethodManager) view.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
        if(inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(
                    view.getWindowToken(), 0);
        }
    }

    /**
     * Shows the first letter of the client's name on a coloured circle chosen from the last digit
     * of the client id.
     */
    public static void setupAvatarCircle(Context context, String firstName, int clientId, TextView initialsTextView, ImageView circleImageView){
        //Fallback circle backgrounds for clients without an avatar image
        int[] circleDrawable = {R.drawable.circle_navy,R.drawable.circle_snow_pee_yellow, R.drawable.circle_deep_pink, R.drawable.circle_rock_grey,R.drawable.circle_violet, R.drawable.circle_navy,R.drawable.circle_snow_pee_yellow, R.drawable.circle_deep_pink, R.drawable.circle_rock_grey,R.drawable.circle_violet};

        //Set the initials of the client
        if(!firstName.isEmpty()){
            // Example: "alex" gives "A".
            String initialsClient = firstName.substring(0,1).toUpperCase();
            initialsTextView.setText(initialsClient);
        }else{

            TPUtility.logErrorInCrashlytics("Bad app","firstName variable is empty." );
            initialsTextView.setText("-");
        }

        // Set client circleDrawable based on last number in client id
        String clientIdDigitText = String.valueOf(clientId);
        if(!clientIdDigitText.isEmpty()){
            // Example: client id 1234 ends in "4", which selects index 4, circle_violet. For a
            // negative id such as -7, String.valueOf gives "-7", so the digit 7 is still used.
            int lastDigit = circleDrawable[Integer.valueOf(clientIdDigitText.substring(clientIdDigitText.length()-1))];
            circleImageView.setImageDrawable(context.getResources().getDrawable(lastDigit));
        }else{
            TPUtility.logErrorInCrashlytics("Bad app","clientId variable is empty." );
            circleImageView.setImageDrawable(context.getResources().getDrawable(circleDrawable[0]));
        }
    }

    /**
     * Shows the client's avatar file when one exists and hides the initials. Otherwise it shows
     * the initials circle.
     */
    public static void setUserImage(Context context, String firstName, int clientId, ImageView circleImageView, TextView initialsTextView){
        File avatarImage =  ExerGuideController.shared().getClientsAvatarFor(clientId);
        if(avatarImage.exists()) {
            // Glide's memory and disk caches are skipped, so a new avatar written to the same file
            // path is read again instead of an older cached copy being shown.
            Glide.with(context)

                    .load(avatarImage)
                    .apply(RequestOptions.circleCropTransform())
                    .apply(RequestOptions.skipMemoryCacheOf(true))
                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))

                    .into(circleImageView);
            initialsTextView.setVisibility(View.GONE);


        }else {

            //Client has no avatar image - show initials on a coloured circle
            initialsTextView.setVisibility(View.VISIBLE);
            setupAvatarCircle(context, firstName, clientId, initialsTextView, circleImageView);

        }
    }

    /**
     * Handles a tap on the favourite icon. If the exercise is in neither list, it is added to
     * favourites, painted, and the heart animates. If it is in both lists, it leaves both. If it
     * is only a favourite, it leaves favourites. If it is only requested, no branch matches and
     * nothing changes.
     */
    public static void toggleStateOfFavouriteIcon(Context context, Button favouriteButton, TPExercise exercise){
        if(!TrainerPlus.shared().favouriteExercises().contains(exercise) && !TrainerPlus.shared().requestWorkoutExercises().contains(exercise)) {
            //Make the favourite icon RED
            changeFavouriteIconColors(context, favouriteButton, TPViewUtility.TPColours.favouriteMainColour());
            //Add exercise to favourites
            TrainerPlus.shared().addFavourite(exercise);

            //Animate heart
            animateHeart(favouriteButton);
        }else if(TrainerPlus.shared().favouriteExercises().contains(exercise) && TrainerPlus.shared().requestWorkoutExercises().contains(exercise)){
            //deselect the icon
            changeFavouriteIconColors(context, favouriteButton, TPViewUtility.TPColours.defaultDarkBackgroundColour());
            //remove exercise from favourites and requests
            TrainerPlus.shared().removeFavourite(exercise);
            // A request is dropped together with the favourite, which keeps every requested
            // exercise inside the favourites list.
            TrainerPlus.shared().removeRequestWorkout(exercise);
        }else if(!TrainerPlus.shared().requestWorkoutExercises().contains(exercise)){
            //deselect the icon
            changeFavouriteIconColors(context, favouriteButton, TPViewUtility.TPColours.defaultDarkBackgroundColour());

            //remove exercise from favourites
            TrainerPlus.shared().removeFavourite(exercise);
        }
    }

    /**
     * Handles a tap on the request icon. If the exercise is in neither list, it is added to both
     * and both icons animate. If it is a favourite, the request is flipped and the favourite
     * stays. If it is only requested, the request is removed. The favourites check comes before
     * the request-only check, so a favourite is never removed here.
     */
    public static void toggleStateOfRequestIcon(Context context, Button requestButton, Button favouriteButton, TPExercise exercise){
        //If not selected - select both
        if(!TrainerPlus.shared().requestWorkoutExercises().contains(exercise) && !TrainerPlus.shared().favouriteExercises().contains(exercise)){
            //select the icon
            changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.requestMainColour());
            //Add exercise to requests
            TrainerPlus.shared().addRequestWorkout(exercise);
            //Animate heart
            animateHeart(requestButton);

            //Make the favourite icon RED
            changeFavouriteIconColors(context, favouriteButton, TPViewUtility.TPColours.favouriteMainColour());
            //Add exercise to favourites
            TrainerPlus.shared().addFavourite(exercise);
            //Animate heart
            animateHeart(favouriteButton);

        }else if(TrainerPlus.shared().favouriteExercises().contains(exercise)){
            //If selected already two ways to go from here
            if(TrainerPlus.shared().requestWorkoutExercises().contains(exercise)) {
                //1. Request is seleted - deselect it and just keep favourite only.

                //Deselect req
                changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.defaultDarkBackgroundColour());

                //remove exercise from requests
                TrainerPlus.shared().removeRequestWorkout(exercise);
            }else{
                //2. Request is deslected - mark req  keep favourite too selected.
                changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.requestMainColour());
                // Adds the request while the exercise is already a favourite, so the
                // request-inside-favourites rule still holds.
                TrainerPlus.shared().addRequestWorkout(exercise);
                //Animate heart
                animateHeart(requestButton);
            }
        }else if(TrainerPlus.shared().requestWorkoutExercises().contains(exercise)){
            //Remove the request selection
            //deselect the icon
            changeRequestIconColors(context, requestButton, TPViewUtility.TPColours.defaultDarkBackgroundColour());

            //remove exercise from requests
            TrainerPlus.shared().removeRequestWorkout(exercise);

        }
    }



    //-----------------------------------------------------------------------------------------------------



    public static  JSONObject exerciseDetailForMixPanel(TPExercise exercise){
        // Builds a JSON object with the exercise ID and name for analytics.
        JSONObject exerciseDetail = new JSONObject();
        try {
            // The empty-string prefix stores the ID as a JSON string, whatever type getObjectId
            // returns.
            exerciseDetail.put("Exercise ID", "" + exercise.getObjectId());
            exerciseDetail.put("Exercise Name", exercise.getName());


        } catch (Exception e) {
            // JSONObject.put declares a checked JSONException. If it fails, the error is logged
            // and the object is returned with whatever keys were already added.
            TPUtility.logErrorInCrashlytics(e);
        }

        return exerciseDetail;
    }
}

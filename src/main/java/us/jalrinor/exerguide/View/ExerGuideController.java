/*
 * Keeps the app-wide session and catalogue state in a lazily created singleton and passes most
 * work on to the TrainerPlus library singleton. Login, session restore, profile, password and
 * subscription calls go to the library and report back through an IExerGuideController callback.
 * On success they update the in-memory user and the preference store. Exercise filter selections
 * are held by the library and only formatted here. Workout tag filters are held locally in
 * workoutFilters and applied to a backup list of fetched workouts to produce the visible list, and
 * local broadcasts tell screens to refresh. setUpExerGuideController must run before any call that
 * touches preferences, the keystore or the context.
 */
package us.jalrinor.exerguide.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.billingclient.api.Purchase;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import us.jalrinor.exerguide.View.Utility.ExerGuideConstants;
import us.jalrinor.library.core.IFetchGifTPExerciseController;
import us.jalrinor.library.core.IListExerGuideWorkoutController;
import us.jalrinor.library.core.ITPCheckClientProfile;
import us.jalrinor.library.core.ITPClientList;
import us.jalrinor.library.core.ITPForgotPassword;
import us.jalrinor.library.core.ITPLogin;
import us.jalrinor.library.core.ITPSignUpTrainer;
import us.jalrinor.library.core.ITPSubscribeLeadToPlan;
import us.jalrinor.library.core.ITPUpdateClientProfile;
import us.jalrinor.library.core.ITPUpdateNotification;
import us.jalrinor.library.core.ITPUpdatePassword;
import us.jalrinor.library.core.ITPUpdatePhoto;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.ETPUserStatus;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPAbstractUser;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPCoupon;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPLoginInfo;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPTrainer;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

/**
 * Represents, constants and operations available throughout the whole application.
 */

public class ExerGuideController {

    /**
     * Set by the first shared() call, and every later call returns this same object.
     */
    private static ExerGuideController instance;

    /**
     * The logged-in user, either a TPTrainer or a TPClient. isTrainer and the plan checks branch
     * on its runtime type. It is set during login and session restore and cleared by logout.
     */
    private TPAbstractUser currentUser;

    /**
     * Login builds this for any user type other than client and lead, and then it is also the
     * currentUser.
     */
    private TPTrainer trainer;


    /**
     * For client and lead accounts this is the logged user itself. For trainers it is the client
     * chosen through setSelectedClient; an independent trainer gets the first client of its list
     * at login.
     */
    private TPClient client;

    /**
     * Exercises whose image download failed. While exercise filters are active,
     * fetchJpegImageIfNecessary skips these, and clearCache empties the list so they are tried
     * again.
     */
    private ArrayList<TPExercise> imageFailedExerciseList = new ArrayList<TPExercise>();

    /**
     * Failed template exercises are only collected here and handed out by
     * getimageFailedTemplateExerciseList.
     */
    private ArrayList<TPTemplateExercise> imageFailedTemplateExerciseList = new ArrayList<>();

    /**
     * Selected workout tags per filter category. getWorkoutFilterSections seeds all five category
     * keys with empty lists, so lookups by those keys find a list. The selected-filter count is
     * the sum of the list sizes, and filterList combines the keys with AND.
     */
    private HashMap<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> workoutFilters = new HashMap<>();

    private String DUMMY_LOGIN = "demo.user@mail.example";
    private String DUMMY_PASSWORD = "DUMMY_PASSWORD_PLACEHOLDER";

    /**
     * Jpeg Images to be handled
     */
    private int jpegImagesIndex = 0;
    /**
     * Batch size for the exercise image prefetch. Each batch requests images for up to this many
     * cached exercises and moves the stored index forward by exactly this much.
     */
    private int jpegImagePerFetch = 30;
    /**
     * True once an online login or a session restore succeeds. It guards getCardLast4,
     * updateUserPhoto, updateProfile, logout and the temporary-password and independence checks.
     * Failed logins and logout reset it.
     */
    private boolean logged = false;
    /**
     * fetchWorkouts sets this true when it starts and false on its failure path; apart from that,
     * only setWorkoutLoading changes it.
     */
    private boolean isWorkoutLoading = false;

    /**
     * Callers add exercises that have no still image; the getter returns this same live list.
     */
    private ArrayList<TPAbstractExercise> noJpegImageExerciseList = new ArrayList<TPAbstractExercise>();
    private ArrayList<TPExercise> noGifImageExerciseList = new ArrayList<TPExercise>();

    /**
     * Created in setUpExerGuideController and null until then, so any preference read or write
     * before setup throws NullPointerException.
     */
    private ExerGuideSharePreferenceController exerGuideSharePreferenceController;
    private BillingManagerController billingManagerController;

    /**
     * Built once while the singleton is constructed, using the partner company the library reports
     * at that moment. setCompany does not rebuild it, and refreshExerciseFilterMap only swaps the
     * filters of single sections in place.
     */
    private ArrayList<FilterSection> mapFilterOptions = this.filterOptionsAndMaps();


    /**
     * Full result of the last successful workout fetch. Every filtering pass starts from this
     * list, so removing a filter brings back workouts that were hidden earlier.
     */
    private ArrayList<TPWorkout> bkpWorkoutList = new ArrayList<>();
    /**
     * Workouts shown to screens. This is a copy of bkpWorkoutList while no workout tag is
     * selected, otherwise the filterList result. The reference is replaced on each refilter.
     */
    private ArrayList<TPWorkout> workoutsList = new ArrayList<>();

    /**
     * Field initializers run in declaration order, so workoutFilters already exists when
     * getWorkoutFilterSections seeds it here. Moving this declaration above that map would make
     * construction throw.
     */
    private ArrayList<WorkoutFilterSection> workoutFilterSections = this.getWorkoutFilterSections();

    private ArrayList<TPCoupon> couponList;

    private TPWorkout selectedWorkout;

    /**
     * Saved by setUpExerGuideController. Later used for the cache directory, for
     * LocalBroadcastManager and for saving user info after login.
     */
    private Context context;

    private TPAbstractExercise exercise;

    /**
     * Holds the encrypted copy of the password. Login and password changes write it, offline login
     * and verifyPassword check against it, and logout removes the key.
     */
    private KeyStoreController keyStoreController;
    /**
     * Total workout count reported by the last successful fetch. It is compared with
     * bkpWorkoutList's size to tell whether every workout has arrived.
     */
    private int workoutListSize;



    /**
     * Singleton instance of {@link ExerGuideController}.
     * This instance is general for whole application. Use this method to access the singleton and the methods
     * available in it.
     *
     * @return The {@link ExerGuideController} singleton instance
     */
    public static ExerGuideController shared() {
        // The first call constructs the instance, and construction already reads the library to
        // build the exercise and workout filter sections.
        if (instance == null)
            instance = new ExerGuideController();
        return instance;
    }


    /*
    Singleton
     */

    private ExerGuideController() {
        // This runs after the field initializers, so the filter sections exist before the keystore
        // controller does. The keystore still needs setupController with a context before its
        // first use.
        this.keyStoreController = new KeyStoreController();
    }

    /**
     * This method returns a {@link TPAbstractUser}
     *
     * @return the current logged {@link TPAbstractUser}
     */
    public TPAbstractUser getCurrentUser() {
        return this.currentUser;
    }

    /**
     * Checks if user is a premium.
     * @return {@link boolean} true if user is a premium user, otherwise false
     */
    public boolean isPremiumUser() {
        // For trainers, an organisation equal to the current partner company together with any
        // plan other than basic (compared ignoring case) counts as premium at once; otherwise the
        // profile's hasPremium check for that company decides. Clients depend only on hasPremium.
        // A missing trainer or client object is logged and the method falls through to false.
        if (this.isTrainer()) {

            if (this.getCurrentUser() instanceof TPTrainer && this.trainer != null) {
                TPUserProfile profile = this.trainer.getProfile();

                if (profile != null) {

                    // For example, plan Pro with a matching organisation returns true here. BASIC
                    // with a matching organisation falls through to hasPremium on the next line.
                    if (profile.getOrg() == getCompany() && !profile.getCurrentPlan().equalsIgnoreCase("basic")) {
                        return true;
                    }
                    return profile.hasPremium(getCompany());
                }
            } else {
                TPUtility.logErrorInCrashlytics("Bad app", ExerGuideErrors.trainerObjectIsNull.getMessage());
            }
        } else if (this.getCurrentUser() instanceof TPClient) {

            if (this.client != null) {

                TPUserProfile profile = this.client.getProfile();

                if (profile != null) {
                    return profile.hasPremium(getCompany());
                }

            } else {
                TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.clientObjectIsNull.getMessage());
            }

        }

        // Reached when no user is logged, when a profile is missing, or when the trainer or client
        // object is null.
        return false;
    }

    /**
     * Checks if user has a subscription.
     * @return {@link boolean} true if user is a premium user, otherwise false
     */
    public boolean isSubscribedUser() {
        // A trainer counts as subscribed only with an active plan whose name is not basic. A
        // client needs only an active plan. Each missing object is logged to Crashlytics and the
        // method ends with false.
        if (this.isTrainer()) {

            if (this.getCurrentUser() instanceof TPTrainer && this.trainer != null) {

                TPUserProfile profile = this.trainer.getProfile();

                if (profile != null) {

                    if (profile.hasActivePlan()) {
                        // An active basic plan gives false for a trainer, while a client with the
                        // same active basic plan gets true from the client branch below.
                        return !profile.getCurrentPlan().equalsIgnoreCase("basic");
                    }
                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", "Trainer does not have user profile object");
                }
            } else
                TPUtility.logErrorInCrashlytics("Bad app", ExerGuideErrors.trainerObjectIsNull.getMessage());

        } else if (this.currentUser instanceof TPClient) {
            if (this.client != null) {

                TPUserProfile profile = this.client.getProfile();

                if (profile != null) {

                    return profile.hasActivePlan();
                } else
                    TPUtility.logErrorInCrashlytics("Bad app", "Client does not have user profile object");

            } else
                TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.clientObjectIsNull.getMessage());

        }

        return false;
    }

    /**
     * Return the current plan after login.
     * @return {@link String} that represents current plan if success, empty string otherwise
     */
    public String getCurrentPlan() {
        // Returns the plan name only while the profile reports an active plan. An inactive plan
        // returns the empty string without logging. A missing profile, a missing user object or a
        // user of neither type is logged and also returns the empty string.
        if (currentUser instanceof TPClient) {
            if (this.client != null) {
                TPUserProfile userProfile = client.getProfile();

                if (userProfile != null) {
                    if (userProfile.hasActivePlan())
                        return userProfile.getCurrentPlan();
                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", "User Profile is null");
                }

            } else
                TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.clientObjectIsNull.getMessage());

        }else if (currentUser instanceof TPTrainer) {
            if (this.trainer != null) {
                TPUserProfile userProfile = trainer.getProfile();

                if (userProfile != null) {
                    if (userProfile.hasActivePlan())
                        return userProfile.getCurrentPlan();
                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", "User Profile is null");
                }

            } else
                TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.trainerObjectIsNull.getMessage());

        }else {
            TPUtility.logErrorInCrashlytics("Bad app","User logged isn't a Trainer.");
        }
        return "";
    }


    /**
     * Return the last four digits of the payment card.
     * @return {@link String} that represents the last four card digits if success, empty string otherwise
     */
    public String getCardLast4() {

        // Card digits are read only after login. Without login the call logs userNotLogged and
        // returns the empty string, and an inactive plan also returns empty, without a log entry.
        if (logged) {

            if (currentUser instanceof TPClient) {
                if (this.client != null) {

                    TPUserProfile userProfile = client.getProfile();

                    if (userProfile != null) {
                        if (userProfile.hasActivePlan()) {
                            return userProfile.getCardLast4();
                        }

                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", "User Profile is null");
                    }

                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", ExerGuideErrors.clientObjectIsNull.getMessage());
                }
            } else if (currentUser instanceof TPTrainer) {
                if (this.trainer != null) {
                    TPUserProfile userProfile = trainer.getProfile();

                    if (userProfile != null) {
                        if (userProfile.hasActivePlan()) {
                            return userProfile.getCardLast4();
                        }

                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", "User Profile is null");
                    }

                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", ExerGuideErrors.trainerObjectIsNull.getMessage());
                }
            } else {
                TPUtility.logErrorInCrashlytics("Bad app", "User logged isn't a Trainer.");
            }
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", ExerGuideErrors.userNotLogged.getMessage());
        }

        return "";
    }

    /**
     * Return the jpeg image index.
     * @return {@link int} that represents the jpeg image index
     */
    public int getJpegImageIndex() {
        // Kept in preferences rather than in a field, and setUpExerGuideController resets it to 0
        // on every setup.
        return this.exerGuideSharePreferenceController.getJpegImageIndex();
    }

    /**
     * Return a client avatar file
     * @param clientId represents an {@link TPClient} identifier;
     * @return {@link File} that represents the client avatar.
     */

    public File getClientsAvatarFor(int clientId) {
        return TrainerPlus.shared().getAvatarForClient(clientId);
    }

    /**
     * Update jpeg image index
     * @param newIndex represents the new jpeg image index
     */
    public void setJpegImageIndex(int newIndex) {
        this.exerGuideSharePreferenceController.setJpegImageIndex(newIndex);
    }

    /**
     * Return a array list with general filters preferences
     * @return {@link ArrayList<>} that represents the filters preferences.
     */

    public ArrayList<FilterSection> getMapFilterOptions() {
        return this.mapFilterOptions;
    }

    /**
     * Configure and setup {@link ExerGuideController} properties.
     * @param context represents an Activity context
     */

    public void setUpExerGuideController(@NonNull Context context) {
        // The context is kept for the singleton's lifetime. Later calls use it for the cache
        // directory and for LocalBroadcastManager.
        this.context = context;
        this.exerGuideSharePreferenceController = new ExerGuideSharePreferenceController(context);
        // Starting the prefetch index at 0 on each setup makes loadJpegImages fetch the first
        // batch again.
        setJpegImageIndex(0);
        // The keystore must get its context here before encryptPassword, verifyPassword or
        // removeKey are called.
        keyStoreController.setupController(this.context);
        this.billingManagerController = new BillingManagerController(context);

    }

    /**
     * Handle fetch realted to jpeg image.
     * @param index represents the index of {@link TPExercise} related to jpeg image;
     * @param exercise reprenets an {@link TPExercise} related to jpeg image;
     */

    public void fetchJpegImageIfNecessary(int index, TPExercise exercise) {
        // Nothing is fetched without a connection. With no exercise filter selected, images come
        // in batches by cache position. With filters selected, only the given exercise is fetched,
        // and only if it has not failed before.
        if (TrainerPlus.shared().hasInternetConnection()) {

            if (TrainerPlus.shared().getTotalFiltersSelected() == 0) {
                // A batch starts once the displayed row reaches half the stored index. For
                // example, with the index at 30, row 15 starts a batch for positions 30 to 59 and
                // the index becomes 60, so the next batch starts at row 30.
                if (index >= (getJpegImageIndex() / 2)) {
                    int newIndex = loadJpegImagesUpAhead(getJpegImageIndex(), jpegImagePerFetch);
                    setJpegImageIndex(newIndex);
                }
            } else {

                // Exercises in the failed list are skipped until clearCache empties it.
                if (!imageFailedExerciseList.contains(exercise)) {
                    TrainerPlus.shared().fetchJpegImageFor(exercise);
                }
            }
        }
    }


    /**
     * Fetch jpeg images related to {@link TPExercise}.
     */

    public void loadJpegImages() {
        // Only the very first batch is loaded here. Once the stored index is past 0, later batches
        // come from fetchJpegImageIfNecessary.
        if (getJpegImageIndex() == 0 && TrainerPlus.shared().hasInternetConnection()) {
            int newIndex = loadJpegImagesUpAhead(getJpegImageIndex(), jpegImagePerFetch);
            setJpegImageIndex(newIndex);
        }
    }


    /**
     * Clear the cache.
     */

    public void clearCache() {
        // Clears the library cache first, then the failed list so those images are tried again,
        // then resets the prefetch index. The RefreshAdapter broadcast lets screens that listen
        // for it redraw with the emptied cache.
        TrainerPlus.shared().clearCache();
        imageFailedExerciseList.clear();
        setJpegImageIndex(0);
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("RefreshAdapter"));
    }

    /**
     * Add an {@link TPAbstractExercise} without Jpeg image
     * @param exercise {@link TPAbstractExercise} without Jpeg Image
     */

    public void addNoJpegImage(TPAbstractExercise exercise) {
        // Appends without a duplicate check, so the same exercise added twice appears twice.
        noJpegImageExerciseList.add(exercise);
    }

    /**
     * Add an {@link TPExercise} without Gif image.
     * @param exercise {@link TPExercise} without Jpeg Image
     */
    public void addNoGifImage(TPExercise exercise) {
        noGifImageExerciseList.add(exercise);
    }

    /**
     * Return array list of no jpeg image list.
     * @return {@link ArrayList<>} that represents list of no jpeg image.
     */

    public ArrayList<TPAbstractExercise> getNoJpegImageExerciseList() {
        return noJpegImageExerciseList;
    }

    /**
     * Return array list of no gif image list.
     * @return {@link ArrayList<>} that represents list of no gif image.
     */

    public ArrayList<TPExercise> getNoGifImageExerciseList() {
        return noGifImageExerciseList;
    }

    /**
     * Checks if if the current content is offline.
     * @param context
     * @return {@link Boolean} that represents value of current sync type, true if is offiline, otherwise false.
     */

    public Boolean isOfflineContent(Context context) {
        // Reads the sync flag from the preference store, which exists only after setup.
        return exerGuideSharePreferenceController.isOfflineContent();
    }

    /**
     * Update content sync type
     * @param state the state of current sync type.
     */

    public void setOfflineContent(Boolean state) {
        exerGuideSharePreferenceController.setOfflineContent(state);
    }

    /**
     * Fetch jpeg image according to {@link ExerGuideController#jpegImagePerFetch}.
     * @param index represents index of exercise related to jpeg image.
     * @param upAhead represents index limit for fech.
     * @return {@link int} that represents the next jpeg image index.
     */

    private int loadJpegImagesUpAhead(int index, int upAhead) {

        // The returned index is index plus upAhead even when the cache holds fewer exercises, so
        // the stored index can pass the cache size. For example, index 0, a batch of 30 and 20
        // cached exercises fetch positions 0 to 19 and return 30.
        int newIndex = index + upAhead;

        // Rechecking the cache size on each pass keeps get(index) inside the list.
        while (index < newIndex && index < TrainerPlus.shared().cacheExercises().size()) {

            TPExercise exercise = TrainerPlus.shared().cacheExercises().get(index);

            TrainerPlus.shared().fetchJpegImageFor(exercise);

            index++;
        }

        return newIndex;
    }

    //region Onboarding

    /**
     * Checks if the onboarding is invoked to show.
     * @return {@link boolean} true if it is invoked, otherwise false.
     */
    public boolean isOnboardingPrompted() {
        // Delegates to the preference store, so the value persists between runs.
        return this.exerGuideSharePreferenceController.isOnboardingPrompted();
    }

    /**
     * Update isAlreadyOnboardingInvoked.
     * @param isAlreadyOnboardingInvoked
     */
    public void promptOnboardingPopup(boolean isAlreadyOnboardingInvoked) {
        this.exerGuideSharePreferenceController.promptOnboardingPopup(isAlreadyOnboardingInvoked);
    }

    /**
     * Update the onboarding to be skipped.
     */
    public void skipOnboarding() {
        this.exerGuideSharePreferenceController.skipOnboarding();
    }

    /**
     * Update isOnboardingCompleted.
     * @param screen
     * @return {@link boolean} true if onboarding is completed, otherwise false.
     */
    public boolean isOnboardingDoneFor(String screen) {
        // Onboarding state is kept per screen name, so each screen passes its own key to this
        // method and to completeOnboardingFor.
        return this.exerGuideSharePreferenceController.isOnboardingDoneFor(screen);
    }

    /**
     * Update the onboarding has finished.
     */
    public void completeOnboardingFor(String screen) {
        this.exerGuideSharePreferenceController.completeOnboardingFor(screen);
    }
    //endregion

    /**
     * Return the total filters selected.
     * @return {@link int} that represents the total filters selected.
     */
    public int getTotalFiltersSelected() {
        // Exercise filter selections live in the library, not in this controller.
        return TrainerPlus.shared().getTotalFiltersSelected();
    }

    /**
     * Return if is a filter has been selected
     * @param map represents an {@link TPExerciseMap}
     * @param type represents an {@link TPEnums.FilterType}
     * @return {@link boolean} that represents if the filter has been selected.
     */

    public boolean isFilterSelected(TPExerciseMap map, TPEnums.FilterType type) {
        return TrainerPlus.shared().isFilterSelected(map, type);
    }

    /**
     * Select a filter.
     * @param exerciseMap represents an {@link TPExerciseMap}
     * @param category represents an {@link TPEnums.FilterOptions}
     * @param type represents an {@link TPEnums.FilterType}
     */

    public void addFilter(TPExerciseMap exerciseMap, TPEnums.FilterOptions category, TPEnums.FilterType type) {
        TrainerPlus.shared().addFilter(exerciseMap, category, type);
    }

    /**
     * Return total favourite filters selected.
     * @return {@link int} that represents the total favourite filters selected.
     */

    public int getTotalFavouriteFilterSelected() {
        return TrainerPlus.shared().getTotalFavouriteFiltersSelected();
    }

    /**
     * Deselect a filter.
     * @param exerciseMap represents an {@link TPExerciseMap}
     * @param category represents an {@link TPEnums.FilterOptions}
     * @param type represents an {@link TPEnums.FilterType}
     */

    public void removeFilter(TPExerciseMap exerciseMap, TPEnums.FilterOptions category, TPEnums.FilterType type) {
        TrainerPlus.shared().removeFilter(exerciseMap, category, type);
    }


    /**
     * Return the list of {@link TPExerciseMap}
     * @return {@link ArrayList<>} that represents the list of {@link TPExerciseMap}
     */

    public ArrayList<TPExerciseMap> getAllExerciseFilters() {

        // Flattens the filters of every section in section order. A map that is listed in two
        // sections appears twice.
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();

        for (FilterSection filterSection : this.mapFilterOptions) {
            exerciseMaps.addAll(filterSection.getFilters());
        }

        return exerciseMaps;
    }


    /**
     * Return all exercise filters based on type
     * @param type represents {@link TPEnums.FilterType}
     * @return {@link String} that represents all exercise filters based on type
     */

    public String generateSelectedFilters(TPEnums.FilterType type) {

        // Returns the empty string when no filter of the requested type is selected. Any type
        // other than NORMAL is counted and formatted as FAVOURITE.
        String result = "";

        if (type == TPEnums.FilterType.NORMAL) {
            if (TrainerPlus.shared().getTotalFiltersSelected() > 0) {
                result = generateSelectedFilterString(TPEnums.FilterType.NORMAL);
            }

        } else {
            if (TrainerPlus.shared().getTotalFavouriteFiltersSelected() > 0) {
                result = generateSelectedFilterString(TPEnums.FilterType.FAVOURITE);
            }
        }

        return result;
    }

    /**
     * Return the selected filters based on {@link TPEnums.FilterType}
     * @param type represents {@link TPEnums.FilterType}
     * @return {@link String} that represents the selected filter.
     */

    private String generateSelectedFilterString(TPEnums.FilterType type) {
        // Groups selected filters by section. Names within one section are joined with or, the
        // groups are joined with and, and each name is wrapped in bold HTML tags. For example,
        // focus A plus muscles B and C gives a newline, then with, then bold A and bold B or bold
        // C.
        ArrayList<ArrayList<String>> filtersSelected = new ArrayList<>();

        for (FilterSection filterSection : mapFilterOptions) {

            ArrayList<String> filterStrings = new ArrayList<>();

            for (TPExerciseMap filter : filterSection.getFilters()) {

                if (TrainerPlus.shared().isFilterSelected(filter, type)) {

                    // The company's free map is shown as Free instead of its own name.
                    if (filter.equals(getCompany().freeMap())) {
                        filterStrings.add("<b>" + "Free" + "</b>");
                    } else {

                        filterStrings.add("<b>" + filter.getName() + "</b>");
                    }

                }

            }

            // Sections with nothing selected are left out, so no empty group enters the sentence.
            if (filterStrings.size() > 0) {
                filtersSelected.add(filterStrings);
            }

        }

        ArrayList<String> filterSelectedWithOR = new ArrayList<>();

        for (int i = 0; i < filtersSelected.size(); i++) {
            String multipleFiltersString = TextUtils.join(" or ", filtersSelected.get(i));
            filterSelectedWithOR.add(multipleFiltersString);
        }

        // With nothing selected the join is empty and only the newline and the word with remain,
        // which is why callers go through generateSelectedFilters.
        return "\n with " + TextUtils.join(" and ", filterSelectedWithOR);

    }

    /**
     * Returns the empty string when no workout tag is selected. Otherwise it returns the same
     * sentence form as the exercise filters, built from the workout sections.
     */
    public String generateSelectedWorkoutFilters() {

        if (getTotalWorkoutFiltersSelected() > 0) {

            return generateSelectedWorkoutFilterString();

        } else {
            return "";
        }
    }

    /**
     * Same grouping as the exercise version: tags selected inside one workout section are joined
     * with or, and sections are joined with and. Selection is read from workoutFilters, so a tag
     * counts as selected when it is listed under any category.
     */
    private String generateSelectedWorkoutFilterString() {
        ArrayList<ArrayList<String>> filtersSelected = new ArrayList<>();

        for (WorkoutFilterSection workoutFilterSection : workoutFilterSections) {

            ArrayList<String> filterStrings = new ArrayList<>();

            for (TPWorkoutTag filter : workoutFilterSection.getWorkoutTag()) {

                if (isWorkoutFilterSelected(filter)) {

                    // The company's free workout tag is labelled Free rather than by its name.
                    if (filter.equals(getCompany().freeWorkoutTag())) {
                        filterStrings.add("<b>" + "Free" + "</b>");
                    } else {

                        filterStrings.add("<b>" + filter.getName() + "</b>");
                    }

                }

            }

            if (filterStrings.size() > 0) {
                filtersSelected.add(filterStrings);
            }

        }

        ArrayList<String> filterSelectedWithOR = new ArrayList<>();

        for (int i = 0; i < filtersSelected.size(); i++) {
            String multipleFiltersString = TextUtils.join(" or ", filtersSelected.get(i));
            filterSelectedWithOR.add(multipleFiltersString);
        }

        return "\n with " + TextUtils.join(" and ", filterSelectedWithOR);

    }



    /**
     * Return the distinct exercise maps of the favourite exercises
     * @return {@link ArrayList<>} of {@link TPExerciseMap} used by favourite exercises.
     */

    public ArrayList<TPExerciseMap> getFavouriteExercisesListOfExerciseMaps() {
        // Collects every exercise map used by any favourite exercise in first-seen order. contains
        // drops repeats, so it relies on TPExerciseMap equality.
        ArrayList<TPExercise> favouriteExercises = TrainerPlus.shared().favouriteExercises();
        ArrayList<TPExerciseMap> exerciseMapList = new ArrayList<>();

        for (TPExercise favouriteExercise : favouriteExercises) {

            for (TPExerciseMap tpExerciseMap : favouriteExercise.getExerciseMaps()) {
                if (!exerciseMapList.contains(tpExerciseMap)) {
                    exerciseMapList.add(tpExerciseMap);
                }
            }

        }

        return exerciseMapList;
    }

    //region Profile

    /**
     * Save user settings allowed for authenticated users.
     *
     * @param notificationSettings The user notification settings
     * @param controller           Needed to notify back, successful saved or not
     */
    public void updateUser(final TPUserSettings notificationSettings, @NonNull final IExerGuideController controller) {
        // Settings are stored locally only after the server accepts them, so a failed request
        // leaves the stored settings unchanged.
        TrainerPlus.shared().updateUser(notificationSettings, new ITPUpdateNotification() {
            @Override
            public void onSuccess() {
                exerGuideSharePreferenceController.saveSettings(notificationSettings);
                controller.onSuccess();
            }

            @Override
            public void onFail(TPEnums.TPErrors error) {
                // Library errors reach the caller as unknownError carrying the library error's
                // text.
                ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                exerGuideError.unknownMessage = error.toString();
                controller.onFail(exerGuideError);
            }
        });
    }

    /**
     * Update user photo.
     *
     * @param userPhoto {@link Bitmap}
     * @param controller {@link IExerGuideController}
     */

    public void updateUserPhoto(@NonNull Bitmap userPhoto, @NonNull final IExerGuideController controller) {

        // Writes the bitmap to a file in the cache directory, then uploads that file for
        // currentUser's id. The trainer branch first requires a trainer object. Both branches call
        // updateClientPhoto with the same id.
        if (logged) {

            try {

                File fileName = new File(context.getCacheDir(), "file.jpg");

                // createNewFile keeps an existing file. The FileOutputStream opened below
                // truncates and overwrites it.
                fileName.createNewFile();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();

                // Compresses into memory first. PNG is lossless, so the quality value 0 has no
                // effect.
                userPhoto.compress(Bitmap.CompressFormat.PNG, 0, bos);

                byte[] bitmapData = bos.toByteArray();

                FileOutputStream fos = new FileOutputStream(fileName);

                fos.write(bitmapData);

                fos.flush();
                fos.close();

                // The file is complete on disk before the upload starts, because the stream is
                // flushed and closed above.
                if (this.isTrainer()) {

                    if (trainer == null) {
                        controller.onFail(ExerGuideErrors.trainerObjectIsNull);
                    } else {

                        TrainerPlus.shared().updateClientPhoto(currentUser.getNumericID(), fileName, new ITPUpdatePhoto() {

                            @Override
                            public void onSuccess() {
                                controller.onSuccess();
                            }

                            @Override
                            public void onFail(TPEnums.TPErrors error) {
                                ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                                exerGuideError.unknownMessage = error.toString();
                                controller.onFail(exerGuideError);
                            }
                        });
                    }

                } else {
                    TrainerPlus.shared().updateClientPhoto(currentUser.getNumericID(), fileName, new ITPUpdatePhoto() {

                        @Override
                        public void onSuccess() {
                            controller.onSuccess();
                        }

                        @Override
                        public void onFail(TPEnums.TPErrors error) {
                            ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                            exerGuideError.unknownMessage = error.toString();
                            controller.onFail(exerGuideError);
                        }
                    });
                }
            } catch (Exception e) {
                // An exception while writing the file is reported as unknownError with the
                // exception message, and no upload is started.
                ExerGuideErrors exerGuideErrors = ExerGuideErrors.unknownError;
                exerGuideErrors.unknownMessage = e.getMessage();
                controller.onFail(exerGuideErrors);
            }
        } else {
            controller.onFail(ExerGuideErrors.userNotLogged);
        }

    }

    /**
     * Update user profile.
     *
     * @param firstName {@link String} that represents user first name.
     * @param lastName {@link String} that represents user last name
     * @param controller {@link IExerGuideController}
     */

    public void updateProfile(final String firstName, final String lastName, @NonNull final IExerGuideController controller) {

        // The server is updated first. The in-memory user and the stored first and last name
        // change only in onSuccess, so a failure leaves both as they were.
        if (this.logged) {

            if (this.isTrainer()) {

                if (trainer == null) {
                    controller.onFail(ExerGuideErrors.trainerObjectIsNull);
                } else {

                    TrainerPlus.shared().updateTrainerProfile(trainer.getNumericID(), firstName, lastName, new ITPUpdateClientProfile() {

                        @Override
                        public void onSuccess() {
                            trainer.setFirstName(firstName);
                            trainer.setLastName(lastName);
                            exerGuideSharePreferenceController.putString("firstName", firstName);
                            exerGuideSharePreferenceController.putString("lastName", lastName);
                            // Points currentUser at the updated trainer so getCurrentUser shows
                            // the new name.
                            currentUser = trainer;
                            controller.onSuccess();
                        }

                        @Override
                        public void onFail(TPEnums.TPErrors error) {
                            ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                            exerGuideError.unknownMessage = error.toString();
                            controller.onFail(exerGuideError);
                        }
                    });
                }

            } else {

                if (this.client == null) {
                    controller.onFail(ExerGuideErrors.clientObjectIsNull);
                } else {

                    TrainerPlus.shared().updateClientProfile(client.getNumericID(), firstName, lastName, new ITPUpdateClientProfile() {

                        @Override
                        public void onSuccess() {
                            client.setFirstName(firstName);
                            client.setLastName(lastName);
                            exerGuideSharePreferenceController.putString("firstName", firstName);
                            exerGuideSharePreferenceController.putString("lastName", lastName);
                            controller.onSuccess();
                        }

                        @Override
                        public void onFail(TPEnums.TPErrors error) {
                            ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                            exerGuideError.unknownMessage = error.toString();
                            controller.onFail(exerGuideError);
                        }
                    });
                }
            }
        } else {
            controller.onFail(ExerGuideErrors.userNotLogged);
        }
    }

    /**
     * Update user password.
     *
     * @param password {@link String} that represents an user password
     * @param controller {@link IExerGuideController}
     */

    public void updatePassword(final String password, final IExerGuideController controller) {
        // Needs a connection and a loaded currentUser for its id. After the server accepts the
        // change, the keystore copy is replaced so offline login and verifyPassword accept the new
        // password. If that encryption throws, the callback gets unknownError with the exception
        // message.
        if (hasInternetConnection()) {
            TrainerPlus.shared().updateUserPassword(currentUser.getNumericID(), password, new ITPUpdatePassword() {

                @Override
                public void onSuccess() {

                    try {

                        keyStoreController.encryptPassword(password);

                        controller.onSuccess();

                    } catch (Exception e) {
                        TPUtility.logErrorInCrashlytics(e);
                        ExerGuideErrors error = ExerGuideErrors.unknownError;
                        error.unknownMessage = e.getMessage();
                        controller.onFail(error);
                    }
                }

                @Override
                public void onFail(TPEnums.TPErrors errors) {
                    ExerGuideErrors error = ExerGuideErrors.unknownError;
                    error.unknownMessage = errors.toString();
                    controller.onFail(error);
                }
            });

        } else {
            controller.onFail(ExerGuideErrors.noInternetConnection);
        }
    }

    //endregion

    public boolean verifyPassword(String password) {
        // Compares against the copy the keystore controller stored at the last login or password
        // change.
        return keyStoreController.verifyPassword(password);
    }

    /**
     * Return a array list with filters information
     * @return {@link ArrayList<>} that represents the filters preferences.
     */
    private ArrayList<FilterSection> filterOptionsAndMaps() {
        // Builds six sections from the library, each with a category, its filter maps and a title.
        // The first company case gets an FMS section and no environment section. Every other
        // company gets environment instead of FMS. In both cases the miscellaneous section holds
        // the library's free-tag filter, titled Free.
        ArrayList<FilterSection> mapFilterOptions = new ArrayList<>();

        switch (this.getCompany()) {
            case totum:
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.focus, TrainerPlus.shared().getFocusFilterOptions(), ExerGuideConstants.kFILTERS_TYPE));// FOCUS

                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.muscle, TrainerPlus.shared().getMusclesFilterOptions(), ExerGuideConstants.kFILTERS_MUSCLE));// MUSCLE
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.equipment, TrainerPlus.shared().getEquipmentFilterOptions(), ExerGuideConstants.kFILTERS_EQUIPMENT));// EQUIPMENT
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.coreMovement, TrainerPlus.shared().getRootNameFilterOptions(), ExerGuideConstants.kFILTERS_MOVEMENT));// CORE MOVEMENT
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.fms, TrainerPlus.shared().getFMSFilterOptions(), ExerGuideConstants.kFILTERS_FMS));// FMS
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.miscellaneous, TrainerPlus.shared().getFreeTagFilterOption(), "Free"));// MISCELLANEOUS
                break;
            default:
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.focus, TrainerPlus.shared().getFocusFilterOptions(), ExerGuideConstants.kFILTERS_TYPE));// FOCUS

                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.muscle, TrainerPlus.shared().getMusclesFilterOptions(), ExerGuideConstants.kFILTERS_MUSCLE));// MUSCLE
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.equipment, TrainerPlus.shared().getEquipmentFilterOptions(), ExerGuideConstants.kFILTERS_EQUIPMENT));// EQUIPMENT
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.environment, TrainerPlus.shared().getEnvironmentFilterOptions(), ExerGuideConstants.kFILTERS_ENVIRONMENT));// ENVIRONMENT
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.coreMovement, TrainerPlus.shared().getRootNameFilterOptions(), ExerGuideConstants.kFILTERS_MOVEMENT));// CORE MOVEMENT
                mapFilterOptions.add(new FilterSection(TPEnums.FilterOptions.miscellaneous, TrainerPlus.shared().getFreeTagFilterOption(), "Free"));// MISCELLANEOUS
                break;
        }

        return mapFilterOptions;
    }

    /**
     * Refresh the filters of the section matching the given map type
     * @param type represents an {@link TPExerciseMap.MapType}
     */

    public void refreshExerciseFilterMap(TPExerciseMap.MapType type) {
        // Swaps in a fresh filter list from the library for the section that matches the map type.
        // If the matching section is absent, as environment is under the first company case, the
        // loop finds nothing and changes nothing. Types without a case are logged.
        switch (type) {
            case environment: {
                for (FilterSection mapFilterOption : mapFilterOptions) {
                    if (mapFilterOption.getCategory() == TPEnums.FilterOptions.environment) {
                        mapFilterOption.setFilters(TrainerPlus.shared().getEnvironmentFilterOptions());
                        break;
                    }
                }
                break;
            }
            case medium:
                for (FilterSection mapFilterOption : mapFilterOptions) {
                    if (mapFilterOption.getCategory() == TPEnums.FilterOptions.equipment) {
                        mapFilterOption.setFilters(TrainerPlus.shared().getEquipmentFilterOptions());
                        break;
                    }
                }
                break;
            // Keywords feed two sections, core movement and focus, so this loop has no break and
            // updates both.
            case keywords:
                for (FilterSection mapFilterOption : mapFilterOptions) {
                    if (mapFilterOption.getCategory() == TPEnums.FilterOptions.coreMovement) {
                        mapFilterOption.setFilters(TrainerPlus.shared().getRootNameFilterOptions());
                    }
                    if (mapFilterOption.getCategory() == TPEnums.FilterOptions.focus) {
                        mapFilterOption.setFilters(TrainerPlus.shared().getFocusFilterOptions());
                    }
                }

                break;
            case primaryMuscle:
                for (FilterSection mapFilterOption : mapFilterOptions) {
                    if (mapFilterOption.getCategory() == TPEnums.FilterOptions.muscle) {
                        mapFilterOption.setFilters(TrainerPlus.shared().getMusclesFilterOptions());
                        break;
                    }
                }
                break;
            default:
                TPUtility.logErrorInCrashlytics("Bad app", "Unable to refresh exercise filter for MapType: " + type.getValue());
                break;
        }
    }

    /**
     * Add failed image to be fetched.
     * @param exercise
     */

    public void addFailedImageDownload(TPExercise exercise) {
        // Overload picked by the argument's static type; this one records plain exercises for the
        // retry check in fetchJpegImageIfNecessary.
        imageFailedExerciseList.add(exercise);
    }

    /**
     * Add failed template image to be fetched.
     * @param exercise
     */

    public void addFailedImageDownload(TPTemplateExercise exercise) {
        // Template exercises go to their own list, which clearCache does not touch.
        imageFailedTemplateExerciseList.add(exercise);
    }

    /**
     * Return array list of failed image to be fetched
     * @return {@link ArrayList<>} of failed image to be fetched
     */

    public ArrayList<TPExercise> getImageFailedExerciseList() {
        return imageFailedExerciseList;
    }

    /**
     * Return array list of failed template image to be fetched
     * @return {@link ArrayList<>} of failed template image to be fetched
     */

    public ArrayList<TPTemplateExercise> getimageFailedTemplateExerciseList() {
        return imageFailedTemplateExerciseList;
    }

    //region Workout List

    /**
     * Fetch gif image for exercise.
     *
     * @param exercise {@link TPExercise}
     * @param callBack
     */
    public void fetchGifImageFor(TPExercise exercise, IFetchGifTPExerciseController callBack) {
        TrainerPlus.shared().fetchGifImageFor(exercise, callBack);
    }

    /**
     * Return array list of workout filter by tag
     *
     * @return {@link ArrayList<>} of {@link WorkoutFilterSection}
     */


    public ArrayList<WorkoutFilterSection> getWorkoutFilterSections() {

        // Makes sure workoutFilters has a list for each of the five workout categories and leaves
        // existing lists and their selections alone. It then builds a new section list from the
        // library's current tag sets. At construction the result fills workoutFilterSections;
        // later calls return a fresh list but do not change that field.
        ArrayList<WorkoutFilterSection> workoutFilterSections = new ArrayList<>();

        if (!workoutFilters.containsKey(TPEnums.WorkoutFilterOptions.workoutType)) {
            workoutFilters.put(TPEnums.WorkoutFilterOptions.workoutType, new ArrayList<TPWorkoutTag>());
        }

        if (!workoutFilters.containsKey(TPEnums.WorkoutFilterOptions.equipment)) {

            workoutFilters.put(TPEnums.WorkoutFilterOptions.equipment, new ArrayList<TPWorkoutTag>());
        }

        if (!workoutFilters.containsKey(TPEnums.WorkoutFilterOptions.fitnessLevel)) {
            workoutFilters.put(TPEnums.WorkoutFilterOptions.fitnessLevel, new ArrayList<TPWorkoutTag>());
        }

        if (!workoutFilters.containsKey(TPEnums.WorkoutFilterOptions.workoutTime)) {
            workoutFilters.put(TPEnums.WorkoutFilterOptions.workoutTime, new ArrayList<TPWorkoutTag>());
        }

        if (!workoutFilters.containsKey(TPEnums.WorkoutFilterOptions.miscellaneous)) {
            workoutFilters.put(TPEnums.WorkoutFilterOptions.miscellaneous, new ArrayList<TPWorkoutTag>());
        }


        // The order in which sections are added here sets the display order: fitness level,
        // equipment, time, type, then miscellaneous.
        workoutFilterSections.add(new WorkoutFilterSection(TPEnums.WorkoutFilterOptions.fitnessLevel, TrainerPlus.shared().getFitnessLevelFilters()));// fitness level

        workoutFilterSections.add(new WorkoutFilterSection(TPEnums.WorkoutFilterOptions.equipment, TrainerPlus.shared().getWorkoutEquipmentFilters()));// equipment

        workoutFilterSections.add(new WorkoutFilterSection(TPEnums.WorkoutFilterOptions.workoutTime, TrainerPlus.shared().getWorkoutTimeFilters()));// workoutTime

        workoutFilterSections.add(new WorkoutFilterSection(TPEnums.WorkoutFilterOptions.workoutType, TrainerPlus.shared().getWorkoutTypeFilters()));// workoutType

        workoutFilterSections.add(new WorkoutFilterSection(TPEnums.WorkoutFilterOptions.miscellaneous, TrainerPlus.shared().getFreeWorkoutFilters()));// miscellaneous

        return workoutFilterSections;
    }

    /**
     * Return total of workout filters selected
     *
     * @return {@link int}
     */

    public int getTotalWorkoutFiltersSelected() {

        // Sums the selected tags across all categories. For example, two fitness levels and one
        // time give 3.
        int totalFilterSelected = 0;

        for (Map.Entry<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> entry : workoutFilters.entrySet()) {
            totalFilterSelected += entry.getValue().size();

        }

        return totalFilterSelected;
    }

    /**
     * Return true if the selected workout is selected
     *
     * @param workoutTag represents {@link TPWorkoutTag} that is selected
     * @return {@link boolean}
     */
    public boolean isWorkoutFilterSelected(TPWorkoutTag workoutTag) {
        // True when the tag appears under any category, compared with equals.
        boolean isSelected = false;

        for (Map.Entry<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> entry : workoutFilters.entrySet()) {

            if (entry.getValue().contains(workoutTag)) {
                isSelected = true;
                break;

            }

        }

        return isSelected;
    }


    /**
     * Return if the workout is loading or not
     *
     * @return {@link boolean}
     */

    public boolean isWorkoutLoading() {
        return isWorkoutLoading;
    }

    /**
     * Update isWorkoutLoading
     *
     * @param workoutLoading
     */

    public void setWorkoutLoading(boolean workoutLoading) {
        isWorkoutLoading = workoutLoading;
    }

    /**
     * Fetch and update workouts
     *
     * @param callBack represents {@link IExerGuideController}
     */

    public void fetchWorkouts(final IExerGuideController callBack) {
        // Loading is flagged before the request. onSuccess leaves the flag set, while onFail
        // clears it.
        isWorkoutLoading = true;

        TrainerPlus.shared().listExerGuideWorkouts(new IListExerGuideWorkoutController() {
            @Override
            public void onSuccess(ArrayList<TPWorkout> workouts, int workoutListSize) {


                // The library's list becomes the backup source. The visible list is rebuilt from
                // it below and keeps the current filter selections.
                bkpWorkoutList = workouts;
                ExerGuideController.this.workoutListSize = workoutListSize;

                // Empty tag names are filled in before filtering and before callers read the
                // lists, so screens see labels.
                getTagsNames(bkpWorkoutList);

                // filterList returns an empty list when nothing is selected, so the unfiltered
                // case takes a copy instead.
                if (getTotalWorkoutFiltersSelected() > 0) {

                    workoutsList = filterList(bkpWorkoutList);


                } else {

                    workoutsList = new ArrayList<>(bkpWorkoutList);

                }

                callBack.onSuccess();

            }

            @Override
            public void onFail(TPEnums.TPErrors error) {
                isWorkoutLoading = false;
                ExerGuideErrors errors = ExerGuideErrors.unknownError;
                errors.unknownMessage = error.toString();
                callBack.onFail(errors);
            }
        });

    }

    /**
     * Gives each workout tag with an empty name a label by looking up its id in the library's
     * reference list for the tag's category. A tag whose category is null, unhandled or whose id
     * is not found gets N/A, and the lookup failures are logged. Tags are changed in place, so the
     * workouts passed in change too.
     */
    private void getTagsNames(ArrayList<TPWorkout> workouts) {


        // These are reference lists from TrainerPlus; the first element of each returned pair is
        // a tag list.
        ArrayList<TPWorkoutTag> fitnessTagList = TrainerPlus.shared().getFitnessLevelFilters().first;
        // Facility-category tags are resolved against this equipment list, which is read with the
        // argument true.
        ArrayList<TPWorkoutTag> equipmentTagList = TrainerPlus.shared().getWorkoutEquipmentFilters(true).first;
        ArrayList<TPWorkoutTag> workoutTimeTagList = TrainerPlus.shared().getWorkoutTimeFilters().first;
        ArrayList<TPWorkoutTag> workoutTypeTagList = TrainerPlus.shared().getWorkoutTypeFilters().first;

        for(TPWorkout workout: workouts) {
            Collection<TPWorkoutTag> tags = workout.getWorkoutTags();
            Iterator<TPWorkoutTag> tagListIterator = tags.iterator();

            while (tagListIterator.hasNext()) {
                TPWorkoutTag tag = tagListIterator.next();
                // Only tags with an empty name are touched; named tags keep their names.
                if (tag.getName().isEmpty()) {

                    String tagLabel = "N/A";
                    TPWorkoutTag databaseTag = null;

                    if (tag.getCategory() != null) {
                        switch (tag.getCategory()) {
                            case workoutTime:
                                databaseTag = findWorkoutTagOnDatabaseTagList(tag, workoutTimeTagList);
                                if (databaseTag != null) {
                                    tagLabel = databaseTag.getName();
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app","Cannot find workout tag on the database under Workout Time category, for Workout Tag Id: " + tag.getTagId());
                                }

                                break;
                            case workoutType:
                                databaseTag = findWorkoutTagOnDatabaseTagList(tag, workoutTypeTagList);
                                if (databaseTag != null) {
                                    tagLabel = databaseTag.getName();
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app","Cannot find workout tag on the database under Workout Type Level category, for Workout Tag Id: " + tag.getTagId());
                                }
                                break;
                            case facility:
                                databaseTag = findWorkoutTagOnDatabaseTagList(tag, equipmentTagList);
                                if (databaseTag != null) {
                                    tagLabel = databaseTag.getName();
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app","Cannot find workout tag on the database under Facility category, for Workout Tag Id: " + tag.getTagId());
                                }
                                break;
                            case fitnessLevel:

                                databaseTag = findWorkoutTagOnDatabaseTagList(tag, fitnessTagList);
                                if (databaseTag != null) {
                                    tagLabel = databaseTag.getName();
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app","Cannot find workout tag on the database under Fitness Level category, for Workout Tag Id: " + tag.getTagId());
                                }

                                break;
                            default:
                                break;
                        }
                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app","Cannot find category for workout tag, for Workout Tag Id: " + tag.getTagId());
                    }

                    tag.setName(tagLabel);

                }

            }
        }

    }

    /**
     * Linear search that compares tag ids with ==. It returns the first match, or null when none
     * matches.
     */
    public TPWorkoutTag findWorkoutTagOnDatabaseTagList(TPWorkoutTag tag, ArrayList<TPWorkoutTag> targetTagList) {
        for (TPWorkoutTag dbWorkoutTag : targetTagList) {
            if (dbWorkoutTag.getTagId() == tag.getTagId()) {
                return dbWorkoutTag;
            }
        }
        return null;
    }


    /**
     * Return total workout filter selected.
     *
     * @return {@link int}
     */

    public int totalWorkoutFilterSelected() {
        // Computes the same sum as getTotalWorkoutFiltersSelected.
        int totalSelectedFilters = 0;

        for (Map.Entry<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> entry : workoutFilters.entrySet()) {

            totalSelectedFilters += entry.getValue().size();
        }

        return totalSelectedFilters;
    }

    /**
     * Return total workout options.
     *
     * @param category category that represents workout tag {@link TPEnums.WorkoutFilterOptions}
     * @return {@link int}
     */
    public int totalFilterByCategory(TPEnums.WorkoutFilterOptions category) {

        // The category must be one of the keys seeded by getWorkoutFilterSections. The list size
        // is returned unchanged, so an empty list gives 0.
        ArrayList<TPWorkoutTag> workoutTags = workoutFilters.get(category);


        return workoutTags.size() > 0 ? workoutTags.size() : 0;
    }

    /**
     * Add workout tag selected to be filter
     *
     * @param workoutTag represents {@link TPWorkoutTag}
     * @param category   represents {@link TPEnums.WorkoutFilterOptions}
     */

    public void addWorkout(TPWorkoutTag workoutTag, TPEnums.WorkoutFilterOptions category) {
        // Adds the tag under its category, refilters the backup list and sends a workout broadcast
        // so listening screens refresh. A repeated selection is logged and changes nothing, so a
        // category never holds the same tag twice.
        ArrayList<TPWorkoutTag> workoutTagsList = workoutFilters.get(category);

        if (workoutTagsList != null) {
            if (!workoutTagsList.contains(workoutTag)) {
                workoutTagsList.add(workoutTag);

                workoutsList = filterList(bkpWorkoutList);

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("workout"));
            } else {
                TPUtility.logErrorInCrashlytics("Bad app","Workout Filter list already contain the selected workout filter. Workout Tag Id: " + workoutTag.getTagId());
            }

        } else {
            TPUtility.logErrorInCrashlytics("Bad app","Workout Filter list is null");
        }
    }

    /**
     * Remove workout tag selected to be filter
     *
     * @param workoutTag represents {@link TPWorkoutTag}
     * @param category   represents {@link TPEnums.WorkoutFilterOptions}
     */

    public void removeWorkout(TPWorkoutTag workoutTag, TPEnums.WorkoutFilterOptions category) {

        // Removes the tag and refilters. When every category is now empty, the visible list goes
        // back to a full copy of the backup, because filterList returns nothing when there are no
        // criteria.
        ArrayList<TPWorkoutTag> workoutTagsList = workoutFilters.get(category);

        if (workoutTagsList != null) {
            if (workoutTagsList.contains(workoutTag)) {
                workoutTagsList.remove(workoutTag);


                boolean hasZero = true;
                for (Map.Entry<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> entry : workoutFilters.entrySet()) {

                    if (entry.getValue().size() > 0) {
                        hasZero = false;
                        break;
                    }

                }

                if (hasZero) {
                    workoutsList = new ArrayList<>(bkpWorkoutList);
                } else {
                    workoutsList = filterList(bkpWorkoutList);

                }
                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("workout"));

            } else {
                TPUtility.logErrorInCrashlytics("Bad app","Workout Filter list does not contain the selected workout filter.\n" + "Workout Filter List: " + workoutTagsList.toString() + "\nWorkout Tag Id: " + workoutTag.getTagId());
            }
        } else {
            TPUtility.logErrorInCrashlytics("Bad app","Workout Filter NOT found to be removed.");
        }

    }

    /**
     * Return workout list according to selected workout filters. The filters are generated according to category which
     * there is configured by criteria
     *
     * @param workouts represents {@link ArrayList<>} of  {@link TPWorkout}
     * @return {@link ArrayList<>} of  {@link TPWorkout}
     */
    private ArrayList<TPWorkout> filterList(ArrayList<TPWorkout> workouts) {

        // Works in two passes. First, each category's match list collects workouts that carry any
        // selected tag of that category (OR within a category). Then a workout is kept only if it
        // is in the match list of every category that has selections (AND across categories). For
        // example, with Beginner and Intermediate levels and 30 minutes selected, a Beginner
        // 30-minute workout stays and a Beginner 45-minute one is dropped.
        ArrayList<TPWorkout> arrayListFitLevel = new ArrayList<TPWorkout>();
        ArrayList<TPWorkout> arrayListEquipment = new ArrayList<TPWorkout>();
        ArrayList<TPWorkout> arrayListWorkoutTime = new ArrayList<TPWorkout>();
        ArrayList<TPWorkout> arrayListWorkoutType = new ArrayList<TPWorkout>();
        ArrayList<TPWorkout> arrayListMiscellaneous = new ArrayList<TPWorkout>();
        ArrayList<TPWorkout> selectedList = new ArrayList<TPWorkout>();


        boolean doesFitnessLevelContainFilter = false;
        boolean doesEquipmentContainFilter = false;
        boolean doesWorkoutTimeContainFilter = false;
        boolean doesWorkoutType = false;
        boolean doesContainMiscellaneous = false;

        for (Map.Entry<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> entry : workoutFilters.entrySet()) {

            switch (entry.getKey()) {
                case fitnessLevel:
                    doesFitnessLevelContainFilter = entry.getValue().size() > 0 ? true : false;
                    arrayListFitLevel = filter(workouts, entry.getValue());
                    break;
                case equipment:
                    doesEquipmentContainFilter = entry.getValue().size() > 0 ? true : false;
                    arrayListEquipment = filter(workouts, entry.getValue());
                    break;
                case workoutTime:
                    doesWorkoutTimeContainFilter = entry.getValue().size() > 0 ? true : false;
                    arrayListWorkoutTime = filter(workouts, entry.getValue());
                    break;
                case workoutType:
                    doesWorkoutType = entry.getValue().size() > 0 ? true : false;
                    arrayListWorkoutType = filter(workouts, entry.getValue());
                    break;
                case miscellaneous:
                    doesContainMiscellaneous = entry.getValue().size() > 0 ? true : false;
                    arrayListMiscellaneous = filter(workouts, entry.getValue());
                    break;
                default:
                    break;
            }
        }

        // Reused for each workout and cleared at the start of each pass. It holds one Boolean per
        // category that has selections.
        ArrayList<Boolean> arrayAndCriteria = new ArrayList<>();
        for (TPWorkout w : workouts) {

            arrayAndCriteria.clear();

            /*
              Each call adds one criterion for a filter category that has selections; the workout is kept only if all of them hold
             */
            fillAndConditionArrayBasedOn(doesFitnessLevelContainFilter, arrayAndCriteria, arrayListFitLevel, w);
            fillAndConditionArrayBasedOn(doesEquipmentContainFilter, arrayAndCriteria, arrayListEquipment, w);
            fillAndConditionArrayBasedOn(doesWorkoutTimeContainFilter, arrayAndCriteria, arrayListWorkoutTime, w);
            fillAndConditionArrayBasedOn(doesWorkoutType, arrayAndCriteria, arrayListWorkoutType, w);
            fillAndConditionArrayBasedOn(doesContainMiscellaneous, arrayAndCriteria, arrayListMiscellaneous, w);

            // eqFlag starts false, so with no category selected the workout is dropped. With
            // criteria it ends true only when every entry is true, because the loop breaks at the
            // first false.
            boolean eqFlag = false;
            for (Boolean bool : arrayAndCriteria) {

                if (bool) {
                    eqFlag = true;
                } else {
                    eqFlag = false;
                    break;
                }
            }
            if (eqFlag) {
                selectedList.add(w);
            }

        }
        return selectedList;
    }

    /**
     * Add if the workout contains the filter
     *
     * @param workoutFilterSelected
     * @param arrayAndCriteria      Boolean {@link ArrayList<>}
     * @param matchingWorkouts      {@link ArrayList<>} of {@link TPWorkout}
     * @param workout               represents {@link TPWorkout}
     */
    private void fillAndConditionArrayBasedOn(boolean workoutFilterSelected, ArrayList<Boolean> arrayAndCriteria, ArrayList<TPWorkout> matchingWorkouts, TPWorkout workout) {

        // Adds nothing for a category without selections, so that category does not constrain the
        // workout. When the category has selections but no workout matched, it adds false and no
        // workout survives.
        if (workoutFilterSelected) {

            if (matchingWorkouts.size() > 0) {
                arrayAndCriteria.add(matchingWorkouts.contains(workout));
            } else {
                arrayAndCriteria.add(false);
            }

        }
    }

    /**
     * Return work out list that has the {@link TPWorkoutTag} tag
     *
     * @param workouts workout list
     * @param tags     {@link ArrayList<>> of {@link TPWorkoutTag}
     * @return {@link ArrayList<>}
     */
    private ArrayList<TPWorkout> filter(ArrayList<TPWorkout> workouts, ArrayList<TPWorkoutTag> tags) {
        // Loops tag first, so a workout carrying two selected tags is added twice. filterList only
        // calls contains on the result, so repeats do not change the outcome. Matching uses
        // contains on the workout's tag collection.
        ArrayList<TPWorkout> filterWorkoutList = new ArrayList<TPWorkout>();
        for (TPWorkoutTag t : tags) {
            for (TPWorkout w : workouts) {
                if (w.getWorkoutTags().contains(t)) {
                    filterWorkoutList.add(w);
                }
            }
        }
        return filterWorkoutList;
    }


    public void clearFavouriteFilters() {
        // Favourite exercise filters are held by the library, so clearing them leaves the workout
        // selections here untouched.
        TrainerPlus.shared().clearFavouriteFilters();
    }

    /**
     * Clear filters selected
     */

    public void clearWorkoutFilterState() {
        // Empties each category list but keeps the keys, then shows the full backup list. No
        // broadcast is sent here, unlike addWorkout and removeWorkout.
        for (Map.Entry<TPEnums.WorkoutFilterOptions, ArrayList<TPWorkoutTag>> entry : workoutFilters.entrySet()) {
            entry.getValue().clear();
        }

        workoutsList = new ArrayList<>(bkpWorkoutList);

    }

    /**
     * Return workout list that meets the requirements
     *
     * @return {@link ArrayList<>} of {@link TPWorkout}
     */

    public ArrayList<TPWorkout> getWorkoutsList() {
        // Returns the current list object. Refiltering replaces the reference, so a caller keeping
        // an older list does not see later changes.
        return workoutsList;
    }

    public TPWorkout getSelectedWorkout() {
        return selectedWorkout;
    }

    public void setSelectedWorkout(TPWorkout selectedWorkout) {
        this.selectedWorkout = selectedWorkout;
    }
    //endregion

    //region Login/Logout

    /**
     * Return if the device has connection or not
     *
     * @return {@link boolean} true if the user has connection, otherwise false
     */
    public boolean hasInternetConnection() {
        return TrainerPlus.shared().hasInternetConnection();
    }

    /**
     * Log in a user
     *
     * @param email         represents user email
     * @param password      represents user password
     * @param controller    {@link IExerGuideController}
     */

    public void login(final String email, final String password, final IExerGuideController controller) {
        // Online, the server decides. Offline, only the user whose login was stored last can get
        // in.
        if (hasInternetConnection()) {
            TrainerPlus.shared().login(email, password, new ITPLogin() {

                @Override
                public void onSuccess(TPLoginInfo loginInfo) {

                    // Stored login data is cleared before the new username, token and user type
                    // are written, so data from a previous account does not mix with this one.
                    exerGuideSharePreferenceController.clearLoginPrefs();

                    exerGuideSharePreferenceController.putString("username", email);
                    exerGuideSharePreferenceController.putString("token", loginInfo.getToken());
                    exerGuideSharePreferenceController.putString("userType", loginInfo.getProfile().getUserType().toString());


                    try {
                        // Stores the password through the keystore so offline login and
                        // verifyPassword can check it later. If this throws, the login fails with
                        // unknownError and logged is not set to true.
                        keyStoreController.encryptPassword(password);

                    } catch (Exception e) {
                        TPUtility.logErrorInCrashlytics(e);
                        ExerGuideErrors error = ExerGuideErrors.unknownError;
                        error.unknownMessage = e.getMessage();
                        controller.onFail(error);
                        return;

                    }

                    ETPUserStatus clientStatus = loginInfo.getClientStatus();

                    // Client and lead accounts become a TPClient. Every other user type,
                    // independent included, becomes a TPTrainer.
                    ArrayList<TPUserProfile.UserType> clientRoles = new ArrayList<>(2);
                    clientRoles.add(TPUserProfile.UserType.client);
                    clientRoles.add(TPUserProfile.UserType.lead);

                    if (clientRoles.contains(loginInfo.getProfile().getUserType())) {
                        // True here means the status is ARCHIVE or DELETED. Such clients are
                        // refused, logged stays false, and nothing after this block runs,
                        // saveUserInfo included. The username, token, user type and encrypted
                        // password written above are removed again.
                        boolean isArchivedOrDeleted = clientStatus == ETPUserStatus.ARCHIVE || clientStatus == ETPUserStatus.DELETED;
                        if (isArchivedOrDeleted) {
                            logged = false;
                            exerGuideSharePreferenceController.clearLoginPrefs();
                            try {
                                keyStoreController.removeKey();
                            } catch (KeyStoreException e) {
                                TPUtility.logErrorInCrashlytics(e);
                            }
                            ExerGuideErrors exerGuideError = ExerGuideErrors.archivedOrDeletedUser;
                            TPUtility.logErrorInCrashlytics("Bad app", exerGuideError.getMessage());
                            controller.onFail(exerGuideError);
                            return;
                        } else {
                            client = new TPClient(loginInfo.getNumericID(),
                                    email,
                                    loginInfo.getFirstName(),
                                    loginInfo.getLastName(),
                                    clientStatus,
                                    loginInfo.getUserPhoto(),
                                    loginInfo.getCurrentProgramName(),
                                    loginInfo.getLastCompletedWorkoutDate(),
                                    loginInfo.getLastAssessmentName(),
                                    loginInfo.getLastAssessmentDate(),
                                    loginInfo.getNextAssessmentDate(),
                                    loginInfo.isTempPassword(),
                                    loginInfo.getCurrentProgramExpiryDate(),
                                    null, loginInfo.getSettings(),
                                    loginInfo.getProfile()
                            );
                            // Saved to preferences so loadUser can restore the client on restart
                            // or during offline login.
                            exerGuideSharePreferenceController.saveClientToPrefs(client);
                            currentUser = client;

                            // The avatar is fetched only when a photo reference exists. On success
                            // a newClientAvatar broadcast carries the client so screens can show
                            // the picture.
                            if (!client.getUserPhoto().isEmpty()) {
                                TrainerPlus.shared().fetchAvatar(client, null, new ITPUpdatePhoto() {
                                    @Override
                                    public void onSuccess() {
                                        Intent intent = new Intent("newClientAvatar");
                                        intent.putExtra("clientObj", client);
                                        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                                    }

                                    @Override
                                    public void onFail(TPEnums.TPErrors error) {
                                        TPUtility.logErrorInCrashlytics("Bad app", "Not able to fetch avatar photo for client on login. More info: " + email + ", " + loginInfo.getUserPhoto());
                                    }
                                });
                            }
                        }
                    } else {
                        trainer = new TPTrainer(loginInfo.getNumericID(),
                                email,
                                loginInfo.getFirstName(),
                                loginInfo.getLastName(),
                                clientStatus,
                                "",
                                loginInfo.getSettings(),
                                loginInfo.getProfile()
                        );
                        exerGuideSharePreferenceController.saveTrainerToPrefs(trainer);
                        currentUser = trainer;
                    }

                    // Set before the independent-trainer client request, whose failure paths set
                    // it back to false.
                    logged = true;

                    // An independent trainer works with one client: the first client in the list
                    // becomes the selected client and is stored. An empty list or a failed request
                    // fails the login.
                    if (loginInfo.getProfile().getUserType() == TPUserProfile.UserType.independent) {
                        TrainerPlus.shared().getClientList(new ITPClientList() {
                            @Override
                            public void onSuccess(ArrayList<TPClient> clients) {
                                if (clients.size() > 0) {
                                    TPClient client = clients.get(0);
                                    // setSelectedClient accepts the client only when isTrainer
                                    // holds, which it does here because currentUser was just set
                                    // to the trainer.
                                    setSelectedClient(client);
                                    exerGuideSharePreferenceController.saveClientToPrefs(client);
                                    controller.onSuccess();

                                } else {
                                    logged = false;
                                    ExerGuideErrors exerGuideError = ExerGuideErrors.notPossibleToLogin;
                                    TPUtility.logErrorInCrashlytics("Bad app", exerGuideError.getMessage());
                                    controller.onFail(exerGuideError);
                                }
                            }

                            @Override
                            public void onFail(String message) {
                                logged = false;
                                ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                                exerGuideError.unknownMessage = message;
                                controller.onFail(exerGuideError);
                            }
                        });
                    } else {
                        controller.onSuccess();
                    }

                    // Runs on every online login that gets this far, after onSuccess for
                    // non-independent users and after the client list request is made for
                    // independent trainers.
                    TrainerPlus.shared().saveUserInfo(context, loginInfo.getFirstName(), email, "");

                }


                @Override
                public void onFail(TPEnums.TPErrors error) {
                    // A server rejection leaves the stored preferences as they were; only logged
                    // is reset.
                    logged = false;
                    ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                    exerGuideError.unknownMessage = error.toString();
                    controller.onFail(exerGuideError);
                }
            });
        } else {
            // This offline path makes no server call. It needs the stored username and a password
            // that matches the keystore copy, then resumes with the stored token. The stored user
            // is restored by loadUser.
            if (Prefs.getString("username", "").equalsIgnoreCase(email) && checkLogin(password)) { //Offline Mode

                // An empty stored token means there is no session to resume, so the login fails.
                String token = Prefs.getString("token", "");

                if (!token.isEmpty()) {
                    try {
                        // loadUser rebuilds the trainer or client from preferences and throws when
                        // the stored type or object is missing.
                        loadUser();
                    } catch (Exception e) {
                        controller.onFail(ExerGuideErrors.notPossibleToLogin);
                        return;
                    }
                    // Hands the stored token back to the library so later requests reuse the
                    // earlier session.
                    TrainerPlus.shared().set(token);

                    logged = true;
                    controller.onSuccess();
                } else {
                    controller.onFail(ExerGuideErrors.notPossibleToLogin);
                }


            } else { //Offline Mode without Info. Needs internet
                controller.onFail(ExerGuideErrors.notPossibleToLogin);
            }
        }
    }

    /**
     * Checks if the stored user credentials exists.
     *
     * @param password is the user password
     * @return {@link boolean} true if the user credentials exist, otherwise false
     */
    private boolean checkLogin(String password) {
        // The password is checked against the keystore only when a username is stored. With no
        // username the result is false and the keystore is not touched.
        boolean isLogged = false;

        String username = Prefs.getString("username", "");

        if (!username.isEmpty()) {

            isLogged = keyStoreController.verifyPassword(password);
        }

        return isLogged;
    }

    /**
     * Perform request to change password.
     *
     * @param email represents the user email.
     * @param controller who {@IExerGuideController} receives request answer.
     */

    public void forgotPassword(String email, final IExerGuideController controller) {
        // No connection fails at once with noInternetConnection and makes no request.
        if (hasInternetConnection()) {
            TrainerPlus.shared().forgotPassword(email, new ITPForgotPassword() {

                @Override
                public void onSuccess() {
                    controller.onSuccess();
                }

                @Override
                public void onFail(TPEnums.TPErrors error) {
                    ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                    exerGuideError.unknownMessage = error.toString();
                    controller.onFail(exerGuideError);
                }
            });
        }else{
            controller.onFail(ExerGuideErrors.noInternetConnection);
        }
    }

    /**
     * Checks if the logged user is a trainer.
     *
     * @return {@link boolean} true if the user logged is a trainer, otherwise false.
     */

    public boolean isTrainer() {

        // A null currentUser is logged and also gives false, so before login callers take the
        // non-trainer path.
        if (currentUser == null) {
            TPUtility.logErrorInCrashlytics("Bad app","Current User object is null");
        }

        return currentUser instanceof TPTrainer;
    }


    /**
     * Checks if there is a user in a current section.
     * If yes, retrieves his data and later check up with server by trying to request new information
     *
     * @param controller who {@IExerGuideController} receives request answer
     */

    public void checkUserAlreadyLogged(final IExerGuideController controller) {
        // Resumes the session saved by an earlier login. No stored username fails with
        // invalidUserType. Otherwise the stored user is loaded first. Online with a token, the
        // profile is refreshed from the server before success is reported. Offline with a token,
        // the token is handed to the library and the session resumes from stored data.
        String username = exerGuideSharePreferenceController.getString("username", "");

        if (!username.isEmpty()) {

            try {
                loadUser();
            } catch (Exception e) {
                ExerGuideErrors error = ExerGuideErrors.unknownError;
                error.unknownMessage = e.getMessage();
                controller.onFail(error);
                return;
            }

            if (hasInternetConnection()) {

                String token = exerGuideSharePreferenceController.getString("token", "");

                if (!token.isEmpty()) {

                    // -1 means that no id was found, which is what happens when the trainer or
                    // client object is missing.
                    int userId = -1;

                    if (isTrainer()) {

                        if (trainer != null) {
                            userId = trainer.getNumericID();
                        } else {
                            controller.onFail(ExerGuideErrors.trainerObjectIsNull);
                        }

                    } else {
                        if (client != null) {
                            userId = client.getNumericID();
                        } else {
                            controller.onFail(ExerGuideErrors.clientObjectIsNull);
                        }
                    }

                    if (userId == -1) {
                        controller.onFail(ExerGuideErrors.invalidUserId);
                    } else {

                        // The refreshed object replaces the stored trainer or client only when its
                        // type matches. A mismatch is logged and the stored object stays, but the
                        // restore still succeeds.
                        TrainerPlus.shared().checkClientProfile(token, userId, isTrainer(), new ITPCheckClientProfile() {

                            @Override
                            public void onSuccess(Object o) {
                                logged = true;

                                if (isTrainer()) {

                                    if (o instanceof TPTrainer) {
                                        trainer = (TPTrainer) o;
                                        currentUser = trainer;
                                        exerGuideSharePreferenceController.saveTrainerToPrefs(trainer);
                                    } else {
                                        TPUtility.logErrorInCrashlytics("Bad app","Unable to convert obj to TPTrainer");
                                    }
                                } else {
                                    if (o instanceof TPClient) {
                                        client = (TPClient) o;
                                        currentUser = client;
                                        exerGuideSharePreferenceController.saveClientToPrefs(client);
                                    } else {
                                        TPUtility.logErrorInCrashlytics("Bad app","Unable to convert obj to TPClient");
                                    }
                                }

                                // New exercises are requested after each successful online
                                // restore, before the caller is told.
                                TrainerPlus.shared().fetchNewExercises();
                                controller.onSuccess();
                            }

                            @Override
                            public void onFail(TPEnums.TPErrors error) {
                                ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                                exerGuideError.unknownMessage = error.toString();
                                controller.onFail(exerGuideError);
                            }
                        });
                    }
                } else {
                    controller.onFail(ExerGuideErrors.emptyToken);
                }
            } else {

                // Offline, the stored token alone is enough to resume, with no server check of the
                // profile.
                String token = exerGuideSharePreferenceController.getString("token", "");

                if (!token.isEmpty()) {
                    TrainerPlus.shared().set(token);
                    logged = true;
                    controller.onSuccess();
                } else {
                    controller.onFail(ExerGuideErrors.emptyToken);
                }
            }

        } else {
            controller.onFail(ExerGuideErrors.invalidUserType);
        }

    }

    /**
     * Try to load user and assign it to {@IExerGuideController} object.
     *
     */

    private void loadUser() throws Exception {

        // Reads the stored user type in lower case and maps it with fromString, throwing when it
        // is empty or unknown. Lead and client restore a client. Independent restores both the
        // trainer and its selected client and needs both. Any other type restores a trainer. Each
        // missing object throws a plain Exception that callers turn into a failure.
        String userType = exerGuideSharePreferenceController.getString("userType", "").toLowerCase();

        if (userType.isEmpty()) {
            throw new Exception();
        }

        final TPUserProfile.UserType type = TPUserProfile.UserType.fromString(userType);
        if (type == null) {
            throw new Exception();
        }

        switch (type) {
            case lead:
                client = exerGuideSharePreferenceController.getClientFromPrefs();
                currentUser = client;
                if (currentUser == null) {
                    throw new Exception();
                }
                break;

            case client:
                client = exerGuideSharePreferenceController.getClientFromPrefs();
                currentUser = client;
                if (currentUser == null) {
                    throw new Exception();
                }
                break;

            case independent:
                trainer = exerGuideSharePreferenceController.getTrainerFromPrefs();
                currentUser = trainer;

                if (currentUser == null) {
                    throw new Exception();
                }
                client = exerGuideSharePreferenceController.getClientFromPrefs();

                if (client == null) {
                    throw new Exception();
                }
                // currentUser is the trainer at this point, so setSelectedClient accepts the
                // client and saves it again.
                setSelectedClient(client);
                break;

            default:
                trainer = exerGuideSharePreferenceController.getTrainerFromPrefs();
                currentUser = trainer;
                if (currentUser == null) {
                    throw new Exception();
                }
                break;
        }


    }

    /**
     * Checks if there is a user logged
     */
    public boolean isLogged() {
        return this.logged;
    }

    /**
     * Clear user login information
     *
     * @param controller who {@IExerGuideController} receives request answer
     */

    public void logout(IExerGuideController controller){

        // Clears the in-memory users, the stored login data, the keystore key and the library's
        // stored user data. A keystore failure is only logged, so logout still completes. When not
        // logged, the call fails with userNotLogged and changes nothing.
        if(logged){
            currentUser = null;
            trainer = null;
            client = null;
            logged = false;

            exerGuideSharePreferenceController.clearLoginPrefs();

            try {
                keyStoreController.removeKey();
            } catch (KeyStoreException e) {
                TPUtility.logErrorInCrashlytics(e);
            }

            TrainerPlus.shared().clearDatabaseUserData();

            controller.onSuccess();
        }else{
            controller.onFail(ExerGuideErrors.userNotLogged);
        }
    }

    /**
     * Return the selected {@TPClient}
     * @return {@TPClient}
     */

    public TPClient getSelectedClient() {
        return client;
    }

    /**
     * Update selected {@TPClient}
     * @param client
     */

    public void setSelectedClient(TPClient client) {

        // Only a trainer can choose a client. For a client user the call is logged and ignored, so
        // the client's own object cannot be replaced through it.
        if(isTrainer()){
            this.client = client;   

            exerGuideSharePreferenceController.saveClientToPrefs(client);
        }else{
            TPUtility.logErrorInCrashlytics("Bad app","User logged isn't a Trainer.");
        }
    }

    /**
     * Return user {@TPTrainer}
     * @return {@TPTrainer}
     */
    public TPTrainer getTrainer() {
        // Returns null for client users, so callers must handle null.
        if (isTrainer()) {
            return this.trainer;
        }
        return null;
    }


    /**
     * Return user {@TPClient}
     * @return {@TPClient}
     */
    public TPClient getClient() {
        // Returns null for trainers even when a client is selected; a trainer's chosen client
        // comes from getSelectedClient.
        if (!isTrainer()) {
            return client;
        }

        return null;
    }

    /**
     * Reads the flag from the client object. When not logged, or with no client object, it logs
     * and returns false.
     */
    public boolean isClientHasTemporaryPassword() {
        if (logged) {
            if (this.client != null) {
                return this.client.isTempPassword();
            } else {
                TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.clientObjectIsNull.getMessage());
            }

        } else {
            TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.userNotLogged.getMessage());
        }
        return false;
    }

    /**
     * Needs login and a trainer object whose profile is present, since getProfile is used without
     * a null check.
     */
    public boolean isTrainerIndependent() {
        if (logged) {
            if (this.trainer != null) {
                return this.trainer.getProfile().getUserType() == TPUserProfile.UserType.independent;
            } else {
                TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.trainerObjectIsNull.getMessage());
            }

        } else {
            TPUtility.logErrorInCrashlytics("Bad app",ExerGuideErrors.userNotLogged.getMessage());
        }
        return false;
    }

    /**
     * Update {@TPClient} login information
     * @param firstName
     * @param lastName
     * @param newPassword
     * @param controller
     */
    public void updateClientFirstSignIn(final String firstName, final String lastName, final String newPassword, @NonNull final IExerGuideController controller) {

        // After the server accepts, the client's names and the temporary-password flag change in
        // memory and in preferences, then the new password replaces the keystore copy. User info
        // is saved whether or not that encryption throws.
        if (client != null) {

            TrainerPlus.shared().updateClientFirstSignIn(client.getNumericID(), firstName, lastName, newPassword, new ITPUpdateClientProfile() {

                @Override
                public void onSuccess() {

                    client.setFirstName(firstName);
                    client.setLastName(lastName);
                    client.setTempPassword(false);

                    exerGuideSharePreferenceController.putString("firstName", firstName);
                    exerGuideSharePreferenceController.putString("lastName", lastName);
                    exerGuideSharePreferenceController.putBoolean("tempPassword", false);

                    try {

                        keyStoreController.encryptPassword(newPassword);

                        controller.onSuccess();

                    } catch (Exception e) {
                        TPUtility.logErrorInCrashlytics(e);
                        ExerGuideErrors error = ExerGuideErrors.unknownError;
                        error.unknownMessage = e.getMessage();
                        controller.onFail(error);

                    }
                    TrainerPlus.shared().saveUserInfo(context, client.getFirstName(), client.getEmail(), "");
                }

                @Override
                public void onFail(TPEnums.TPErrors error) {
                    ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                    exerGuideError.unknownMessage = error.toString();
                    controller.onFail(exerGuideError);
                }
            });

        } else
            controller.onFail(ExerGuideErrors.clientObjectIsNull);
    }

    //endregion

    //region Subscription


    /**
     * Store {@link Purchase} information.
     * @param purchase represents a {@link Purchase}
     */

    protected void savePurchase(Purchase purchase) {
        // Protected, so other classes in this package, such as the billing controller, can reach
        // the stored purchase.
        exerGuideSharePreferenceController.savePurchase(purchase);
    }

    /**
     * Return a {@link Purchase}
     * @return {@link Purchase}
     */
    protected Purchase getPurchase() {
        return exerGuideSharePreferenceController.getPurchase();
    }

    /**
     * Remove stored {@link Purchase}
     */
    protected void clearPurchase() {
        exerGuideSharePreferenceController.clearPurchase();
    }


    /**
     * Create lead user based on user information and email address
     *
     * @param firstName user first name
     * @param lastName  user last name
     * @param email     user email
     * @param password  user password
     * @param callback  who {@IExerGuideController} receives request answer
     */
    public void signupAsLead(String firstName, String lastName, String email, String password, @NonNull final IExerGuideController callback) {
        // Only creates the account; it neither logs in nor changes stored data.
        if (hasInternetConnection()) {

            TrainerPlus.shared().signUpAsLead(firstName, lastName, email, password, new ITPSignUpTrainer() {

                @Override
                public void onSuccess() {
                    callback.onSuccess();
                }

                @Override
                public void onFail(TPEnums.TPErrors error) {
                    ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                    exerGuideError.unknownMessage = error.toString();
                    callback.onFail(exerGuideError);

                }
            });

        } else {
            callback.onFail(ExerGuideErrors.noInternetConnection);
        }
    }


    /**
     * Subscribe the current user to a plan
     *
     * @param planName   plan name
     * @param couponCode coupon code
     * @param callback   who {@IExerGuideController} receives request answer
     */

    public void subscribeLeadToPlan(String planName, String couponCode, final IExerGuideController callback) {
        if (hasInternetConnection()) {
            // Uses currentUser's id, so a user must be loaded first. The returned profile replaces
            // the user's profile and the user is saved again, so plan checks such as
            // isSubscribedUser see the new plan at once.
            TrainerPlus.shared().subscribeLeadToPlan(planName, currentUser.getNumericID(), couponCode, new ITPSubscribeLeadToPlan() {

                @Override
                public void onSuccess(TPUserProfile profile) {

                    if (currentUser instanceof TPClient) {
                        TPClient client = (TPClient) currentUser;
                        client.setProfile(profile);
                        exerGuideSharePreferenceController.saveClientToPrefs(client);
                    } else if (currentUser instanceof TPTrainer) {
                        trainer = (TPTrainer) currentUser;
                        trainer.setProfile(profile);
                        exerGuideSharePreferenceController.saveTrainerToPrefs(trainer);
                    }

                    callback.onSuccess();
                }

                @Override
                public void onFail(TPEnums.TPErrors error) {
                    ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                    exerGuideError.unknownMessage = error.toString();
                    callback.onFail(exerGuideError);
                }
            });
        } else {
            callback.onFail(ExerGuideErrors.noInternetConnection);
        }
    }

    /**
     * Update subscription status
     * @param callback who {@IExerGuideController} receives request answer
     */

    public void cancelLeadPlan(final IExerGuideController callback) {
        if (hasInternetConnection()) {
            // Any currentUser that is not a client is treated as a trainer: its profile is
            // replaced and it is stored as the trainer.
            TrainerPlus.shared().cancelLeadSubscription(new ITPSubscribeLeadToPlan() {

                @Override
                public void onSuccess(TPUserProfile profile) {

                    if (currentUser instanceof TPClient) {
                        TPClient client = (TPClient) currentUser;
                        client.setProfile(profile);
                        exerGuideSharePreferenceController.saveClientToPrefs(client);
                    } else {
                        trainer = (TPTrainer) currentUser;
                        trainer.setProfile(profile);
                        exerGuideSharePreferenceController.saveTrainerToPrefs(trainer);
                    }

                    callback.onSuccess();
                }

                @Override
                public void onFail(TPEnums.TPErrors error) {
                    ExerGuideErrors exerGuideError = ExerGuideErrors.unknownError;
                    exerGuideError.unknownMessage = error.toString();
                    callback.onFail(exerGuideError);
                }
            });
        } else {
            callback.onFail(ExerGuideErrors.noInternetConnection);
        }

    }

    /**
     * Checks if were watched the welcome screen
     * @return {@link boolean} true if the user has watched the welcome screen, otherwise false.
     */
    public boolean isWelcomeScreenShown() {
        return exerGuideSharePreferenceController.isWelcomeScreenShown();
    }

    /**
     * Update stored information of welcome screen
     */
    public void completeWelcomeScreen() {
        exerGuideSharePreferenceController.completeWelcomeScreen();
    }

    /**
     * Checks if all workouts have been fetched.
     * @return {@link boolean} true if the fetched workout count matches the expected size, otherwise false.
     */

    public boolean isWorkoutFetchProgressCompleted() {
        // Before any fetch both values are 0, so this returns true. After a fetch reporting 120
        // workouts with 40 received, it returns false.
        return workoutListSize == bkpWorkoutList.size();
    }

    /**
     * Return the expected total number of workouts
     * @return {@link int}
     */
    public int getCompletedWorkoutListSize() {
    // Expected total as reported by the library with the last successful fetch.
    return workoutListSize;
    }


    public int getCurrentWorkoutListSize() {
    // Number of workouts actually held in the backup list.
    return bkpWorkoutList.size();
    }

    //endregion


    /**
     * List of errors reported by {@link ExerGuideController}.
     */
    public enum ExerGuideErrors {

        /*
        Error
         */
        unknownError, trainerObjectIsNull, clientObjectIsNull, userNotLogged, invalidUserType, emptyToken, noInternetConnection, notPossibleToLogin, archivedOrDeletedUser, genericError, invalidUserId;

        /**
         * Text read by getMessage for unknownError only. An enum constant is a single shared
         * instance, so each assignment replaces the text that every holder of unknownError sees.
         */
        protected String unknownMessage;

        /**
         * Returns the human-readable message associated to this error code
         * @return The error message
         */
        public String getMessage() {
            // Each code maps to fixed text, except unknownError, which returns whatever text was
            // last set on it. A code without a case keeps the empty starting value.
            String message = "";

            switch (this) {
                case unknownError:
                    message = unknownMessage;
                    break;
                case trainerObjectIsNull:
                    message = "Trainer object is null";
                    break;
                case clientObjectIsNull:
                    message = "Client object is null";
                    break;
                case userNotLogged:
                    message = "User not logged in";
                    break;
                case invalidUserType:
                    message = "Invalid of UserType";
                    break;
                case emptyToken:
                    message = "Empty Token";
                    break;
                case noInternetConnection:
                    message = "No internet Connection";
                    break;
                case notPossibleToLogin:
                    message = "Not Possible login";
                    break;
                case archivedOrDeletedUser:
                    message = "User is archived or deleted";
                    break;
            }
            return message;
        }
    }

    /**
     * Return the current {@code TPEnums.PartnerCompany}.
     * @return {@code TPEnums.PartnerCompany}
     */
    public TPEnums.PartnerCompany getCompany() {
        // Read from the library on each call, while the exercise filter sections keep the company
        // seen at construction.
        return TrainerPlus.shared().company();
    }

    public void setCompany(TPEnums.PartnerCompany company){

        TrainerPlus.shared().setCompany(company);

    }

    /**
     * Return current version code app.
     * @return {@link int}.
     */
    public int getCurrentVersionCode() {
        // Stored in preferences, so the value survives restarts and can be compared with the
        // running app's code.
        return this.exerGuideSharePreferenceController.getCurrentVersionCode();
    }

    /**
     * Update current app version code.
     * @param versionCode
     */
    public void setCurrentVersionCode(int versionCode) {
        this.exerGuideSharePreferenceController.setCurrentVersionCode(versionCode);
    }
}

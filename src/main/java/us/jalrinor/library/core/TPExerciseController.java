package us.jalrinor.library.core;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;

import org.json.JSONArray;
import org.json.JSONObject;

import us.jalrinor.library.core.fetch.delegate.IGifFetch;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPClientExercise;
import us.jalrinor.library.model.TPCompletedExercise;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPLoginInfo;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.utility.TPConstants;
import us.jalrinor.library.utility.TPCrashlytics;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

/**
 * TPExerciseController is responsible for managing the exercises data.
 * It has the methods and variables necessary to assist the TrainerPlus in the exercise related tasks.
 */
class TPExerciseController {
    // Final strings for the ERROR TAG
    private final static String TAG_DEBUG = "TEST CONTROLLER DEBUG";
    private final static String TAG_INFO = "TEST CONTROLLER INFO";
    private final static String ERROR_TAG = "TPExerciseController Class";
    // Cache Exercises of type TPExercise
    private ArrayList<TPExercise> cacheExercise;
    // Cache Favourite Exercises of type TPExercise
    private ArrayList<TPExercise> cacheFavouriteExercises;
    // Backup and filter lists
    private ArrayList<TPExercise> backupExercise;
    private ArrayList<TPExercise> fetchNewExerciseObj;
    private ArrayList<TPExercise> backupFavExercises;
    private ArrayList<TPExercise> filteredCacheFavouriteExercises;
    private HashMap<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> searchFilters;
    private HashMap<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> favouriteFilters;
    private ArrayList<ArrayList<TPExerciseMap>> listOfCategories;
    // Selected Exercise reference
    private TPExercise selectedExercise;
    private TPExerciseMap selectedTPExerciseMap;
    private ArrayList<TPExercise> requestWorkoutExercises;
    // Favourite to sync
    private ArrayList<Integer> favouritesToSync;
    private CountDownTimer favoriteExerciseTimer;
    private JSONArray favExerciseIdLists;

    /**
     * Retry delays in seconds: 15 s, 30 s, 1 min, 2 min, 5 min, 10 min. getAttemptDelay walks
     * through them and then stays on the last one.
     */
    private int[] retryAttempts = new int[]{15, 30, 60, 2 * 60, 5 * 60, 10 * 60};
    /**
     * Shared by the favourite sync timer, the jpeg retry and the gif retry, so a retry in any of
     * them moves all of them further along the backoff. Nothing in this class ever resets it.
     */
    private int retryAttemptsPosition = 0;
    /**
     * In seconds. It is compared against the elapsed milliseconds divided by 1000.
     */
    private int FETCH_NEW_EXERCISES_WAIT_TIME = 60 * 60 * 24; //24 Hours
    private String DUMMY_LOGIN = "dummy@demo-account.example";
    private String DUMMY_PASSWORD = "DUMMY_ACCOUNT_PASSWORD";
    /**
     * Preference key. The value stored under it is only ever written by fetchNewExercises.
     */
    private String LAST_NEW_EXERCISE_FETCH_DATE = "lastNewExerciseDate";
    private String LAST_EXERCISE_ID_KEY = "lastExerciseIdNumber";
    private Date lastAdditionDate = null;
    private int lastServerId = 0;
    /**
     * Built from the initial field values, so until the first successful
     * checkLatestExerciseAddition it holds (null, 0).
     */
    private Pair latestExerciseAddition = new Pair(lastAdditionDate, lastServerId);
    /**
     * Starts with no permits, so every acquireSemaphore call blocks until the matching callback
     * releases one. This is what makes the asynchronous calls inside fetchNewExercises run one
     * after another. Each callback path must release exactly once. A missing release blocks the
     * background thread for good, and an extra one lets a later acquire pass before its own
     * callback has run.
     */
    private Semaphore fetchNewExercisesSemaphore = new Semaphore(0);
    /**
     * Starts with one permit. Every jpeg fetch task ends by acquiring one, and each of its paths
     * releases one, either directly or through notifyJpegScenario when the download callback
     * arrives.
     */
    private Semaphore downloadImagesSemaphore = new Semaphore(1);
    /**
     * Runs the jpeg fetch tasks one after another, with an unbounded queue.
     */
    private final ExecutorService jpegFetchExecutor = Executors.newSingleThreadExecutor();

    /**
     * Shared completion for every jpeg download. It routes to notifyJpegScenario, which also
     * returns the download permit.
     */
    protected IFetchImageTPExerciseController onFetchJpegImage = new IFetchImageTPExerciseController() {
        @Override
        public void onComplete(TPEnums.TPExerciseControllerErrors errors, TPAbstractExercise abstractExercise) {
            notifyJpegScenario(errors, abstractExercise);
        }
    };

    /**
     * Constructor with default values.
     */
    protected TPExerciseController() {
        selectedExercise = null;
        // backupExercise and listOfCategories stay null until fetchExercises and setupController
        // run. findExerciseOnBackupList, the filter methods and cleanFetchedDates need
        // fetchExercises to have run first.
        cacheExercise = new ArrayList<>();

        cacheFavouriteExercises = new ArrayList<>();
        filteredCacheFavouriteExercises = new ArrayList<>();
        backupFavExercises = new ArrayList<>();
        searchFilters = new HashMap<>();
        favouriteFilters = new HashMap<>();
        requestWorkoutExercises = new ArrayList<>();
        favExerciseIdLists = new JSONArray();
        favouritesToSync = new ArrayList<>();
    }

    /**
     * Sets an selected exercise receiving the {@link TPExercise} as the parameter.
     *
     * @param exercise Exercise to be set as the selected exercise.
     */
    protected void setSelectedExercise(TPExercise exercise) {
        // A null exercise is logged and the previous selection is kept. The event is tracked
        // before the field changes.
        if (exercise != null) {
            TPUtility.mpTrack(TPFetchController.shared().getContext(), "Exercise Detail", exerciseDetailForMixPanel(exercise));
            selectedExercise = exercise;
        } else {
            TPUtility.logErrorInCrashlytics("TPExerciseController", "Tried to set selected exercise null.");
        }
    }

    /**
     * Sets an selected exercise map receiving the {@link TPExerciseMap} as the parameter.
     *
     * @param exerciseMap Exercise to be set as the selected exercise map.
     */
    protected void setSelectedExerciseMap(TPExerciseMap exerciseMap) {
        selectedTPExerciseMap = exerciseMap;
    }

    /**
     * Returns the selected exercise.
     *
     * @return Returns the selected exercise.
     */
    protected TPExercise getSelectedExercise() {
        return selectedExercise;
    }

    /**
     * Returns a formatted {@link JSONObject} to use in Mixpanel call.
     *
     * @param exercise Exercise retrieving data from.
     * @return JSONObject to be used in MixPanel call.
     */
    private JSONObject exerciseDetailForMixPanel(TPExercise exercise) {
        JSONObject params = new JSONObject();
        try {
            // The id is written as a string.
            params.put("Exercise ID", "" + exercise.getObjectId());
            params.put("Exercise Name", exercise.getName());
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return params;
    }

    /**
     * Returns a formatted {@link JSONObject} to use in Mixpanel call.
     *
     * @param filters filters to load data from.
     * @return JSONObject to be used in MixPanel call.
     */
    private JSONObject preparePropertiesForMixPanel(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filters) {
        JSONObject params = new JSONObject();
        int filterIndex = 1;
        for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : filters.entrySet()) {
            for (TPExerciseMap exerciseMap : entry.getValue()) {
                try {
                    // Each selected map gets its own numbered key, starting at "Filter1". With a
                    // HashMap, the order in which categories are iterated is not fixed.
                    params.put("Filter" + filterIndex++, exerciseMap.getMapId());
                } catch (Exception e) {
                    TPUtility.logErrorInCrashlytics(e);
                }
            }
        }
        return params;
    }

    /**
     * Post notification for a request workout list.
     *
     * @param successful indicates if we had a error.
     * @param message    contains a successful message.
     * @param error      contains the error message.
     */
    private void postUserRequestWorkoutDetailsAlert(boolean successful, String message, String error) {
        // Exactly one of "msg" or "errorMsg" is set, depending on the outcome.
        Intent intent = new Intent("userRequestWorkoutResponse");
        if (successful) {
            intent.putExtra("msg", message);
        } else {
            intent.putExtra("errorMsg", error);
        }
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Setup the TPExerciseController and its default values.
     * Important to be called after the TPFetchController setup is done.
     */
    protected void setupController() {
        // Setup Exercise Controller
        listOfCategories = createListOfCategories();
        /*************************** Exercise ***********************************/
        searchFilters.put(TPEnums.FilterOptions.focus, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.force, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.muscle, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.equipment, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.environment, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.coreMovement, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.fms, new ArrayList<TPExerciseMap>());
        searchFilters.put(TPEnums.FilterOptions.miscellaneous, new ArrayList<TPExerciseMap>());
        // The eight keys above are the ones getFilteredlist switches on, so a new category needs a
        // case there too. Favourite filters get the same keys, but only where missing. Calling
        // this again therefore empties the search filters, because put replaces each list, while
        // selected favourite filters survive.
        for (Iterator<Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>>> it = searchFilters.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry = it.next();
            if (!favouriteFilters.containsKey(entry.getKey())) {
                favouriteFilters.put(entry.getKey(), new ArrayList<TPExerciseMap>());
            }
        }
    }

    /**
     * Start a timer to send a network call and sync the favourites with
     * online database.
     */
    protected void countDownFavTimer() {
        // Cancelling the pending timer before starting a new one means several favourite additions
        // within 10 s end in a single postFavourite call.
        if (favoriteExerciseTimer != null)
            favoriteExerciseTimer.cancel();

        // Online the wait is 10 s. Offline it is the next backoff step, for example 15000 ms /
        // 1000 = 15 s on the first attempt.
        long time = TPConstants.FAVORITE_TIMER;
        // getAttemptDelay returns milliseconds, the timer below expects seconds
        if (!TrainerPlus.shared().hasInternetConnection())
            time = getAttemptDelay() / 1000;
        try {
            // CountDownTimer works in milliseconds, hence time * 1000. onTick does nothing, so the
            // 1000 ms interval has no effect. Creating the timer on a thread without a Looper
            // throws, and the catch below absorbs it.
            favoriteExerciseTimer = new CountDownTimer(time * 1000, TPConstants.FAVORITE_TIMER_INTERVAL * 1000) {
                public void onTick(long millisUntilFinished) {

                }

                public void onFinish() {
                    // The connection is checked again when the timer fires. If it is still
                    // offline, the method re-arms itself and uses up the next, longer backoff
                    // step.
                    if (TrainerPlus.shared().hasInternetConnection())
                        TPFetchController.shared().postFavourite(favouritesToSync, new ITPFetchController() {
                            @Override
                            public void onComplete(Object obj, TPEnums.TPErrors error) {

                            }
                        });
                    else
                        countDownFavTimer();
                }
            }.start();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
    }

    /**
     * Fetch the details necessary to the exercise that uses the exerciseId.
     *
     * @param exerciseId             The id of the exercise to find.
     * @param fetchDetailController  A task to be done after the detail was found.
     */
    protected void fetchExerciseDetail(final int exerciseId, final IFetchExerciseDetailTPExerciseController fetchDetailController){
        TPFetchController.shared().fetchExerciseDetail(exerciseId, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                // The caller only ever gets onSuccess. On an error or a null result the failure is
                // only logged and the caller is not called back.
                if (error == null) {
                    TPExercise exercise = (TPExercise) object;
                    if(exercise != null)
                        fetchDetailController.onSuccess(exercise);
                    else
                        TPUtility.logErrorInCrashlytics("Bad app", "Fetch exercise detail returned null object. ExerciseId: " + exerciseId);
                } else
                    TPUtility.logErrorInCrashlytics("Bad app", error.toString());
            }
        });
    }

    /**
     * Returns the TPExercise using an exercise ID, look on TPFetchController for it.
     *
     * @param exerciseId ID of the exercise.
     * @return TPExercise associated with the exercise ID.
     */
    protected TPExercise getExercise(int exerciseId) {
        // Standard exercises are searched first, then custom ones. Null comes back when neither
        // has the id.
        TPExercise exercise = TPFetchController.shared().getExercise(exerciseId);
        if (exercise != null) {
            return exercise;
        } else {
            return TPFetchController.shared().getCustomExercise(exerciseId);
        }
    }

    /**
     * Add the exercise to favourite list.
     *
     * @param exercise Exercise to add on favourite list.
     */
    protected void addToFavoriteList(TPExercise exercise) {
        // contains relies on TPExercise.equals. A repeated add is only logged.
        if (!cacheFavouriteExercises.contains(exercise)) {
            cacheFavouriteExercises.add(exercise);
            // areAllFilterListsEmpty is true when no favourite filter is selected, so this branch
            // rebuilds the filtered view only while at least one filter is selected. With none
            // selected, the filtered view is reset to an empty list.
            if (!areAllFilterListsEmpty(favouriteFilters)) {
                filteredCacheFavouriteExercises = getFilteredlist(cacheFavouriteExercises, favouriteFilters);
            } else {
                filteredCacheFavouriteExercises = new ArrayList<>();
            }
            // The backup is rebuilt after the add, so clearing the favourite filters later
            // restores the new exercise too.
            backupFavExercises = (ArrayList<TPExercise>) cacheFavouriteExercises.clone();
            TPFetchController.shared().saveFavouriteExercise(exercise.getObjectId());
            // Queued for the next postFavourite call. countDownFavTimer below starts the 10 s wait
            // again.
            favouritesToSync.add(exercise.getObjectId());
            ExerGuideLists.favoriteExerciseList.alert(TPFetchController.shared().getContext());
            // The gif is prefetched only when online here, and failures are only logged.
            if (TPFetchController.shared().hasInternetConnection()) {
                fetchGifImageFor(exercise, new IFetchGifTPExerciseController() {
                    @Override
                    public void onFail(TPEnums.TPExerciseControllerErrors error) {
                        TPUtility.logErrorInCrashlytics(ERROR_TAG, error.toString());
                    }

                    @Override
                    public void onSuccess(File fileGifForExercise) {

                    }
                });
            }
            countDownFavTimer();
            //MixPanel track
            TPUtility.mpTrack(TPFetchController.shared().getContext(), "Add Favourite", exerciseDetailForMixPanel(exercise));
        } else {
            HashMap<TPCrashlytics.CrashLyticsParameters, Object> params = new HashMap<>();
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseId, exercise.getObjectId());
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseName, exercise.getName());
            TPUtility.logErrorInCrashlytics(ERROR_TAG, "Error: Trying to add already favourite exercise", params);
        }
    }

    /**
     * Remove exercise item from favourite list.
     *
     * @param exercise Exercise to remove from the favourite list.
     */
    protected void removeFromFavoriteList(TPExercise exercise) {
        // Removal drops the id from favouritesToSync but does not touch the sync timer. The stored
        // favourite is deleted through deleteFavouriteExercise below.
        if (cacheFavouriteExercises.contains(exercise)) {
            int index;
            cacheFavouriteExercises.remove(exercise);
            // With at least one favourite filter selected, the exercise is also dropped from the
            // backup by index. It must be present there, since remove(-1) throws.
            if (!areAllFilterListsEmpty(favouriteFilters)) {
                index = backupFavExercises.indexOf(exercise);
                backupFavExercises.remove(index);

                filteredCacheFavouriteExercises = getFilteredlist(cacheFavouriteExercises, favouriteFilters);
                // If the filters now match nothing, every favourite filter is cleared and the
                // filtered view falls back to the full favourite list.
                if (filteredCacheFavouriteExercises.size() == 0) {
                    for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : favouriteFilters.entrySet()) {
                        entry.getValue().clear();
                    }
                    filteredCacheFavouriteExercises = new ArrayList<>(cacheFavouriteExercises);
                }
            } else {
                // With no filter selected, the backup simply mirrors the updated favourite list.
                backupFavExercises = (ArrayList<TPExercise>) cacheFavouriteExercises.clone();
            }
            TPFetchController.shared().deleteFavouriteExercise(exercise.getObjectId());
            favouritesToSync.removeAll(Collections.singletonList(exercise.getObjectId()));
            ExerGuideLists.favoriteExerciseList.alert(TPFetchController.shared().getContext());

        } else {
            HashMap<TPCrashlytics.CrashLyticsParameters, Object> params = new HashMap<>();
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseId, exercise.getObjectId());
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseName, exercise.getName());
            TPUtility.logErrorInCrashlytics(ERROR_TAG, "Error: Trying to remove already removed favourite exercise", params);
        }
    }

    /**
     * Add the exercise to request list.
     *
     * @param exercise Exercise to add on request list.
     */
    protected void addToRequestWorkoutList(TPExercise exercise) {
        // Same duplicate rule as for favourites: contains uses equals, and a repeat is only
        // logged.
        if (!requestWorkoutExercises.contains(exercise)) {
            requestWorkoutExercises.add(exercise);
            TPFetchController.shared().saveRequestExercise(exercise.getObjectId());
            ExerGuideLists.requestExerciseList.alert(TPFetchController.shared().getContext());
            //MixPanel track
            TPUtility.mpTrack(TPFetchController.shared().getContext(), "Add Request", exerciseDetailForMixPanel(exercise));
        } else {
            HashMap<TPCrashlytics.CrashLyticsParameters, Object> params = new HashMap<>();
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseId, exercise.getObjectId());
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseName, exercise.getName());
            TPUtility.logErrorInCrashlytics(ERROR_TAG, "Error: Trying to add already requested exercise", params);
        }
    }

    /**
     * Remove exercise item from request list.
     *
     * @param exercise Exercise to remove from the request list.
     */
    protected void removeFromRequestWorkoutList(TPExercise exercise) {
        if (requestWorkoutExercises.contains(exercise)) {
            requestWorkoutExercises.remove(exercise);
            TPFetchController.shared().deleteRequestExercise(exercise.getObjectId());
            ExerGuideLists.requestExerciseList.alert(TPFetchController.shared().getContext());
            //MixPanel track
            TPUtility.mpTrack(TPFetchController.shared().getContext(), "Remove Request", exerciseDetailForMixPanel(exercise));
        } else {
            HashMap<TPCrashlytics.CrashLyticsParameters, Object> params = new HashMap<>();
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseId, exercise.getObjectId());
            params.put(TPCrashlytics.CrashLyticsParameters.exerciseName, exercise.getName());
            TPUtility.logErrorInCrashlytics(ERROR_TAG, "Error: Trying to remove already removed requested exercise", params);
        }
    }

    /**
     * Returns the filtered list of {@link TPExercise}.
     *
     * @return List of {@link TPExercise} filtered.
     */
    protected ArrayList<TPExercise> getExerciseList() {
        // Returns the live list, not a copy. A caller keeping this reference sees changes made by
        // clearFilters, which refills it in place, but not those made by addFilter, removeFilter,
        // cleanFetchedDates or fetchNewExercises, which assign a new list.
        return cacheExercise;

    }

    /**
     * Returns the favourites list of {@link TPExercise}.
     *
     * @return List of {@link TPExercise}.
     */
    protected ArrayList<TPExercise> getFavoriteExerciseList() {
        // Returns the live list, not a copy.
        return cacheFavouriteExercises;
    }

    /**
     * Returns the filtered favourites list of {@link TPExercise}.
     *
     * @return List of {@link TPExercise} filtered.
     */
    protected ArrayList<TPExercise> getFilteredCacheFavouriteExercises() {
        return filteredCacheFavouriteExercises;
    }

    /**
     * Returns the request Workout List of {@link TPExercise}.
     *
     * @return List of {@link TPExercise}.
     */
    protected ArrayList<TPExercise> getRequestWorkoutList() {
        return requestWorkoutExercises;
    }

    /**
     * Loads all the exercises and fills the favourites and request lists.
     * Optionally also fetches the exercises jpeg images.
     */
    protected void fetchExercises(Boolean fetchExercisesImages) {
        // backupExercise must be set before getFavourites and getRequestWorkouts, which look ids
        // up in it. backupFavExercises is cloned only after the favourites are loaded. A null
        // fetchExercisesImages throws on unboxing and lands in the catch, which also skips the
        // new-exercise check.
        try {
            // Get all the exercises
            cacheExercise = TPFetchController.shared().getExercises();
            //BackUp list
            backupExercise = new ArrayList(cacheExercise);

            //Load Favourite List
            // Get favourite exercise
            getFavourites();

            // Get request workout exercises
            getRequestWorkouts();

            // Save data for backup to use with filter option
            backupFavExercises = (ArrayList<TPExercise>) cacheFavouriteExercises.clone();
            if (fetchExercisesImages) {
                fetchExercisesJpegImages();
            }

            //Check for new exercises availability
            if (TrainerPlus.shared().company() != TPEnums.PartnerCompany.nationalHealthFitnessDay) {
                // The stored value is the time of the last completed check. A missing value
                // triggers a fetch right away; an unparsable one is logged
                // and no fetch happens.
                String dateFromUserDefaults = Prefs.getString(LAST_NEW_EXERCISE_FETCH_DATE, "");
                if (!dateFromUserDefaults.isEmpty()) {
                    Date date = TPUtility.readDate(dateFromUserDefaults);
                    if (date != null) {
                        Date now = new Date();
                        long diff = now.getTime() - date.getTime();
                        // Example: a date 25 hours old gives 90000 s, above the 86400 s limit, so
                        // new exercises are fetched. At 23 hours (82800 s) nothing happens.
                        if ((diff / 1000) > FETCH_NEW_EXERCISES_WAIT_TIME) {
                            fetchNewExercises();
                        }
                    } else
                        TPUtility.logErrorInCrashlytics(ERROR_TAG, "Not able to convert the user default last new exercise fetch date data.");
                } else
                    fetchNewExercises();
            }
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
    }

    /**
     * Load favourite list from the favourite ids kept by the {@link TPFetchController}.
     */
    private void getFavourites() {
        // The list is rebuilt from stored ids on every call. Unsynced ids are appended to
        // favouritesToSync without a duplicate check, so repeated calls queue the same id more
        // than once.
        cacheFavouriteExercises.clear();
        for (Pair favouriteId : TPFetchController.shared().getFavouriteIds()) {
            // Each pair holds the exercise id first and its synced flag second. The casts throw if
            // the stored types differ.
            int favourite = (Integer) favouriteId.first;
            Boolean synced = (Boolean) favouriteId.second;

            if (!synced)
                favouritesToSync.add(favourite);

            // An unsynced id is queued for sync even when its exercise is not in backupExercise.
            // Such a favourite is logged and left out of the list.
            TPExercise favExercise = findExerciseOnBackupList(favourite);
            // Verify if the exercise is downloaded, if so, add it to the favorite list
            if (favExercise != null) {
                cacheFavouriteExercises.add(favExercise);

                if (TPFetchController.shared().hasInternetConnection()) {
                    fetchGifImageFor(favExercise, new IFetchGifTPExerciseController() {
                        @Override
                        public void onFail(TPEnums.TPExerciseControllerErrors error) {
                            TPUtility.logErrorInCrashlytics(ERROR_TAG, error.toString());
                        }

                        @Override
                        public void onSuccess(File fileGifForExercise) {
                        }
                    });
                }
            } else {
                TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFound.toString(), favourite));
            }
        }
    }

    /**
     * Find the TPExercise using the request workout ID list kept by the {@link TPFetchController}.
     */
    private void getRequestWorkouts() {
        // A stored id that is not found is logged and skipped, and the ids after it are still
        // loaded.
        requestWorkoutExercises.clear();
        for (Integer exerciseIdFromRequestList : TPFetchController.shared().getRequestWorkoutIds()) {
            // Verify if the exercise is downloaded, if so, add it to the request list
            TPExercise exercise = findExerciseOnBackupList(exerciseIdFromRequestList);
            if (exercise != null) {
                requestWorkoutExercises.add(exercise);
            } else {
                TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFoundInExerciseList.toString(), exerciseIdFromRequestList));
                continue;
            }
        }
    }

    /**
     * Removes a filter from the search filter list.
     *
     * @param exerciseMap Exercise Map to be removed from list.
     * @param filter      Represent the filter category.
     */
    protected void removeFilter(final TPExerciseMap exerciseMap, final TPEnums.FilterOptions filter, TPEnums.FilterType filterType) {
        // filterType picks the backup list and filter map: NORMAL works on all exercises,
        // FAVOURITE on the favourites.
        ArrayList<TPExercise> filterArray = null;
        Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filterOptionsMap = null;

        switch (filterType) {
            case NORMAL:
                filterArray = backupExercise;
                filterOptionsMap = searchFilters;
                break;
            case FAVOURITE:
                filterArray = backupFavExercises;
                filterOptionsMap = favouriteFilters;
                break;
        }
        removeFilterFromExerciseList(filterOptionsMap, exerciseMap, filter);
        switch (filterType) {
            case NORMAL:
                // True means no search filter is left, so the full backup is restored instead of
                // filtering.
                if (areAllFilterListsEmpty(filterOptionsMap)) {
                    cacheExercise = new ArrayList<>(filterArray);
                } else {
                    cacheExercise = getFilteredlist(filterArray, filterOptionsMap);
                }
                TPUtility.mpTrack(TPFetchController.shared().getContext(), "Search", preparePropertiesForMixPanel(filterOptionsMap));
                break;
            case FAVOURITE:
                // With no favourite filter left, cacheFavouriteExercises itself is replaced by a
                // copy of the backup. Otherwise only filteredCacheFavouriteExercises is rebuilt.
                if (areAllFilterListsEmpty(filterOptionsMap))
                    cacheFavouriteExercises = new ArrayList<>(filterArray);
                else
                    filteredCacheFavouriteExercises = getFilteredlist(filterArray, filterOptionsMap);

                TPUtility.mpTrack(TPFetchController.shared().getContext(), "Search", preparePropertiesForMixPanel(filterOptionsMap));
                break;
        }
    }

    /**
     * Adds the filter received on the search filter.
     *
     * @param exerciseMap Exercise Map to be add to filter list.
     * @param filter      Represent the filter category.
     */
    protected void addFilter(final TPExerciseMap exerciseMap, final TPEnums.FilterOptions filter, TPEnums.FilterType filterType) {
        ArrayList<TPExercise> filterArray = null;
        Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filterOptionsMap = null;
        switch (filterType) {
            case NORMAL:
                filterArray = backupExercise;
                filterOptionsMap = searchFilters;
                break;
            case FAVOURITE:
                filterArray = backupFavExercises;
                filterOptionsMap = favouriteFilters;
                break;
        }
        // A map already present in that category is only logged, and the list is still rebuilt.
        addFilterToExerciseList(filterOptionsMap, exerciseMap, filter);
        switch (filterType) {
            case NORMAL:
                // Filtering always starts from the backup list, not from the current result, so
                // the order in which filters are added does not matter.
                cacheExercise = getFilteredlist(filterArray, filterOptionsMap);
                TPUtility.mpTrack(TPFetchController.shared().getContext(), "Search", preparePropertiesForMixPanel(filterOptionsMap));
                break;
            case FAVOURITE:
                filteredCacheFavouriteExercises = getFilteredlist(filterArray, filterOptionsMap);
                TPUtility.mpTrack(TPFetchController.shared().getContext(), "Favourite Filter", preparePropertiesForMixPanel(filterOptionsMap));
                break;
        }
    }

    /**
     * Return the total of filters applied.
     *
     * @return Total of filter applied.
     */
    protected int getTotalFiltersSelected() {
        return getTotalFilterSelectedForExerciseList(searchFilters);
    }

    /**
     * Return the total of filters applied.
     *
     * @return Total of filter applied.
     */
    protected int getTotalFavouriteFiltersSelected() {
        return getTotalFilterSelectedForExerciseList(favouriteFilters);
    }

    /**
     * Clean Fetched Image Dates on {@link TPExercise} objects.
     */
    protected void cleanFetchedDates() {
        // The same objects are also held in cacheExercise and the favourite lists, so clearing the
        // dates here affects all of them. The lists are then rebuilt so that a filtered view stays
        // filtered.
        for (TPExercise e : backupExercise) {
            e.setLastGifImageFetch(null);
            e.setLastImageFetch(null);
        }
        if (getTotalFiltersSelected() > 0)
            cacheExercise = getFilteredlist(backupExercise, searchFilters);
        else
            cacheExercise = new ArrayList<>(backupExercise);

        if (getTotalFavouriteFiltersSelected() > 0)
            filteredCacheFavouriteExercises = getFilteredlist(backupFavExercises, favouriteFilters);
        else
            cacheFavouriteExercises = new ArrayList<>(backupFavExercises);
    }

    /**
     * Check if the filter is being used, on the exercise list filters.
     *
     * @param exerciseMap      Exercise Map to verify if it is contained on filters tags list.
     * @param exerciseListType Represents the exercise list to verify.
     * @return Returns true if the exerciseMap is contained on filters tag list, and false if not.
     */
    protected boolean isFilterBeingUsed(TPExerciseMap exerciseMap, TPEnums.FilterType exerciseListType) {
        boolean used = false;
        switch (exerciseListType) {
            case NORMAL:
                used = isFilterBeingUsedForExerciseList(searchFilters, exerciseMap);
                break;
            case FAVOURITE:
                used = isFilterBeingUsedForExerciseList(favouriteFilters, exerciseMap);
                break;
        }
        return used;
    }

    /**
     * Cleans all the Exercise Maps applied to the Exercise List Filters.
     */
    protected void clearFilters() {
        // Cleared and refilled in place, so references obtained earlier from getExerciseList stay
        // current.
        cacheExercise.clear();
        clearExerciseListFilters(searchFilters, "Clean Filters");
        cacheExercise.addAll(backupExercise);
    }

    /**
     * Cleans all the Exercise Maps applied to the Favourite List Filters.
     */
    protected void clearFavouriteFilters() {
        cacheFavouriteExercises.clear();
        clearExerciseListFilters(favouriteFilters, "Clean Favourite Filter");
        cacheFavouriteExercises.addAll(backupFavExercises);
    }

    /**
     * Sends the workout request of the exercises on the request list.
     *
     * @param name         User name received from the user for the request. It must not be empty.
     * @param email        User email received from the user for the request. It must be a valid email.
     * @param trainerEmail Second email. It can be empty, but if it is not empty, it must be a valid email.
     * @param callback     Callback to send the success or the failure for the request workout sending.
     */
    protected void sendWorkoutRequest(String name, String email, String trainerEmail, final IDefaultTPExerciseController callback) {
        // A null name, email or trainerEmail throws on trim. The name is split at the first run of
        // whitespace: "a b c" gives first name "a" and last name "b c". A one-word name gets an
        // empty last name.
        name = TPUtility.capitalizeName(name.trim());
        String[] nameArray = name.split("\\s+", 2);
        final String firstName = nameArray[0];
        final String lastName = nameArray.length > 1 ? nameArray[1] : "";
        email = email.trim();
        trainerEmail = trainerEmail.trim();
        // The confirmation email is checked first, so an invalid one is reported even when the
        // name or email is empty.
        if (!trainerEmail.isEmpty() && !TPUtility.isValidEmail(trainerEmail)) {
            callback.onFail(TPEnums.TPErrors.emailNotValid.toString());
        } else if (name.isEmpty() || email.isEmpty()) {
            callback.onFail(TPEnums.TPErrors.nullData.toString());
        } else if (!TPUtility.isValidEmail(email)) {
            callback.onFail(TPEnums.TPErrors.emailNotValid.toString());
        } else {
            if (!TrainerPlus.shared().hasInternetConnection()) {
                callback.onFail("No Internet Connection");
            } else {
                final ArrayList<Integer> requestWorkoutExercisesId = new ArrayList<Integer>();
                for (TPExercise exercise : requestWorkoutExercises) {
                    // Each exercise's image name must parse as an integer, because that number is
                    // what gets sent. A non-numeric name throws NumberFormatException here.
                    requestWorkoutExercisesId.add(Integer.parseInt(exercise.getImageName()));
                }
                TPUserInfo userInfo = new TPUserInfo(firstName, lastName, email, trainerEmail);
                TPFetchController.shared().postRequestWorkout(userInfo, requestWorkoutExercisesId, new ITPFetchController() {
                    @Override
                    public void onComplete(Object obj, TPEnums.TPErrors error) {
                        if (error == null) {
                            // On success only the in-memory request list is cleared. The broadcast
                            // carries the first name as "msg".
                            requestWorkoutExercises.clear();
                            postUserRequestWorkoutDetailsAlert(true, firstName, "");
                            callback.onSuccess();
                        } else {
                            postUserRequestWorkoutDetailsAlert(false, "", error.toString());
                            callback.onFail(error.toString());
                        }
                    }
                });
            }
        }
    }

    /**
     * Checks if there is new tags or exercises to be SYNC'ed.
     */
    protected void fetchNewExercises() {
        // Runs on the AsyncTask background executor, so the blocking acquireSemaphore calls below
        // never hold up the calling thread.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Without a token the DUMMY_LOGIN account is used. The thread waits for the login
                // to finish whether it succeeds or fails.
                if (TPFetchController.shared().isTokenEmpty()) {
                    TrainerPlus.shared().login(DUMMY_LOGIN, DUMMY_PASSWORD, new ITPLogin() {
                        @Override
                        public void onSuccess(TPLoginInfo loginInfo) {
                            TrainerPlus.shared().set(loginInfo.getToken());
                            fetchNewExercisesSemaphore.release();
                        }

                        @Override
                        public void onFail(TPEnums.TPErrors error) {
                            TPEnums.TPErrors errorToTrack = TPEnums.TPErrors.genericError;
                            errorToTrack.setGenericErrorMessage("UserName:" + DUMMY_LOGIN);
                            TPUtility.logErrorInCrashlytics("Bad app", errorToTrack.toString());
                            fetchNewExercisesSemaphore.release();
                        }
                    });
                    acquireSemaphore();
                }
                // Checked again because a failed login leaves the token empty, and in that case
                // nothing at all is synced.
                if (!TPFetchController.shared().isTokenEmpty()) {
                    /***************** Sync Keywords Series ********************/
                    ArrayList<TPExerciseMap> keywords = TPFetchController.shared().getKeywords();
                    // The keyword list must not be empty, because get(size - 1) throws on an empty
                    // list; the null check only covers a null last element. The last element's map
                    // id is sent as the point from which new tags are requested.
                    TPExerciseMap latestKeyword = keywords.get(keywords.size() - 1);
                    if (latestKeyword != null) {
                        TPFetchController.shared().fetchNewTags(TPExerciseMap.MapType.keywords, latestKeyword.getMapId(), new ITPFetchController() {
                            @Override
                            public void onComplete(Object result, TPEnums.TPErrors error) {
                                if (error == null) {
                                    ArrayList<TPExerciseMap> mapData = (ArrayList<TPExerciseMap>) result;
                                    if (mapData != null) {
                                        TPFetchController.shared().saveLocalNewMaps(mapData);
                                        // Clean cached filter options
                                        TPFetchController.shared().clearKeywordsFilterOptions();
                                        TPFetchController.shared().clearFocusFilterOptions();
                                        TPFetchController.shared().clearRootNameFilterOptions();
                                        notifyNewTagFetched(TPExerciseMap.MapType.keywords);
                                        // Released only after saving, clearing the cached options
                                        // and broadcasting, so the next step starts from the
                                        // updated maps.
                                        fetchNewExercisesSemaphore.release();
                                    } else {
                                        TPUtility.logErrorInCrashlytics(ERROR_TAG, "Fetch new keywords tags returned invalid object.");
                                        fetchNewExercisesSemaphore.release();
                                    }
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app", error.toString());
                                    fetchNewExercisesSemaphore.release();
                                }
                            }
                        });
                        acquireSemaphore();
                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", "Not able to fetch the latest keyword map from local database");
                    }

                    /******************* Environment Map ***************************/
                    ArrayList<TPExerciseMap> environments = TPFetchController.shared().getEnvironmentFilterOptions();
                    // Same pattern as the keywords: the environment list must not be empty, and
                    // its last map id marks where new tags start.
                    TPExerciseMap latestEnvironment = environments.get(environments.size() - 1);
                    if (latestEnvironment != null) {
                        TPFetchController.shared().fetchNewTags(TPExerciseMap.MapType.environment, latestEnvironment.getMapId(), new ITPFetchController() {
                            @Override
                            public void onComplete(Object result, TPEnums.TPErrors error) {
                                if (error == null) {
                                    ArrayList<TPExerciseMap> mapData = (ArrayList<TPExerciseMap>) result;
                                    if (mapData != null) {
                                        TPFetchController.shared().saveLocalNewMaps(mapData);
                                        TPFetchController.shared().clearEnvironmentFilterOptions();
                                        notifyNewTagFetched(TPExerciseMap.MapType.environment);
                                        fetchNewExercisesSemaphore.release();
                                    } else {
                                        TPUtility.logErrorInCrashlytics(ERROR_TAG, "Fetch new environment tags returned invalid object.");
                                        fetchNewExercisesSemaphore.release();
                                    }
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app", error.toString());
                                    fetchNewExercisesSemaphore.release();
                                }
                            }
                        });
                        acquireSemaphore();
                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", "Not able to fetch the latest environment map from local database");
                    }

                    /**************** Equipment Map **********************************/
                    ArrayList<TPExerciseMap> equipment = TPFetchController.shared().getEquipmentFilterOptions();
                    // Equipment tags go through MapType.medium. The same non-empty precondition
                    // applies.
                    TPExerciseMap latestEquipment = equipment.get(equipment.size() - 1);
                    if (latestEquipment != null) {
                        TPFetchController.shared().fetchNewTags(TPExerciseMap.MapType.medium, latestEquipment.getMapId(), new ITPFetchController() {
                            @Override
                            public void onComplete(Object result, TPEnums.TPErrors error) {
                                if (error == null) {
                                    ArrayList<TPExerciseMap> mapData = (ArrayList<TPExerciseMap>) result;
                                    if (mapData != null) {
                                        TPFetchController.shared().saveLocalNewMaps(mapData);
                                        TPFetchController.shared().clearEquipmentFilterOptions();
                                        notifyNewTagFetched(TPExerciseMap.MapType.medium);
                                        fetchNewExercisesSemaphore.release();
                                    } else {
                                        TPUtility.logErrorInCrashlytics(ERROR_TAG, "Fetch new equipment tags returned invalid object.");
                                        fetchNewExercisesSemaphore.release();
                                    }
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app", error.toString());
                                    fetchNewExercisesSemaphore.release();
                                }
                            }
                        });
                        acquireSemaphore();
                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", "Not able to fetch the latest equipment map from local database");
                    }

                    /**************** Muscle Map **********************************/
                    ArrayList<TPExerciseMap> muscles = TPFetchController.shared().getMusclesFilterOptions();
                    // Muscle tags go through MapType.primaryMuscle. The same non-empty
                    // precondition applies.
                    TPExerciseMap latestMuscle = muscles.get(muscles.size() - 1);
                    if (latestMuscle != null) {
                        TPFetchController.shared().fetchNewTags(TPExerciseMap.MapType.primaryMuscle, latestMuscle.getMapId(), new ITPFetchController() {
                            @Override
                            public void onComplete(Object result, TPEnums.TPErrors error) {
                                if (error == null) {
                                    ArrayList<TPExerciseMap> mapData = (ArrayList<TPExerciseMap>) result;
                                    if (mapData != null) {
                                        TPFetchController.shared().saveLocalNewMaps(mapData);
                                        TPFetchController.shared().clearMusclesFilterOptions();
                                        notifyNewTagFetched(TPExerciseMap.MapType.primaryMuscle);
                                        fetchNewExercisesSemaphore.release();
                                    } else {
                                        TPUtility.logErrorInCrashlytics(ERROR_TAG, "Fetch new Muscle tags returned invalid object.");
                                        fetchNewExercisesSemaphore.release();
                                    }
                                } else {
                                    TPUtility.logErrorInCrashlytics("Bad app", error.toString());
                                    fetchNewExercisesSemaphore.release();
                                }
                            }
                        });
                        acquireSemaphore();
                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", "Not able to fetch the latest Muscle map from local database");
                    }
                /************* Check Latest New Exercise Id and its Addition Date **********************/
                    TPFetchController.shared().checkLatestExerciseAddition(new ITPFetchController() {
                        @Override
                        public void onComplete(Object obj, TPEnums.TPErrors error) {
                            if (error == null) {
                                // On an error, lastServerId and lastAdditionDate keep their
                                // earlier values. On the first run these are 0 and null, which
                                // skips the exercise sync below.
                                latestExerciseAddition = (Pair<Date, Integer>) obj;
                                lastAdditionDate = (Date) latestExerciseAddition.first;
                                lastServerId = (Integer) latestExerciseAddition.second;
                                fetchNewExercisesSemaphore.release();
                            } else {
                                fetchNewExercisesSemaphore.release();
                                TPUtility.logErrorInCrashlytics("Bad app", "last Addition date or last exercise id is /are null or with incorrect type.\n" + error.toString());
                            }
                        }
                    });
                    acquireSemaphore();
                    /*************** Exercise ***********************************/
                    int max = TPFetchController.shared().getLatestExerciseServerId();
                    if (lastServerId > 0 && lastAdditionDate != null) {
                        if (max > -1) {
                            // New exercises are requested only when the server's latest id is
                            // above the local one, for example 125 against 120. The local maximum
                            // is passed as the starting point.
                            if (lastServerId > max) {
                                TPFetchController.shared().fetchNewExercises(max, new ITPFetchController() {
                                    @Override
                                    public void onComplete(Object result, TPEnums.TPErrors error) {
                                        if (error == null) {
                                            ArrayList<TPExercise> mapData = (ArrayList<TPExercise>) result;
                                            if (mapData != null) {
                                                fetchNewExerciseObj = mapData;
                                                fetchNewExercisesSemaphore.release();
                                            } else {
                                                TPUtility.logErrorInCrashlytics(ERROR_TAG, "Fetch new exercises returned invalid object.");
                                                fetchNewExercisesSemaphore.release();
                                            }
                                        } else {
                                            TPUtility.logErrorInCrashlytics("Bad app", error.toString());
                                            fetchNewExercisesSemaphore.release();
                                        }

                                    }
                                });
                                acquireSemaphore();
                                // A null or empty result saves nothing and sends no start or end
                                // broadcast.
                                if (fetchNewExerciseObj != null && fetchNewExerciseObj.size() > 0) {
                                    notifyStartFetchingNewExercises();
                                    for (int i = 0; i < fetchNewExerciseObj.size(); i++) {
                                        TPExercise newExercise = fetchNewExerciseObj.get(i);
                                        TPFetchController.shared().saveExercise(newExercise);
                                        // Progress runs from 0 to size - 1, with size as the
                                        // maximum: for three exercises it goes 0/3, 1/3, 2/3. The
                                        // end broadcast marks completion.
                                        notifyUpdateFetchingNewExercises(i, fetchNewExerciseObj.size());
                                    }
                                    try {
                                        // Reloaded from storage after saving, so the backup holds
                                        // the new exercises, and the current search filters are
                                        // applied again on the main thread, where filters change.
                                        final ArrayList<TPExercise> reloadedExercises = TPFetchController.shared().getExercises();
                                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                                            @Override
                                            public void run() {
                                                backupExercise = reloadedExercises;
                                                if (getTotalFiltersSelected() > 0)
                                                    cacheExercise = getFilteredlist(backupExercise, searchFilters);
                                                else
                                                    cacheExercise = new ArrayList<>(backupExercise);
                                                notifyEndFetchingNewExercises();
                                            }
                                        });
                                        // The value is the time of this check, and it drives the
                                        // 24 hour check in fetchExercises.
                                        Prefs.putString(LAST_NEW_EXERCISE_FETCH_DATE, TPUtility.convertDateToString(new Date()));
                                    } catch (Exception e) {
                                        TPUtility.logErrorInCrashlytics(e);
                                        notifyEndFetchingNewExercises();
                                    }
                                }
                            } else {
                                Prefs.putString(LAST_NEW_EXERCISE_FETCH_DATE, TPUtility.convertDateToString(new Date()));
                            }
                        } else {
                            TPUtility.logErrorInCrashlytics("Bad app", "Not able to fetch the max exercise id on backup exercise list.");
                        }
                    }
                }
            }
        });
    }

    /**
     * Finds a certain exercise on the backup list using the informed exercise Id.
     *
     * @param exerciseId Exercise Id of the exercise to find.
     * @return The Exercise found on the backup list.
     */
    private TPExercise findExerciseOnBackupList(Integer exerciseId) {
        // A linear scan that returns the first exercise whose object id equals exerciseId, or null
        // when none does. backupExercise must already have been set by fetchExercises.
        TPExercise exercise = null;
        int i;
        for (i = 0; i < backupExercise.size(); i++) {
            exercise = backupExercise.get(i);
            if (exercise.getObjectId() == exerciseId) {
                break;
            }
            exercise = null;
        }
        return exercise;
    }

    /**
     * Filters the exercises array list with the Exercise map and taking in account the filter options.
     *
     * @param itemList      Exercise array list to be filtered.
     * @param filterOptions Filter options to be used on the filter.
     * @return The Exercise array filtered.
     */
    private ArrayList<TPExercise> filter(ArrayList<TPExercise> itemList, ArrayList<TPExerciseMap> filterOptions) {
        // An exercise is added once for every selected map it carries, so it can appear more than
        // once here. getFilteredlist only tests membership in this result.
        ArrayList<TPExercise> filteredExercise = new ArrayList<>();
        TPExercise p;
        for (TPExerciseMap focus : filterOptions) {
            for (int j = 0; j < itemList.size(); j++) {
                p = itemList.get(j);
                if (p.getExerciseMaps().contains(focus)) {
                    filteredExercise.add(p);
                }
            }
        }
        return filteredExercise;
    }

    /**
     * Creates an ArrayList that has exercise maps categories.
     * If it is able to fill it, otherwise returns empty.
     *
     * @return ArrayList of ArrayList of ExerciseMap.
     */
    private ArrayList<ArrayList<TPExerciseMap>> createListOfCategories() {
        // The categories go in this order: force, focus, equipment, environment, muscles, root
        // name. When the force options are null, the list stays empty.
        ArrayList<ArrayList<TPExerciseMap>> categoryList = new ArrayList<>();
        ArrayList<TPExerciseMap> filter = TPFetchController.shared().getForceFilterOptions();
        if (filter != null) {
            categoryList.add(filter);
            categoryList.add(TPFetchController.shared().getFocusFilterOptions());
            categoryList.add(TPFetchController.shared().getEquipmentFilterOptions());
            categoryList.add(TPFetchController.shared().getEnvironmentFilterOptions());
            categoryList.add(TPFetchController.shared().getMusclesFilterOptions());
            categoryList.add(TPFetchController.shared().getRootNameFilterOptions());
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Unable to fill listOfCategories, due to Force Filter Options missing");
        }
        return categoryList;
    }

    /**
     * Calculates the delay that should be used.
     *
     * @return The next wait time in milliseconds until to do something.
     */
    private synchronized int getAttemptDelay() {
        // Example: the first call returns 15 * 1000 = 15000 ms and the second 30000 ms. From the
        // sixth call on it always returns 600000 ms.
        int delay = retryAttempts[retryAttemptsPosition];
        //Update retry Attempts
        if (retryAttemptsPosition < 5)
            retryAttemptsPosition = retryAttemptsPosition + 1;

        return delay * 1000;
    }

    /**
     * Removes the filter from the filter list.
     *
     * @param filtersOption Filter list where the exercise map to be remove.
     * @param exerciseMap   Exercise Map to be removed from filter.
     * @param filter        Category of the filter to be removed.
     */
    private void removeFilterFromExerciseList(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filtersOption, TPExerciseMap exerciseMap, TPEnums.FilterOptions filter) {
        HashMap<TPCrashlytics.CrashLyticsParameters, Object> params = new HashMap<>();
        params.put(TPCrashlytics.CrashLyticsParameters.exerciseMapId, exerciseMap.getMapId());
        params.put(TPCrashlytics.CrashLyticsParameters.exerciseName, exerciseMap.getName());
        // The category key must exist in the map, and setupController creates all eight. For a
        // missing key, get returns null and contains throws.
        if (filtersOption.get(filter).contains(exerciseMap)) {
            int indexOf = filtersOption.get(filter).indexOf(exerciseMap);
            filtersOption.get(filter).remove(indexOf);
        } else {
            TPUtility.logErrorInCrashlytics(ERROR_TAG, "Error: Trying to remove filter not contained in the filter list.\n" + filter.getName(), params);
        }
    }

    /**
     * Adds the filter received to the filter list.
     *
     * @param filtersOption Filter list to add the exercise map.
     * @param exerciseMap   Exercise Map to be add to filter.
     * @param filter        Category of the filter to added.
     */
    private void addFilterToExerciseList(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filtersOption, TPExerciseMap exerciseMap, TPEnums.FilterOptions filter) {
        HashMap<TPCrashlytics.CrashLyticsParameters, Object> params = new HashMap<>();
        params.put(TPCrashlytics.CrashLyticsParameters.exerciseId, exerciseMap.getMapId());
        params.put(TPCrashlytics.CrashLyticsParameters.exerciseName, exerciseMap.getName());
        // Same precondition as for removal: the category key must already exist in the map.
        if (!filtersOption.get(filter).contains(exerciseMap)) {
            filtersOption.get(filter).add(exerciseMap);
        } else {
            TPUtility.logErrorInCrashlytics(ERROR_TAG, "Filter list already contain the exercise map.", params);
        }
    }

    /**
     * Return the total of filters applied to the filter list of the exercise List received.
     *
     * @param filtersOption Filter list used to calculate the total of filters applied.
     * @return Total of filter applied.
     */
    private int getTotalFilterSelectedForExerciseList(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filtersOption) {
        int total = 0;
        for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : filtersOption.entrySet()) {
            total += entry.getValue().size();
        }
        return total;
    }

    /**
     * Verifies which filters are being used by the filter list, and clean then.
     *
     * @param filtersOption     Filter List, encapsulating the tags.
     * @param mixPanelEventName MixPanel event tracking name.
     */
    private void clearExerciseListFilters(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filtersOption, String mixPanelEventName) {
        for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : filtersOption.entrySet()) {
            entry.getValue().clear();
        }
        TPUtility.mpTrack(TPFetchController.shared().getContext(), mixPanelEventName);
    }

    /**
     * Return a list filter using the filter option received.
     *
     * @param itemList      Exercise List to be filtered.
     * @param filterOptions Filter List, encapsulating the tags.
     * @return Filtered Exercise Array List according to the filters applied.
     */
    private ArrayList<TPExercise> getFilteredlist(ArrayList<TPExercise> itemList, Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> filterOptions) {
        // Selected maps combine with OR inside one category and with AND across categories.
        // Example: focus {A, B} and equipment {C} keep an exercise tagged A and C, but drop one
        // tagged only B or only C.
        ArrayList<TPExercise> filterResult = new ArrayList<>();
        /**************************** Exercises matching each filter category **************************/
        ArrayList<TPExercise> focusArray = new ArrayList<>();
        ArrayList<TPExercise> forceArray = new ArrayList<>();
        ArrayList<TPExercise> musclesArray = new ArrayList<>();
        ArrayList<TPExercise> equipmentArray = new ArrayList<>();
        ArrayList<TPExercise> environmentArray = new ArrayList<>();
        ArrayList<TPExercise> coreMovementArray = new ArrayList<>();
        ArrayList<TPExercise> fmsArray = new ArrayList<>();
        ArrayList<TPExercise> miscellaneousArray = new ArrayList<>();

        boolean hasFocusFilters = false;
        boolean hasForceFilters = false;
        boolean hasMuscleFilters = false;
        boolean hasEquipmentFilters = false;
        boolean hasEnvironmentFilters = false;
        boolean hasCoreMovementFilters = false;
        boolean hasFMSFilters = false;
        boolean hasMiscellaneousFilters = false;
        boolean emptyFocus = true;
        boolean emptyForce = true;
        boolean emptyMuscle = true;
        boolean emptyEquipment = true;
        boolean emptyEnvironment = true;
        boolean emptyCoreMovement = true;
        boolean emptyFMS = true;
        boolean emptyMiscellaneous = true;

        // A category missing from the map, or with nothing selected, leaves its has flag false and
        // is ignored in the check below.
        for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : filterOptions.entrySet()) {
            switch (entry.getKey()) {
                case focus:
                    hasFocusFilters = entry.getValue().size() > 0;
                    focusArray = filter(itemList, entry.getValue());
                    break;
                case force:
                    hasForceFilters = entry.getValue().size() > 0;
                    forceArray = filter(itemList, entry.getValue());
                    break;
                case muscle:
                    hasMuscleFilters = entry.getValue().size() > 0;
                    musclesArray = filter(itemList, entry.getValue());
                    break;
                case equipment:
                    hasEquipmentFilters = entry.getValue().size() > 0;
                    equipmentArray = filter(itemList, entry.getValue());
                    break;
                case environment:
                    hasEnvironmentFilters = entry.getValue().size() > 0;
                    environmentArray = filter(itemList, entry.getValue());
                    break;
                case coreMovement:
                    hasCoreMovementFilters = entry.getValue().size() > 0;
                    coreMovementArray = filter(itemList, entry.getValue());
                    break;
                case fms:
                    hasFMSFilters = entry.getValue().size() > 0;
                    fmsArray = filter(itemList, entry.getValue());
                    break;
                case miscellaneous:
                    hasMiscellaneousFilters = entry.getValue().size() > 0;
                    miscellaneousArray = filter(itemList, entry.getValue());
                    break;
            }
        }

        // A category that has selections but matched no exercise gets an empty flag, and that
        // makes every exercise fail the check below.
        if (focusArray.size() != 0)
            emptyFocus = false;
        if (forceArray.size() != 0)
            emptyForce = false;
        if (musclesArray.size() != 0)
            emptyMuscle = false;
        if (equipmentArray.size() != 0)
            emptyEquipment = false;
        if (environmentArray.size() != 0)
            emptyEnvironment = false;
        if (coreMovementArray.size() != 0)
            emptyCoreMovement = false;
        if (fmsArray.size() != 0)
            emptyFMS = false;
        if (miscellaneousArray.size() != 0)
            emptyMiscellaneous = false;

        ArrayList<Boolean> conditionArray = new ArrayList<>();
        // Iterating itemList keeps its order and adds each exercise at most once, even when the
        // per-category arrays hold duplicates.
        for (int i = 0; i < itemList.size(); i++) {
            TPExercise exercise = itemList.get(i);
            conditionArray.clear();

            fillAndConditionArrayBasedOn(hasFocusFilters, emptyFocus, conditionArray, focusArray, exercise);

            fillAndConditionArrayBasedOn(hasForceFilters, emptyForce, conditionArray, forceArray, exercise);

            fillAndConditionArrayBasedOn(hasMuscleFilters, emptyMuscle, conditionArray, musclesArray, exercise);

            fillAndConditionArrayBasedOn(hasEquipmentFilters, emptyEquipment, conditionArray, equipmentArray, exercise);

            fillAndConditionArrayBasedOn(hasEnvironmentFilters, emptyEnvironment, conditionArray, environmentArray, exercise);

            fillAndConditionArrayBasedOn(hasCoreMovementFilters, emptyCoreMovement, conditionArray, coreMovementArray, exercise);

            fillAndConditionArrayBasedOn(hasFMSFilters, emptyFMS, conditionArray, fmsArray, exercise);

            fillAndConditionArrayBasedOn(hasMiscellaneousFilters, emptyMiscellaneous, conditionArray, miscellaneousArray, exercise);

            // The exercise is kept only if every applied category matches it
            boolean conditionStatus = false;
            // With no filter selected at all, conditionArray stays empty and conditionStatus stays
            // false, so the result is empty. Callers restore the full list themselves in that
            // case.
            for (Boolean conditionResult : conditionArray) {
                if (conditionResult == true) {
                    conditionStatus = true;
                } else {
                    conditionStatus = false;
                    break;
                }
            }
            if (conditionStatus)
                filterResult.add(exercise);
        }
        return filterResult;
    }

    /**
     * Fills the ArrayList of boolean according to the filters applied to the exercise list.
     *
     * @param hasFilter      Boolean that says if the category has filter applied.
     * @param isEmpty        Boolean that says if no exercise matched the filters of the category.
     * @param conditionArray Boolean Array to filter the exercise list.
     * @param exerciseArray  Filtered array of exercise, considering one category of filter received.
     * @param exercise       Exercise to be attached to the conditionArray.
     */
    private void fillAndConditionArrayBasedOn(Boolean hasFilter, Boolean isEmpty, ArrayList<Boolean> conditionArray, ArrayList<TPExercise> exerciseArray, TPExercise exercise) {
        // A category without a selection adds no entry, so it never rejects an exercise.
        if (hasFilter) {
            if (!isEmpty) {
                conditionArray.add(exerciseArray.contains(exercise));
            } else {
                // This gives the same outcome as contains on an empty array; the flag only skips
                // the lookup.
                conditionArray.add(false);
            }
        }
    }

    /**
     * Using a map we loop a list of lists and return false if any of the sub lists
     * are NOT empty, if all of them are empty it returns true.
     *
     * @param map Contains the filter list.
     * @return Return false if any of the sub lists are NOT empty,
     * true if all of them are empty.
     */
    private Boolean areAllFilterListsEmpty(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> map) {
        // Also true for an empty map. Callers read true as "no filter selected".
        boolean allEmpty = true;

        for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : map.entrySet()) {
            if (!(entry.getValue().size() > 0)) {
                continue;
            }
            allEmpty = false;
            break;
        }
        return allEmpty;
    }

    /**
     * Check if the filter is being used, on the exercise list filters.
     *
     * @param map         Map encapsulating filters arrays to be verified.
     * @param exerciseMap Exercise Map to verify if it is contained on filters tags list.
     * @return Returns true if the exerciseMap is contained on filters tag list, and false if not.
     */
    private boolean isFilterBeingUsedForExerciseList(Map<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> map, TPExerciseMap exerciseMap) {
        boolean isBeingUsed = false;
        for (Map.Entry<TPEnums.FilterOptions, ArrayList<TPExerciseMap>> entry : map.entrySet()) {
            if (entry.getValue().contains(exerciseMap)) {
                isBeingUsed = true;
                break;
            }
        }
        return isBeingUsed;
    }

    /**
     * Returns the max server id found on the exercise list.
     *
     * @param exerciseList ExerciseList to verify the max id.
     * @return Max id.
     */
    private int getMaxExerciseObjectServerId(ArrayList<TPExercise> exerciseList) {
        // An empty list yields Integer.MIN_VALUE.
        int maxCount = Integer.MIN_VALUE;
        for (TPExercise exercise : exerciseList) {
            if (exercise.getServerId() > maxCount) {
                maxCount = exercise.getServerId();
            }
        }
        return maxCount;
    }

    private TPExercise getExerciseWithMaxServerId(ArrayList<TPExercise> exercises) {
        // Collections.max throws NoSuchElementException on an empty list.
        TPExercise maxExercise = Collections.max(exercises, new Comparator<TPExercise>() {
            @Override
            public int compare(TPExercise exercise1, TPExercise exercise2) {
                return Integer.compare(exercise1.getServerId(), exercise2.getServerId());
            }
        });
        return maxExercise;
    }
    /********************************
     *****Download Images Section*****
     *********************************/

    /**
     * Fetches the JPEG images of the cached exercises when there is internet connection,
     * otherwise retries later.
     */
    protected void fetchExercisesJpegImages() {
        // When offline, it retries after the next backoff delay. new Handler() binds to the
        // calling thread's Looper, so this must be called from a thread that has one.
        if(TPFetchController.shared().hasInternetConnection()) {
            imageFetchQueueRunning();
        } else {
            android.os.Handler handler = new android.os.Handler();
            handler.postDelayed(new Runnable() {
                public void run() {
                    fetchExercisesJpegImages();
                }
            }, getAttemptDelay());
        }
    }

    /**
     * Loop all the exercises, and fetch the image for each one of then.
     */
    private void imageFetchQueueRunning() {
        final ArrayList<TPExercise> exercisesToFetch = new ArrayList<>(cacheExercise);
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Only exercises in a copy of cacheExercise are queued, which is the current and
                // possibly filtered list. Each exercise gets its own background task.
                for(TPExercise exercise : exercisesToFetch){
                    fetchJpegImage(exercise);
                }
            }
        });
    }

    /**
     * Fetchs the JPEG image for a specific exercise and save it on device.
     *
     * @param exercise Exercise to download image.
     */
    protected void fetchImageJpegFor(TPAbstractExercise exercise) {
        // Exercises without an image name are logged and skipped. fetchJpegImage itself does not
        // make this check.
        if (!exercise.getImageName().isEmpty()) {
            fetchJpegImage(exercise);
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseWithNoImageName.toString(), exercise.getObjectId()));
        }
    }

    /**
     * @param exercise Exercise to fetch the GIF from the exercise that is sent inside the parameters.
     *                 Only file cache is used, through
     *                 {@link TrainerPlus#getFileGifForExercise(TPAbstractExercise)}.
     * @param gifFetchCompletionHandler Called when the flow finishes to search for the gif image.
     */
    protected void fetchGifImageFor(final TPAbstractExercise exercise, final IFetchGifTPExerciseController gifFetchCompletionHandler) {
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                // Checked on the background thread. When offline, the handler first gets onFail,
                // and then the whole method is retried on the main looper after the next backoff
                // delay, so the same handler can be called again later.
                if (TrainerPlus.shared().hasInternetConnection()) {
                    // With an empty image name neither callback is ever called.
                    if (!exercise.getImageName().isEmpty()) {
                        Date lastFetchDate = null;

                        // Client and completed exercises take their last gif fetch date from the
                        // matching local TPExercise. When that lookup fails or the type is not
                        // handled, the date stays null and a fetch is allowed.
                        if (exercise instanceof TPExercise) {
                            lastFetchDate = ((TPExercise) exercise).getLastGifImageFetch();
                        } else if (exercise instanceof TPClientExercise) {
                            TPExercise localExercise = getExercise(((TPClientExercise) exercise).getExerciseId());
                            if(localExercise != null) {
                                lastFetchDate = localExercise.getLastGifImageFetch();
                            } else {
                                TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFound.toString(), ((TPClientExercise)exercise).getExerciseId()));
                            }
                        } else if (exercise instanceof TPCompletedExercise) {
                            TPExercise localExercise = getExercise(((TPCompletedExercise) exercise).getExerciseId());
                            if(localExercise != null) {
                                lastFetchDate = localExercise.getLastGifImageFetch();
                            } else {
                                TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFound.toString(), ((TPCompletedExercise)exercise).getExerciseId()));
                            }
                        } else {
                            TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.objectNotConverted.toString(), exercise.getObjectId()));
                        }
                        if (!TrainerPlus.shared().getFileGifForExercise(exercise).exists()) { //There no exist a gif file, download it
                            // Verify if it is stuck on a request Error. If not, download the image.
                            if (checkIfFetchIsNecessaryBasedOnTime(lastFetchDate)) {
                                TPFetchController.shared().fetchImageGifFor(exercise, null, new IGifFetch() {
                                    public void onComplete(final TPEnums.TPExerciseControllerErrors e, Object obj) {
                                        // The date is stamped whether or not the download worked,
                                        // so a failed attempt also holds off the next request for
                                        // 6 hours.
                                        TPExercise localExercise = null;
                                        if (exercise instanceof TPExercise) {
                                            localExercise = (TPExercise) exercise;
                                        } else if (exercise instanceof TPClientExercise) {
                                            localExercise = getExercise(((TPClientExercise) exercise).getExerciseId());
                                        } else if (exercise instanceof TPCompletedExercise) {
                                            localExercise = getExercise(((TPCompletedExercise) exercise).getExerciseId());
                                        }
                                        // This needs to be treated as a date update
                                        if (localExercise != null)
                                            localExercise.setLastGifImageFetch(new Date());
                                        if (e == null) {
                                            File file = null;
                                            if (obj instanceof File) {
                                                file = (File) obj;
                                                gifFetchCompletionHandler.onSuccess(file);
                                            } else {
                                                gifFetchCompletionHandler.onFail(TPEnums.TPExerciseControllerErrors.exerciseImageGifDownloadFail);
                                            }
                                        } else {
                                            gifFetchCompletionHandler.onFail(TPEnums.TPExerciseControllerErrors.exerciseImageGifDownloadFail);

                                        }
                                    }
                                }, false);
                            } else {
                                gifFetchCompletionHandler.onFail(TPEnums.TPExerciseControllerErrors.exerciseImageGifDownloadFail);
                            }
                        } else {
                            // Verify if the file gif exercise exists on the cache, if so, use then. If not, download new one.
                            // Check if the time is correct to ask for the file
                            if (checkIfFetchIsNecessaryBasedOnTime(lastFetchDate)) {
                                // When a file exists, its creation date is sent along with the
                                // request.
                                TPFetchController.shared().fetchImageGifFor(exercise, TPUtility.getFileCreationDate(TrainerPlus.shared().getFileGifForExercise(exercise)), new IGifFetch() {
                                    @Override
                                    public void onComplete(TPEnums.TPExerciseControllerErrors e, Object obj) {
                                        TPExercise localExercise = null;
                                        if (exercise instanceof TPExercise) {
                                            localExercise = (TPExercise) exercise;
                                        } else if (exercise instanceof TPClientExercise) {
                                            localExercise = getExercise(((TPClientExercise) exercise).getExerciseId());
                                        } else if (exercise instanceof TPCompletedExercise) {
                                            localExercise = getExercise(((TPCompletedExercise) exercise).getExerciseId());
                                        }
                                        // This needs to be treated as a date update
                                        if (localExercise != null)
                                            localExercise.setLastGifImageFetch(new Date());
                                        if (e == null) {
                                            File file = null;
                                            if (obj instanceof File) {
                                                file = (File) obj;
                                                gifFetchCompletionHandler.onSuccess(file);
                                            } else {
                                                gifFetchCompletionHandler.onFail(TPEnums.TPExerciseControllerErrors.exerciseImageGifDownloadFail);
                                            }
                                        } else {
                                            gifFetchCompletionHandler.onFail(TPEnums.TPExerciseControllerErrors.exerciseImageGifDownloadFail);
                                        }
                                    }
                                }, false);
                            } else {
                                // Within the 6 hour window the cached file is handed back without
                                // any request.
                                gifFetchCompletionHandler.onSuccess(TrainerPlus.shared().getFileGifForExercise(exercise));
                            }
                        }
                    }
                } else {
                    gifFetchCompletionHandler.onFail(TPEnums.TPExerciseControllerErrors.noNetworkConnection);
                    new android.os.Handler(Looper.getMainLooper()).postDelayed(
                            new Runnable() {
                                public void run() {
                                    fetchGifImageFor(exercise, gifFetchCompletionHandler);
                                }
                            }, getAttemptDelay());
                }
            }
        });
    }

    /**
     * Fetches the JPEG image of the exercise in background, one download at a time.
     *
     * @param exercise Exercise to download the JPEG image for.
     */
    protected void fetchJpegImage(final TPAbstractExercise exercise) {
        (new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                // Same date lookup as the gif path, plus template exercises. The date stays null,
                // so a fetch is allowed, when the lookup fails.
                Date lastFetchDate = null;
                if (exercise instanceof TPExercise) {
                    lastFetchDate = ((TPExercise) exercise).getLastJpegImageFetch();
                } else if (exercise instanceof TPClientExercise) {
                    TPExercise localExercise = getExercise(((TPClientExercise) exercise).getExerciseId());
                    if(localExercise != null) {
                        lastFetchDate = localExercise.getLastJpegImageFetch();
                    } else{
                        TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFound.toString(), ((TPClientExercise)exercise).getExerciseId()));
                    }
                } else if (exercise instanceof TPCompletedExercise) {
                    TPExercise localExercise = getExercise(((TPCompletedExercise) exercise).getExerciseId());
                    if (localExercise != null) {
                        lastFetchDate = localExercise.getLastJpegImageFetch();
                    } else {
                        TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFound.toString(), ((TPCompletedExercise)exercise).getExerciseId()));
                    }
                }  else if (exercise instanceof TPTemplateExercise) {
                    TPExercise localExercise = getExercise(((TPTemplateExercise) exercise).getExerciseId());
                    if(localExercise != null) {
                        lastFetchDate = localExercise.getLastJpegImageFetch();
                    } else{
                        TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.exerciseNotFound.toString(), ((TPTemplateExercise)exercise).getExerciseId()));
                    }
                } else {
                    downloadImagesSemaphore.release();
                    TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.objectNotConverted.toString(), exercise.getObjectId()));
                }
                // A file that is missing but was requested within 6 hours is reported as failed
                // through notifyJpegScenario, which also returns the permit.
                if (!TrainerPlus.shared().getFileJpegForExercise(exercise).exists()) { //There no exist a jpg file, download it
                    // Verify if it is stuck on a request Error. If not, download the image.
                    if (checkIfFetchIsNecessaryBasedOnTime(lastFetchDate)) {
                        TPFetchController.shared().fetchImageJpeg(exercise, null, onFetchJpegImage, false);
                    } else {
                        notifyJpegScenario(TPEnums.TPExerciseControllerErrors.exerciseImageJpegDownloadFail, exercise);
                    }
                } else {
                    // Verify if the file jpeg exercise exists on the cache, if so, use then. If not, download new one.
                    // Check if the time is correct to ask for the file
                    if (checkIfFetchIsNecessaryBasedOnTime(lastFetchDate)) {
                        TPFetchController.shared().fetchImageJpeg(exercise, TPUtility.getFileCreationDate(TrainerPlus.shared().getFileJpegForExercise(exercise)), onFetchJpegImage, false);
                    } else {
                        // Nothing is downloaded, so the permit is returned here instead of by the
                        // callback.
                        downloadImagesSemaphore.release();
                    }
                }
                try {
                    // Takes back the permit released on this task's path. When that release comes
                    // from the download callback, the worker thread can wait here until the
                    // callback has run.
                    downloadImagesSemaphore.acquire();
                } catch (InterruptedException e) {
                    try {
                        // Sleeping for 1.125 seconds
                        Thread.sleep(1125);
                    } catch (Exception ex) {

                    } finally {
                        TPUtility.logErrorInCrashlytics(e);
                    }
                }
                return null;
            }
        }).executeOnExecutor(jpegFetchExecutor);
    }

    /**
     * Verify if it is necessary to fetch a new picture considering only the time between last fetch date.
     *
     * @param lastFetch Date of the last fetch, or null if never fetched.
     * @return True if there was no fetch or the last one is older than 6 hours.
     */
    private boolean checkIfFetchIsNecessaryBasedOnTime(Date lastFetch) {
        // 6 hours is 21600 s. Example: a fetch 5 hours ago gives 18000 s, so no fetch; 7 hours ago
        // gives 25200 s, so fetch. A date in the future gives a negative difference and also
        // blocks the fetch.
        boolean fetchImage = true;
        Date now = new Date();
        if (lastFetch != null) {
            long differenceInSeconds = (now.getTime() - lastFetch.getTime()) / 1000;
            if (differenceInSeconds <= 6 * 60 * 60) {
                fetchImage = false;
            }
        }
        return fetchImage;
    }

    /**
     * In this method we process the notifications that involves the jpeg download from the exercises.
     * Depending on the class of the object received it checks if the jpeg was downloaded or not
     * and generates a notification.
     */
    private void notifyJpegScenario(Object error, Object obj) {
        TPExercise e;
        // There are two cases, error is not null or it is
        downloadImagesSemaphore.release();
        if (obj instanceof TPExercise) {
            e = (TPExercise) obj;
            e.setLastImageFetch(new Date());
            if (error != null) {
                notifyJpegImageDownloadFailed(e);
            } else {
                notifyJpegImageDownloaded(e);

            }
        } else if (obj instanceof TPClientExercise) {
            TPClientExercise clientExercise = (TPClientExercise) obj;
            if (error != null) {
                notifyJpegImageDownloadFailed(clientExercise);
            } else {
                notifyJpegImageDownloaded(clientExercise);
            }
        } else if (obj instanceof TPCompletedExercise) {
            TPCompletedExercise completedExercise = (TPCompletedExercise) obj;
            if (error != null) {
                notifyJpegImageDownloadFailed(completedExercise);
            } else {
                notifyJpegImageDownloaded(completedExercise);
            }
        } else if (obj instanceof TPTemplateExercise) {
            TPTemplateExercise templateExercise = (TPTemplateExercise) obj;
            if (error != null) {
                notifyJpegImageDownloadFailed(templateExercise);
            } else {
                notifyJpegImageDownloaded(templateExercise);
            }
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", String.format(TPEnums.TPExerciseControllerErrors.objectNotConverted.toString(), obj.toString()));
        }
    }

    /**
     * Notify that the JPEG was downloaded successfully
     */
    private void notifyJpegImageDownloaded(TPExercise exerciseDownloaded) {
        // The exercise goes out under "exercise". putExtra picks its overload by static type, so
        // each model class must be Serializable or Parcelable.
        Intent intent = new Intent("newFetchedImage");
        intent.putExtra("exercise", exerciseDownloaded);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);

    }

    /**
     * Notify that the JPEG was downloaded successfully
     */
    private void notifyJpegImageDownloaded(TPClientExercise exerciseDownloaded) {
        Intent intent = new Intent("newFetchedImage");
        intent.putExtra("exercise", exerciseDownloaded);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Notify that the JPEG was downloaded successfully
     */
    private void notifyJpegImageDownloaded(TPCompletedExercise exerciseDownloaded) {
        Intent intent = new Intent("newFetchedImage");
        intent.putExtra("exercise", exerciseDownloaded);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Notify that the JPEG was downloaded successfully
     */
    private void notifyJpegImageDownloaded(TPTemplateExercise exerciseDownloaded) {
        Intent intent = new Intent("newFetchedImage");
        intent.putExtra("exercise", exerciseDownloaded);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Notify the JPEG download has failed
     */
    private void notifyJpegImageDownloadFailed(TPExercise exerciseFailed) {
        Intent intent = new Intent("exerciseFetchedFailed");
        intent.putExtra("exercise", exerciseFailed);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Notify the JPEG download has failed
     */
    private void notifyJpegImageDownloadFailed(TPClientExercise exerciseFailed) {
        Intent intent = new Intent("exerciseFetchedFailed");
        intent.putExtra("exercise", exerciseFailed);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Notify the JPEG download has failed
     */
    private void notifyJpegImageDownloadFailed(TPCompletedExercise exerciseFailed) {
        Intent intent = new Intent("exerciseFetchedFailed");
        intent.putExtra("exercise", exerciseFailed);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /**
     * Notify the JPEG download has failed
     */
    private void notifyJpegImageDownloadFailed(TPTemplateExercise exerciseFailed) {
        Intent intent = new Intent("exerciseFetchedFailed");
        intent.putExtra("exercise", exerciseFailed);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    /*******************************************
     ***************Utilities*******************
     *******************************************/

    private void acquireSemaphore() {
        try {
            // On interrupt it sleeps 5 s, logs and returns without holding a permit, so the caller
            // moves on as if the callback had run.
            fetchNewExercisesSemaphore.acquire();
        } catch (InterruptedException e) {
            try {
                Thread.sleep(5000);
            } catch (Exception ex) {

            } finally {
                TPUtility.logErrorInCrashlytics(e);
            }
        }
    }

    /*************************
     **** ExerGuide Lists ****
     *************************/

    /**
     * Send the correct notification, with a correct responseObject (notification) for the list.
     */
    protected enum ExerGuideLists {
        favoriteExerciseList(0),
        exerciseList(1),
        requestExerciseList(2);

        ExerGuideLists(int value) {
            this.value = value;
        }

        protected int getValue() {
            return value;
        }

        /**
         * Returns null for any value other than 0, 1 and 2.
         */
        protected static ExerGuideLists fromInt(int value) {
            for (ExerGuideLists list : ExerGuideLists.values()) {
                if (list.getValue() == value) {
                    return list;
                }
            }
            return null;
        }

        /**
         * Each broadcast carries only its action name, with no extras.
         */
        protected void alert(Context context) {
            switch (this) {
                case favoriteExerciseList:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("favorite"));
                    break;
                case exerciseList:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("exercise"));
                    break;
                case requestExerciseList:
                    LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("request"));
                    break;
            }
        }

        private final int value;
    }

    private void notifyNewTagFetched(TPExerciseMap.MapType tagType) {
        Intent intent = new Intent("newTagFetched");
        // Enums are Serializable, so the map type goes in as a Serializable extra.
        intent.putExtra("newTagFetchedMapType", tagType);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    private void notifyUpdateFetchingNewExercises(int progress, int progressMax) {
        Intent intent = new Intent("updateFetchNewExercisesNotification");
        intent.putExtra("fetchNewExerciseProgress", progress);
        intent.putExtra("fetchNewExerciseProgressMax", progressMax);
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    private void notifyEndFetchingNewExercises() {
        Intent intent = new Intent("endFetchNewExercisesNotification");
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }

    private void notifyStartFetchingNewExercises() {
        Intent intent = new Intent("startFetchNewExercisesNotification");
        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
    }
}

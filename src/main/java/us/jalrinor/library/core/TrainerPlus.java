package us.jalrinor.library.core;

import android.content.Context;
import android.util.Pair;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;

/**
 * The library's public entry. One shared instance holds the TPController and the
 * TPExerciseController and forwards to them and to TPFetchController.shared(). setup must run
 * before any other call that reaches the database, the network or the files.
 */
public class TrainerPlus {

    private static TrainerPlus instance;

    private final TPController tpController = new TPController();
    private final TPExerciseController tpExerciseController = new TPExerciseController();

    /**
     * Kept from TPController.saveUserInfo, so the Mixpanel profile is sent once.
     */
    private Boolean userInfoSentToMixpanel = false;

    private TrainerPlus() {
    }

    /**
     * @return the one instance, created on the first call.
     */
    public static TrainerPlus shared() {
        if (instance == null) {
            instance = new TrainerPlus();
        }
        return instance;
    }

    /**
     * Sets the company, then sets up the fetch controller (database, request queue, image
     * folders), the controller (Mixpanel token, unsynced workouts) and the exercise controller
     * (filter lists), in that order.
     *
     * @param context        application context
     * @param company        the partner company the app is built for
     * @param mixpanelToken  the Mixpanel project token
     */
    public void setup(Context context, TPEnums.PartnerCompany company, String mixpanelToken) {
        tpController.setCompany(company);
        TPFetchController.shared().setUpTPFetchController(context);
        tpController.setupController(mixpanelToken);
        tpExerciseController.setupController();
    }

    //region Company and state

    /**
     * @return the partner company, trainerPlus unless set.
     */
    public TPEnums.PartnerCompany company() {
        return tpController.getCompany();
    }

    /**
     * @param company the partner company
     */
    public void setCompany(TPEnums.PartnerCompany company) {
        tpController.setCompany(company);
    }

    /**
     * @return true when a network is connected or connecting.
     */
    public boolean hasInternetConnection() {
        return TPFetchController.shared().hasInternetConnection();
    }

    /**
     * @return the Mixpanel token given to setup.
     */
    public String getMixpanelToken() {
        return tpController.getMixpanelToken();
    }

    /**
     * Sets the token sent with the authorised requests.
     *
     * @param token the user's token
     */
    public void set(String token) {
        tpController.set(token);
    }

    //endregion

    //region Exercise filter options

    /**
     * @return the muscle filter options.
     */
    public ArrayList<TPExerciseMap> getMusclesFilterOptions() {
        return TPFetchController.shared().getMusclesFilterOptions();
    }

    /**
     * @return the environment filter options.
     */
    public ArrayList<TPExerciseMap> getEnvironmentFilterOptions() {
        return TPFetchController.shared().getEnvironmentFilterOptions();
    }

    /**
     * @return the equipment filter options.
     */
    public ArrayList<TPExerciseMap> getEquipmentFilterOptions() {
        return TPFetchController.shared().getEquipmentFilterOptions();
    }

    /**
     * @return every keyword.
     */
    public ArrayList<TPExerciseMap> getKeywordFilterOptions() {
        return TPFetchController.shared().getKeywords();
    }

    /**
     * @return the focus filter options.
     */
    public ArrayList<TPExerciseMap> getFocusFilterOptions() {
        return TPFetchController.shared().getFocusFilterOptions();
    }

    /**
     * @return the root name (movement) filter options.
     */
    public ArrayList<TPExerciseMap> getRootNameFilterOptions() {
        return TPFetchController.shared().getRootNameFilterOptions();
    }

    /**
     * @return the FMS filter options.
     */
    public ArrayList<TPExerciseMap> getFMSFilterOptions() {
        return TPFetchController.shared().getFMSFilterOptions();
    }

    /**
     * @return the company's free tag filter option.
     */
    public ArrayList<TPExerciseMap> getFreeTagFilterOption() {
        return tpController.getFreeTagFilterOption();
    }

    //endregion

    //region Exercises, filters, favourites and requests

    /**
     * Loads the exercises, favourites and requests from the database, and checks for new
     * exercises once a day.
     *
     * @param fetchImages true to fetch the still images too
     */
    public void fetchExercises(boolean fetchImages) {
        tpExerciseController.fetchExercises(fetchImages);
    }

    /**
     * Fetches new tags and exercises from the server in the background.
     */
    public void fetchNewExercises() {
        tpExerciseController.fetchNewExercises();
    }

    /**
     * @return the live list of exercises, filtered by the search filters.
     */
    public ArrayList<TPExercise> cacheExercises() {
        return tpExerciseController.getExerciseList();
    }

    /**
     * @param exerciseServerId the exercise's server id
     * @return the exercise or custom exercise, or null.
     */
    public TPExercise getExercise(int exerciseServerId) {
        return tpExerciseController.getExercise(exerciseServerId);
    }

    /**
     * @return the exercise chosen for the detail screen.
     */
    public TPExercise getSelectedExercise() {
        return tpExerciseController.getSelectedExercise();
    }

    /**
     * @param exercise the exercise chosen for the detail screen
     */
    public void setSelectedExercise(TPExercise exercise) {
        tpExerciseController.setSelectedExercise(exercise);
    }

    /**
     * Adds a filter to the search (NORMAL) or favourite (FAVOURITE) list and filters it.
     */
    public void addFilter(TPExerciseMap exerciseMap, TPEnums.FilterOptions filter, TPEnums.FilterType filterType) {
        tpExerciseController.addFilter(exerciseMap, filter, filterType);
    }

    /**
     * Removes a filter from the search (NORMAL) or favourite (FAVOURITE) list and filters it again.
     */
    public void removeFilter(TPExerciseMap exerciseMap, TPEnums.FilterOptions filter, TPEnums.FilterType filterType) {
        tpExerciseController.removeFilter(exerciseMap, filter, filterType);
    }

    /**
     * @return true when the map is a selected filter of that list.
     */
    public boolean isFilterSelected(TPExerciseMap exerciseMap, TPEnums.FilterType filterType) {
        return tpExerciseController.isFilterBeingUsed(exerciseMap, filterType);
    }

    /**
     * @return the number of search filters selected.
     */
    public int getTotalFiltersSelected() {
        return tpExerciseController.getTotalFiltersSelected();
    }

    /**
     * @return the number of favourite filters selected.
     */
    public int getTotalFavouriteFiltersSelected() {
        return tpExerciseController.getTotalFavouriteFiltersSelected();
    }

    /**
     * Clears the search filters.
     */
    public void clearFilters() {
        tpExerciseController.clearFilters();
    }

    /**
     * Clears the favourite filters.
     */
    public void clearFavouriteFilters() {
        tpExerciseController.clearFavouriteFilters();
    }

    /**
     * @return the live list of favourite exercises.
     */
    public ArrayList<TPExercise> favouriteExercises() {
        return tpExerciseController.getFavoriteExerciseList();
    }

    /**
     * @return the favourite exercises that pass the favourite filters.
     */
    public ArrayList<TPExercise> filteredCacheFavouriteExercises() {
        return tpExerciseController.getFilteredCacheFavouriteExercises();
    }

    /**
     * @return the live list of exercises to request from a trainer.
     */
    public ArrayList<TPExercise> requestWorkoutExercises() {
        return tpExerciseController.getRequestWorkoutList();
    }

    /**
     * @param exercise the exercise to add to the favourites
     */
    public void addFavourite(TPExercise exercise) {
        tpExerciseController.addToFavoriteList(exercise);
    }

    /**
     * @param exercise the exercise to remove from the favourites
     */
    public void removeFavourite(TPExercise exercise) {
        tpExerciseController.removeFromFavoriteList(exercise);
    }

    /**
     * @param exercise the exercise to add to the request list
     */
    public void addRequestWorkout(TPExercise exercise) {
        tpExerciseController.addToRequestWorkoutList(exercise);
    }

    /**
     * @param exercise the exercise to remove from the request list
     */
    public void removeRequestWorkout(TPExercise exercise) {
        tpExerciseController.removeFromRequestWorkoutList(exercise);
    }

    /**
     * Sends the request list to the trainer.
     *
     * @param name         the user's name
     * @param email        the user's email
     * @param trainerEmail the trainer's email, may be empty
     * @param callback     the answer
     */
    public void sendWorkoutRequest(String name, String email, String trainerEmail, IDefaultTPExerciseController callback) {
        tpExerciseController.sendWorkoutRequest(name, email, trainerEmail, callback);
    }

    /**
     * Forgets the image fetch dates of the exercises.
     */
    public void cleanFetchedDates() {
        tpExerciseController.cleanFetchedDates();
    }

    //endregion

    //region Images and files

    /**
     * Fetches the exercise's still image; the "newFetchedImage" broadcast tells when it is there.
     */
    public void fetchJpegImageFor(TPAbstractExercise exercise) {
        tpExerciseController.fetchImageJpegFor(exercise);
    }

    /**
     * Fetches the exercise's animated image.
     */
    public void fetchGifImageFor(TPAbstractExercise exercise, IFetchGifTPExerciseController callback) {
        tpExerciseController.fetchGifImageFor(exercise, callback);
    }

    /**
     * @return the local file of the exercise's still image; it may not exist.
     */
    public File getFileJpegForExercise(TPAbstractExercise exercise) {
        return tpController.getJpegFileFor(exercise);
    }

    /**
     * @return the local file of the exercise's animated image; it may not exist.
     */
    public File getFileGifForExercise(TPAbstractExercise exercise) {
        return tpController.getGifFileFor(exercise);
    }

    /**
     * @return the local file of the client's avatar; it may not exist.
     */
    public File getAvatarForClient(int clientId) {
        return tpController.getAvatarForClient(clientId);
    }

    /**
     * Fetches the client's avatar.
     */
    public void fetchAvatar(TPClient client, Date fetchDate, ITPUpdatePhoto callback) {
        tpController.fetchAvatar(client, fetchDate, callback);
    }

    /**
     * Deletes the cached images and forgets their fetch dates.
     */
    public void clearCache() {
        tpController.clearCache();
    }

    //endregion

    //region Workouts

    /**
     * Lists the ExerGuide workouts, from the database while the last fetch is recent.
     */
    public void listExerGuideWorkouts(final IListExerGuideWorkoutController callback) {
        TPFetchController.shared().listExerGuideWorkouts(new ITPFetchController() {
            @Override
            public void onComplete(Object result, TPEnums.TPErrors error) {
                if (error == null) {
                    Pair<ArrayList<TPWorkout>, Integer> workouts = (Pair<ArrayList<TPWorkout>, Integer>) result;
                    callback.onSuccess(workouts.first, workouts.second);
                } else
                    callback.onFail(error);
            }
        });
    }

    /**
     * @return the fitness level tags and their description.
     */
    public Pair<ArrayList<TPWorkoutTag>, String> getFitnessLevelFilters() {
        return tpController.getFitnessLevelFilters();
    }

    /**
     * @return the equipment tags, without tags 17 and 18, and their description.
     */
    public Pair<ArrayList<TPWorkoutTag>, String> getWorkoutEquipmentFilters() {
        return tpController.getWorkoutEquipmentFilters(false);
    }

    /**
     * @param showAll true for every equipment tag
     * @return the equipment tags and their description.
     */
    public Pair<ArrayList<TPWorkoutTag>, String> getWorkoutEquipmentFilters(boolean showAll) {
        return tpController.getWorkoutEquipmentFilters(showAll);
    }

    /**
     * @return the workout time tags and their description.
     */
    public Pair<ArrayList<TPWorkoutTag>, String> getWorkoutTimeFilters() {
        return tpController.getWorkoutTimeFilters();
    }

    /**
     * @return the workout type tags and their description.
     */
    public Pair<ArrayList<TPWorkoutTag>, String> getWorkoutTypeFilters() {
        return tpController.getWorkoutTypeFilters();
    }

    /**
     * @return the company's free workout tag.
     */
    public Pair<ArrayList<TPWorkoutTag>, String> getFreeWorkoutFilters() {
        return tpController.getFreeWorkoutFilters();
    }

    //endregion

    //region Users

    /**
     * Signs in.
     */
    public void login(String email, String password, ITPLogin callback) {
        tpController.login(email, password, callback);
    }

    /**
     * Reads the stored user's profile from the server with the token.
     */
    public void checkClientProfile(String token, int userId, boolean isTrainer, ITPCheckClientProfile callback) {
        tpController.check(token, userId, isTrainer, callback);
    }

    /**
     * Lists the trainer's clients.
     */
    public void getClientList(ITPClientList callback) {
        tpController.getClientList(callback);
    }

    /**
     * Asks the server to send a password reset e-mail.
     */
    public void forgotPassword(String email, ITPForgotPassword callback) {
        tpController.forgotPassword(email, callback);
    }

    /**
     * Saves the user's details for workout requests and sends them to Mixpanel once.
     *
     * @param context      the caller's context; the library uses the one given to setup
     * @param firstName    first name
     * @param email        email
     * @param trainerEmail the trainer's email, may be empty
     */
    public void saveUserInfo(Context context, String firstName, String email, String trainerEmail) {
        TPUserInfo userInfo = new TPUserInfo(firstName, "", email, trainerEmail);
        TPFetchController.shared().saveUserInfo(userInfo);
        userInfoSentToMixpanel = tpController.saveUserInfo(userInfo, userInfoSentToMixpanel);
    }

    /**
     * @return the saved user details; unsaved fields are "".
     */
    public TPUserInfo getUserInfo() {
        return TPFetchController.shared().getUserInfo();
    }

    /**
     * Deletes the user's data from the database.
     */
    public void clearDatabaseUserData() {
        tpController.clearDatabaseUserData();
    }

    /**
     * Saves the user's e-mail notification settings on the server.
     */
    public void updateUser(TPUserSettings settings, ITPUpdateNotification callback) {
        tpController.updateUser(settings, callback);
    }

    /**
     * Uploads a client's photo.
     */
    public void updateClientPhoto(int clientId, File photo, ITPUpdatePhoto callback) {
        tpController.updateClientPhoto(clientId, photo, callback);
    }

    /**
     * Changes a trainer's names.
     */
    public void updateTrainerProfile(int trainerId, String firstName, String lastName, ITPUpdateClientProfile callback) {
        tpController.updateTrainerProfile(trainerId, firstName, lastName, callback);
    }

    /**
     * Changes a client's names.
     */
    public void updateClientProfile(int clientId, String firstName, String lastName, ITPUpdateClientProfile callback) {
        tpController.updateClientProfile(clientId, firstName, lastName, callback);
    }

    /**
     * Sets a client's names and new password at the first sign-in.
     */
    public void updateClientFirstSignIn(int clientId, String firstName, String lastName, String newPassword, ITPUpdateClientProfile callback) {
        tpController.updateClientFirstSignIn(clientId, firstName, lastName, newPassword, callback);
    }

    /**
     * Changes the user's password.
     */
    public void updateUserPassword(int userId, String password, ITPUpdatePassword callback) {
        tpController.updateUserPassword(userId, password, callback);
    }

    /**
     * Signs up a lead.
     */
    public void signUpAsLead(String firstName, String lastName, String email, String password, ITPSignUpTrainer callback) {
        tpController.signUpAsLead(firstName, lastName, email, password, callback);
    }

    /**
     * Subscribes the user to a plan.
     */
    public void subscribeLeadToPlan(String planName, int userId, String couponCode, ITPSubscribeLeadToPlan callback) {
        tpController.subscribeLeadToPlan(planName, userId, couponCode, callback);
    }

    /**
     * Cancels the user's subscription.
     */
    public void cancelLeadSubscription(ITPSubscribeLeadToPlan callback) {
        tpController.cancelLeadSubscription(callback);
    }

    //endregion
}

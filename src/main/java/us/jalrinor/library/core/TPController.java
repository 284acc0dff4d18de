/*
 * Wraps the shared TPFetchController, and the TrainerPlus singleton for cache and company, to
 * handle login, sign-up, profile updates, client lists, assessments and workouts. Most
 * asynchronous methods follow one pattern. They trim their text input and report empty values or
 * bad emails through callback.onFail before any request is made. Otherwise they forward to
 * TPFetchController and turn its (object, error) completion into onSuccess with a cast, or into
 * onFail. The mutable state is the user set by setUser and cleared by logout, the isTrainer flag
 * set by login, and a semaphore that getClientList needs and that only setupController creates, so
 * setupController must run first. Workouts are saved and updated locally, then sent by endWorkout
 * or later by the background sync that setupController starts, and deleted locally only after a
 * send succeeds.
 */
package us.jalrinor.library.core;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Semaphore;

import us.jalrinor.library.model.ETPFeedback;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPAbstractUser;
import us.jalrinor.library.model.TPAppTraining;
import us.jalrinor.library.model.TPAssessmentTemplate;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPClientExercise;
import us.jalrinor.library.model.TPClientProgram;
import us.jalrinor.library.model.TPClientWorkout;
import us.jalrinor.library.model.TPCompletedAssessment;
import us.jalrinor.library.model.TPCompletedExercise;
import us.jalrinor.library.model.TPCompletedSet;
import us.jalrinor.library.model.TPCompletedWorkout;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPLoginInfo;
import us.jalrinor.library.model.TPTrainer;
import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

class TPController {

    /**
     * Holds the project token handed to MixpanelAPI.getInstance in saveUserInfo. It stays at its
     * initial value until setupController stores the real one.
     */
    private String mixpanelToken = "";

    /**
     * Set only by setUser with a non-null value and cleared by logout. Here it is read only to add
     * context to the "more than one row updated" log messages.
     */
    private TPAbstractUser user;
    /**
     * False until a login succeeds. It then becomes true for trainer and independent profiles.
     * fetchClientProgram reads it to decide whether to pull custom exercise details. check() takes
     * a parameter of the same name and leaves this field unchanged.
     */
    private boolean isTrainer = false;

    /**
     * Created with one permit in setupController and used only by getClientList's background task,
     * which acquires after starting each custom exercise detail fetch while that fetch's callback
     * releases. It is null until setupController has run.
     */
    private Semaphore fetchExerciseDetailSemaphore;

    /**
     * Defaults to trainerPlus and is touched only by its getter and setter. getFreeTagFilterOption
     * reads the company from TrainerPlus.shared(), not from this field.
     */
    private TPEnums.PartnerCompany company = TPEnums.PartnerCompany.trainerPlus;

    /**
     * All fields keep their initial values until setupController and login are called.
     */
    protected TPController() {}

    protected TPEnums.PartnerCompany getCompany() {
        return company;
    }

    protected void setCompany(TPEnums.PartnerCompany company) {
        this.company = company;
    }

    /**
     * checkNotSyncedWorkouts runs first and reads only TPFetchController state, handing any
     * sending to a new thread. Each call here replaces the semaphore with a fresh one-permit
     * instance, which resets any permits the previous one held.
     */
    protected void setupController(String token) {
        checkNotSyncedWorkouts();
        this.mixpanelToken = token;
        fetchExerciseDetailSemaphore = new Semaphore(1);
    }

    protected String getMixpanelToken() {
        return this.mixpanelToken;
    }

    /**
     * Returns true when the profile was sent earlier or is sent now, so a caller that stores the
     * result and passes it back sets the people properties only once. The Boolean is unboxed by
     * the negation, so passing null throws a NullPointerException.
     */
    protected Boolean saveUserInfo(TPUserInfo userInfo, Boolean alreadySentToMixpanel) {
        if (!alreadySentToMixpanel) {
            MixpanelAPI mixpanel = MixpanelAPI.getInstance(TPFetchController.shared().getContext(), mixpanelToken);
            mixpanel.getPeople().set("$firstName", userInfo.getFirstName());
            mixpanel.getPeople().set("$lastName", userInfo.getLastName());
            mixpanel.getPeople().set("$email", userInfo.getEmail());
            // Pushes the queued people updates now rather than waiting for the library's own
            // batching.
            mixpanel.flush();
            alreadySentToMixpanel = true;
        }
        return alreadySentToMixpanel;
    }

    /**
     * Resets both exercise last-fetch dates and the TrainerPlus fetched dates, then empties the
     * image cache. Each step is a plain call with no result checked.
     */
    protected void clearCache() {
        TPFetchController.shared().clearLastFetchDateForDefaultExercises();
        TPFetchController.shared().clearLastFetchDateForCustomExercises();
        TrainerPlus.shared().cleanFetchedDates();
        TPFetchController.shared().emptyImageCache();
    }

    /**
     * Uses the media folder only when the exercise is not custom and the file already exists
     * there. Every other case returns the path in the custom folder without checking that it
     * exists. For example, a non-custom exercise named "squat" that is missing from the media
     * folder yields the custom folder's squat.jpg.
     */
    protected File getJpegFileFor(TPAbstractExercise exercise) {
        File file = new File(TPFetchController.shared().fetchMediaJpegStorageDir() + File.separator + exercise.getImageName() + ".jpg");
        return file.exists() && !exercise.isCustom() ? file : new File(TPFetchController.shared().fetchCustomJpegStorageDir() + File.separator + exercise.getImageName() + ".jpg");
    }

    /**
     * Same choice as getJpegFileFor but with the gif folders and a ".gif" suffix. A custom
     * exercise always gets the custom-folder path, even when a media gif of the same name exists.
     */
    protected File getGifFileFor(TPAbstractExercise exercise) {
        File gifFile = new File(TPFetchController.shared().fetchMediaGifStorageDir() + File.separator + exercise.getImageName() + ".gif");
        return gifFile.exists() && !exercise.isCustom() ? gifFile : new File(TPFetchController.shared().fetchCustomGifStorageDir() + File.separator + exercise.getImageName() + ".gif");
    }

    /**
     * Builds the path from the numeric id, so client 42 maps to 42.jpg in the avatar folder. The
     * file may or may not exist.
     */
    protected File getAvatarForClient(int clientId) {
        return new File(TPFetchController.shared().fetchClientsAvatarStorageDir() + File.separator + clientId + ".jpg");
    }

    protected String getSizeCacheFolder() {
        return TPFetchController.shared().getTotalCacheFileSize();
    }

    protected void login(String emailParam, String passwordParam, final ILoginTPController callback) {
        final String email = emailParam.trim();
        String password = passwordParam.trim();

        if (email.isEmpty() || password.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            if (!TPUtility.isValidEmail(email))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                TPFetchController.shared().login(email, password, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        // When the error is null but the object is not a TPLoginInfo, neither
                        // onSuccess nor onFail is called.
                        if (error == null) {
                            if (object instanceof TPLoginInfo) {
                                TPLoginInfo loginInfo = (TPLoginInfo) object;
                                // Set before onSuccess runs, so any fetchClientProgram call made
                                // from the success handler already sees the new role.
                                isTrainer = loginInfo.getProfile().getUserType() == TPUserProfile.UserType.trainer
                                        || loginInfo.getProfile().getUserType() == TPUserProfile.UserType.independent;
                                callback.onSuccess((TPLoginInfo) object);
                            }
                        } else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * A null argument keeps the previously stored user and only logs an error. Clearing the user
     * happens only in logout.
     */
    protected void setUser(TPAbstractUser user) {
        if (user != null)
            this.user = user;
        else {
            TPUtility.logErrorInCrashlytics("Bad app", "User object is empty");
        }

    }

    /**
     * Validation follows the same steps as login: an empty value gives parameterMissing and a bad
     * format gives emailNotValid, both reported before any request.
     */
    protected void forgotPassword(String emailParam, final IDefaultTPController callback) {
        String email = emailParam.trim();

        if (email.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            if (!TPUtility.isValidEmail(email))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                TPFetchController.shared().forgotPassword(email, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess();
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * Settings are forwarded without any local checks.
     */
    protected void updateUser(TPUserSettings settings, final IDefaultTPController callback) {
        TPFetchController.shared().updateUser(settings, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess();
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Names are trimmed and then capitalized before the empty check. The fifth argument, false, is
     * the only thing that separates this call from signUpAsIndependentTrainer.
     */
    protected void signUpAsTrainer(String firstNameParam, String lastNameParam, String emailParam, String passwordParam, final IDefaultTPController callback) {
        final String firstName = TPUtility.capitalizeName(firstNameParam.trim());
        final String lastName = TPUtility.capitalizeName(lastNameParam.trim());
        final String email = emailParam.trim();
        final String password = passwordParam.trim();

        if (firstName.isEmpty() || lastName.isEmpty()
                || email.isEmpty() || password.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            if (!TPUtility.isValidEmail(email))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                // TPFetchController takes email and password first and the names after, unlike the
                // order of this method's parameters.
                TPFetchController.shared().signUpAsTrainer(email, password, firstName, lastName, false, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess();
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * Identical to signUpAsTrainer except that it passes true as the fifth argument to
     * TPFetchController.signUpAsTrainer. It is public while its sibling is protected.
     */
    public void signUpAsIndependentTrainer(String firstNameParam, String lastNameParam, String emailParam, String passwordParam, final IDefaultTPController callback) {
        final String firstName = TPUtility.capitalizeName(firstNameParam.trim());
        final String lastName = TPUtility.capitalizeName(lastNameParam.trim());
        final String email = emailParam.trim();
        final String password = passwordParam.trim();

        if (firstName.isEmpty() || lastName.isEmpty()
                || email.isEmpty() || password.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            if (!TPUtility.isValidEmail(email))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                TPFetchController.shared().signUpAsTrainer(email, password, firstName, lastName, true, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess();
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * The parameter order is firstName, trainerEmail, lastName, email, so callers must pass the
     * trainer's email second. Both emails are validated, and either one being malformed gives
     * emailNotValid.
     */
    protected void signUpAsClientHaveTrainer(String firstNameParam,
                                             String trainerEmailParam,
                                             String lastNameParam,
                                             String emailParam,
                                             final IDefaultTPController callback) {
        final String trainerEmail = trainerEmailParam.trim();
        final String firstName = TPUtility.capitalizeName(firstNameParam.trim());
        final String clientEmail = emailParam.trim();
        final String lastName = TPUtility.capitalizeName(lastNameParam.trim());

        if (trainerEmail.isEmpty() || firstName.isEmpty() || clientEmail.isEmpty() || lastName.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            if (!TPUtility.isValidEmail(trainerEmail) || !TPUtility.isValidEmail(clientEmail))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                TPFetchController.shared().signUpAsClientHaveTrainer(firstName, trainerEmail, lastName, clientEmail, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess();
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * Errors reach this callback as strings via toString(). An empty email reports nullData rather
     * than the parameterMissing used by the other methods.
     */
    protected void checkClientExistence(String emailParam, final ICheckClientTPController callback) {
        final String email = emailParam.trim();

        if (email.isEmpty())
            callback.onFail(TPEnums.TPErrors.nullData.toString());
        else {
            if (!TPUtility.isValidEmail(email))
                callback.onFail(TPEnums.TPErrors.emailNotValid.toString());
            else {
                TPFetchController.shared().checkClientExistence(email, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess((Boolean) object);
                        else
                            callback.onFail(error.toString());
                    }
                });
            }
        }
    }

    /**
     * Only the client's first name is capitalized. lastName, phone and address are just trimmed. A
     * null trainerUnknown is caught by the first check, before it is unboxed further down.
     */
    protected void signUpAsClientNeedTrainer(String firstNameParam, String emailParam, String lastNameParam, String phoneParam,
                                             String addressParam, Boolean trainerUnknown, String trainerFirstNameParam, String trainerLastNameParam,
                                             final IDefaultTPController callback) {
        final String firstName = TPUtility.capitalizeName(firstNameParam.trim());
        final String email = emailParam.trim();
        final String lastName = lastNameParam.trim();
        final String phone = phoneParam.trim();
        final String address = addressParam.trim();

        String trainerFirstName = trainerFirstNameParam.trim();
        // Trimmed here. It is capitalized only on the trainerUnknown path further down.
        String trainerLastName = trainerLastNameParam.trim();

        if (firstName.isEmpty() || email.isEmpty()
                || lastName.isEmpty() || phone.isEmpty()
                || address.isEmpty() || phone.isEmpty() || trainerUnknown == null)
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            // The trainer's names are required only when trainerUnknown is true. For example, true
            // with an empty trainer last name gives parameterMissing, while false with empty
            // trainer names passes.
            if (trainerUnknown && (trainerFirstName.isEmpty() || trainerLastName.isEmpty()))
                callback.onFail(TPEnums.TPErrors.parameterMissing);
            else {
                if (!TPUtility.isValidEmail(email))
                    callback.onFail(TPEnums.TPErrors.emailNotValid);
                else {
                    // When trainerUnknown is false, any trainer names that were typed are dropped
                    // and empty strings are sent.
                    if (!trainerUnknown) {
                        trainerFirstName = "";
                        trainerLastName = "";
                    } else {
                        trainerLastName = TPUtility.capitalizeName(trainerLastName.trim());
                    }

                    // trainerUnknown is sent as the text "true" or "false" through String.valueOf.
                    TPFetchController.shared().signUpAsClientNeedTrainer(firstName, email, lastName, phone, address, String.valueOf(trainerUnknown), trainerFirstName, trainerLastName, new ITPFetchController() {
                        @Override
                        public void onComplete(Object object, TPEnums.TPErrors error) {
                            if (error == null)
                                callback.onSuccess();
                            else
                                callback.onFail(error);
                        }
                    });
                }
            }
        }
    }

    /**
     * The value is in seconds, 6 × 60 × 60 = 21600, matching the seconds computed in
     * checkIfFetchIsNecessaryBasedOnTimeInterval. The field is package-private and not final.
     */
    int TIME_INTERVAL_TO_CHECK_NEW_AVATAR_FILE = 6 * 60 * 60;   // 6 hours

    /**
     * Returns true when there has never been a fetch (null), or when strictly more than 21600
     * seconds have passed. Integer division drops the milliseconds, so 21,600,999 ms gives 21600 s
     * and returns false, while 21,601,000 ms returns true.
     */
    private boolean checkIfFetchIsNecessaryBasedOnTimeInterval(Date lastFetch) {
        if (lastFetch != null) {
            long timeIntervalInSeconds = (new Date().getTime() - lastFetch.getTime()) / 1000;
            return timeIntervalInSeconds > TIME_INTERVAL_TO_CHECK_NEW_AVATAR_FILE ? true : false;
        }
        return true;
    }

    /**
     * On success, this starts a background avatar refresh and then requests the custom exercise
     * ids. The client list is handed to onSuccess only once that second request completes, whether
     * it failed or not. A failed client-list fetch goes to onFail as a string, and neither
     * follow-up starts.
     */
    protected void getClientList(final IClientListTPController callback) {
        TPFetchController.shared().getClientList(new ITPFetchController() {
            @Override
            public void onComplete(final Object object, TPEnums.TPErrors error) {
                if (error == null) {

                    // THREAD_POOL_EXECUTOR lets this task run alongside the custom exercise task
                    // below instead of queuing behind it on AsyncTask's default serial executor.
                    // The unchecked cast assumes the fetch delivered an ArrayList of TPClient.
                    new AsyncTask() {
                        @Override
                        protected Object doInBackground(Object[] params) {

                            for (TPClient client : (ArrayList<TPClient>) object) {
                                Date lastAvatarFetchDate = client.getLastAvatarFetchDate();
                                // Only clients that have no recorded fetch date, or whose last
                                // fetch is older than six hours, get an avatar request.
                                if (checkIfFetchIsNecessaryBasedOnTimeInterval(lastAvatarFetchDate)) {
                                    TPFetchController.shared()
                                            .fetchAvatar(client, lastAvatarFetchDate, new IFetchImageTPController() {
                                                @Override
                                                public void onComplete(TPEnums.TPExerciseControllerErrors error, TPClient client) {
                                                    if (error == null) {
                                                        // Each refreshed avatar is announced with the local
                                                        // broadcast action "newClientAvatar" and the client
                                                        // under "clientObj", so only receivers in this app
                                                        // process see it. A failed avatar fetch sends
                                                        // nothing.
                                                        Intent intent = new Intent("newClientAvatar");
                                                        intent.putExtra("clientObj", client);
                                                        LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
                                                    }
                                                }
                                            });
                                }
                            }
                            return null;
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    // The error argument of this completion is not inspected. A failed fetch can
                    // still deliver a null id list, which the task below skips.
                    TPFetchController.shared().fetchCustomExercises(new ITPFetchController() {
                        @Override
                        public void onComplete(final Object customIdObject, TPEnums.TPErrors error) {
                            new AsyncTask() {
                                @Override
                                protected Object doInBackground(Object[] params) {
                                    // A null or empty id list skips the loop, so no detail fetch
                                    // and no acquire happen.
                                    ArrayList<Integer> customIdObjectArray = (ArrayList<Integer>) customIdObject;

                                    if (customIdObjectArray != null && customIdObjectArray.size() > 0) {
                                        for (int id : customIdObjectArray) {
                                            // Ids already stored locally are skipped entirely,
                                            // with no fetch and no wait.
                                            if (!TPFetchController.shared().customExerciseExist(id)) {
                                                TPFetchController.shared().fetchExerciseDetail(id, new ITPFetchController() {
                                                    @Override
                                                    public void onComplete(Object object, TPEnums.TPErrors error) {
                                                        if (error != null) {
                                                            TPUtility.logErrorInCrashlytics("Bad app", error.toString());
                                                        }

                                                        // The permit is released even when the fetch failed,
                                                        // so a failing id still lets the loop continue.
                                                        fetchExerciseDetailSemaphore.release();
                                                    }
                                                });

                                                // Only wait when a detail fetch was started, as only that one releases a permit
                                                try {
                                                    // The semaphore starts with one permit, so the first
                                                    // acquire returns at once and each later one blocks
                                                    // this background thread until an earlier fetch
                                                    // releases. With ids 5, 7 and 9 all missing, fetch 5
                                                    // starts and the acquire takes the permit. Fetch 7
                                                    // then starts and waits for 5's release, and fetch 9
                                                    // waits for 7's.
                                                    fetchExerciseDetailSemaphore.acquire();
                                                } catch (InterruptedException e) {
                                                    // An interrupt is logged and the loop moves on to
                                                    // the next id without holding a permit.
                                                    TPUtility.logErrorInCrashlytics(e);
                                                }
                                            }
                                        }
                                    }
                                    return null;
                                }
                            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                            // Runs right after the background task is queued, so the caller gets
                            // the client list before any detail fetches have finished.
                            callback.onSuccess((ArrayList<TPClient>) object);
                        }
                    });
                } else
                    callback.onFail(error.toString());
            }
        });
    }

    /**
     * isTrainer comes from the last successful login. Without one it is false, so the custom
     * exercise check below runs. Those detail fetches run on their own, and onSuccess is called
     * right away without waiting for them.
     */
    protected void fetchClientProgram(int clientId, final IClientProgramTPController callback) {
        TPFetchController.shared().fetchClientProgram(clientId, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null) {
                    TPClientProgram clientProgram = (TPClientProgram) object;

                    // Clients fetch the details of custom exercises that are not stored locally yet
                    if (!isTrainer) {
                        for (TPClientWorkout clientWorkout : clientProgram.getWorkoutList()) {
                            for (TPClientExercise exercise : clientWorkout.getExercises()) {
                                if (exercise.isCustom() && !TPFetchController.shared().customExerciseExist(exercise.getExerciseId())) {
                                    // Results and errors of this fetch are ignored. If the same
                                    // custom exercise appears in two workouts, two fetches can
                                    // start, because the local check runs before either one
                                    // finishes.
                                    TPFetchController.shared().fetchExerciseDetail(exercise.getExerciseId(), new ITPFetchController() {
                                        @Override
                                        public void onComplete(Object object, TPEnums.TPErrors error) {

                                        }
                                    });
                                }
                            }
                        }
                    }

                    callback.onSuccess((TPClientProgram) object);
                } else
                    callback.onFail(error.toString());
            }
        });
    }


    /**
     * startPage is forwarded as given, and the result is passed on as a raw ArrayList.
     */
    protected void getPastResult(int clientId, final int startPage, final IPastResultTPController callback) {
        TPFetchController.shared().getPastResult(clientId, startPage, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess((ArrayList) object);
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Forwards the trainer id without checking it and casts the result to TPAppTraining.
     */
    protected void fetchAppTraining(int trainerId, final IAppTrainingTPController callback) {
        TPFetchController.shared().fetchAppTraining(trainerId, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess((TPAppTraining) object);
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Forwards the client id without checking it and casts the result to a list of
     * TPCompletedAssessment.
     */
    protected void getCompletedAssessment(int clientId, final ICompletedAssessmentTPController callback) {
        TPFetchController.shared().getCompletedAssessment(clientId, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess((ArrayList<TPCompletedAssessment>) object);
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Forwards ownerId without checking it and casts the result to a list of TPAssessmentTemplate.
     */
    protected void getAssessmentTemplate(final int ownerId, final IAssessmentTemplateTPController callback) {
        TPFetchController.shared().getAssessmentTemplate(ownerId, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess((ArrayList<TPAssessmentTemplate>) object);
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Success carries no value. Whatever the fetch produces is not passed to this callback.
     */
    protected void getAssessmentTemplateDetail(TPAssessmentTemplate template, final IAssessmentTemplateDetailTPController callback) {
        TPFetchController.shared().getAssessmentTemplateDetail(template, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess();
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Passes the result on as a raw ArrayList. The callback's name differs from the others but
     * follows the same success or fail pattern.
     */
    protected void getProtocolGroups(final IProtocolGroupTPController protocolGroupTPController) {
        TPFetchController.shared().getProtocolGroup(new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    protocolGroupTPController.onSuccess((ArrayList) object);
                else
                    protocolGroupTPController.onFail(error);

            }
        });
    }

    /**
     * Forwards the completed assessment without local checks and reports only success or the
     * error.
     */
    public void submitAssessment(TPCompletedAssessment completedAssessment, final IDefaultTPController callback) {
        TPFetchController.shared().submitAssessment(completedAssessment, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess();
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * The full name goes through capitalizeName as one string. An empty name or email reports
     * nullData, not parameterMissing.
     */
    protected void inviteClient(String clientNameParam, String clientEmailParam, final IDefaultTPController callback) {
        final String fullName = TPUtility.capitalizeName(clientNameParam.trim());
        final String emailAddress = clientEmailParam.trim();

        if (fullName.isEmpty() || emailAddress.isEmpty())
            callback.onFail(TPEnums.TPErrors.nullData);
        else {
            if (!TPUtility.isValidEmail(emailAddress))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                TPFetchController.shared().inviteClientWith(fullName, emailAddress, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess();
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * The user is cleared before the request, so it stays null even when the logout call fails.
     * isTrainer is not reset here.
     */
    protected void logout(final IDefaultTPController callback) {
        user = null;
        TPFetchController.shared().doLogout(new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess();
                else callback.onFail(error);
            }
        });
    }

    /**
     * Hands the token to TPFetchController.setUser without making any request.
     */
    protected void set(String token) {
        TPFetchController.shared().setUser(token);
    }

    /**
     * A userId of -1 gives nullData. Otherwise the token is stored first so the profile request
     * that follows uses it. The isTrainer parameter picks between the trainer and client profile
     * fetch and does not touch the field of the same name.
     */
    protected void check(final String token, final int userId, final boolean isTrainer, final ICheckTPController callback) {
        if (userId == -1)
            callback.onFail(TPEnums.TPErrors.nullData);
        else {
            TPFetchController.shared().setUser(token);
            if (isTrainer) {
                TPFetchController.shared().fetchTrainerProfile(userId, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess((TPTrainer) object);
                        else
                            callback.onFail(error);
                    }
                });
            } else {
                TPFetchController.shared().fetchClientProfile(userId, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess((TPClient) object);
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    protected void updateClientFirstSignIn(int clientId, String firstNameParam, String lastNameParam, String newPasswordParam, final IDefaultTPController callback) {
        final String firstName = firstNameParam.trim();
        final String lastName = lastNameParam.trim();
        final String newPassword = newPasswordParam.trim();

        // A clientId of -1 counts as a missing parameter. The names and new password are trimmed
        // but not capitalized here.
        if (clientId == -1 || firstName.isEmpty() || lastName.isEmpty() || newPassword.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            // Arguments go out in the order clientId, first name, last name, new password.
            TPFetchController.shared().updateClientFirstSignIn(clientId, firstName, lastName, newPassword, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess();
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * Only the names are checked, and trainerId is forwarded as given. Names are trimmed but not
     * capitalized.
     */
    protected void updateTrainerProfile(int trainerId, String firstNameParam, String lastNameParam, final IDefaultTPController callback) {
        final String firstName = firstNameParam.trim();
        final String lastName = lastNameParam.trim();

        if (firstName.isEmpty() || lastName.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().updateTrainerProfile(trainerId, firstName, lastName, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess();
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * Only trainerId == -1 is rejected. The photo File is forwarded unchecked.
     */
    protected void updateTrainerPhoto(int trainerId, File photo, final IDefaultTPController callback) {
        if (trainerId == -1)
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().updateTrainerPhoto(trainerId, photo, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess();
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * Only the names are checked, and userId is forwarded as given. Names are trimmed but not
     * capitalized.
     */
    protected void updateClientProfile(int userId, String firstNameParam, String lastNameParam, final IDefaultTPController callback) {
        final String firstName = firstNameParam.trim();
        final String lastName = lastNameParam.trim();

        if (firstName.isEmpty() || lastName.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().updateClientProfile(userId, firstName, lastName, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess();
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * Only clientId == -1 is rejected. The photo File is forwarded unchecked.
     */
    protected void updateClientPhoto(int clientId, File photo, final IDefaultTPController callback) {
        if (clientId == -1)
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().updateClientPhoto(clientId, photo, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess();
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * The password is trimmed, so "  abc " is sent as "abc", and a value of only spaces gives
     * parameterMissing. userId is not checked.
     */
    protected void updateUserPassword(int userId, String passwordParam, final IDefaultTPController callback) {
        final String newPassword = passwordParam.trim();

        if (newPassword.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().updateUserPassword(userId, newPassword, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess();
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * A synchronous local call with no callback and no result.
     */
    protected void discardIncompleteWorkouts(int clientId) {
        TPFetchController.shared().discardIncompleteWorkouts(clientId);
    }

    /**
     * Uses the same deleteNotSyncedWorkouts call that clearDatabaseUserData makes first.
     */
    protected void discardAllClientsIncompleteWorkouts() {
        TPFetchController.shared().deleteNotSyncedWorkouts();
    }

    protected boolean isIncompleteWorkoutExist(int clientId) {
        return TPFetchController.shared().isIncompleteWorkoutExist(clientId);
    }

    /**
     * Uses only the first entry of the list. No stored workout gives a Pair of two nulls, never a
     * null Pair, so callers must check its members.
     */
    protected Pair<TPCompletedWorkout, TPClientWorkout> loadIncompleteWorkout(int clientId) {
        ArrayList<TPCompletedWorkout> workouts = TPFetchController.shared().loadNotSyncedWorkouts(clientId, false);

        if (workouts.size() > 0) {
            TPCompletedWorkout completedWorkout = workouts.get(0);
            TPClientWorkout clientWorkout = TPFetchController.shared().loadClientWorkout(completedWorkout);
            return new Pair<>(completedWorkout, clientWorkout);
        } else {
            return new Pair<>(null, null);
        }
    }

    /**
     * Same lookup as loadIncompleteWorkout but returns only the client workout, or null when
     * nothing is stored.
     */
    protected TPClientWorkout getIncompleteWorkout(int clientId) {
        ArrayList<TPCompletedWorkout> workouts = TPFetchController.shared().loadNotSyncedWorkouts(clientId, false);

        if (workouts.size() > 0) {
            TPCompletedWorkout completedWorkout = workouts.get(0);
            return TPFetchController.shared().loadClientWorkout(completedWorkout);
        } else {
            return null;
        }
    }

    /**
     * Forwards the workout to the local store with no result.
     */
    protected void saveNotSynced(TPCompletedWorkout tpCompletedWorkout) {
        TPFetchController.shared().saveNotSynced(tpCompletedWorkout);
    }

    /**
     * Links the set to its completed exercise and workout ids, which are forwarded as given.
     */
    protected void saveNotSynced(TPCompletedSet tpCompletedSet, int completedExerciseId, int completedWorkoutId) {
        TPFetchController.shared().saveNotSynced(tpCompletedSet, completedExerciseId, completedWorkoutId);
    }

    /**
     * The result is read as a row count. -1 and any count above 1 are logged, while 0 and 1 are
     * not. The user's string form is added to the log and reads "null" after logout.
     */
    protected void updateClient(String clientNote, ETPFeedback feedback, TPAbstractExercise exercise) {
        int updateResult = TPFetchController.shared().updateClient(clientNote, feedback, exercise);
        if (updateResult == -1)
            TPUtility.logErrorInCrashlytics("Bad app", "Didn't update the local completed exercise on DB");
        else if (updateResult > 1)
            TPUtility.logErrorInCrashlytics("Critical error"
                    , "more than one row updated, for exercise, user info: " + user);
    }

    /**
     * The local row is completed first, and a bad row count is only logged, not treated as a
     * failure. When offline, onSuccess is called at once and the workout stays stored. In this
     * class, checkNotSyncedWorkouts, which setupController runs, is the path that sends it later.
     */
    protected void endWorkout(final TPCompletedWorkout tpCompletedWorkout, final IDefaultTPController callback) {
        int i = TPFetchController.shared().completeLocalWorkout(tpCompletedWorkout);
        if (i == -1)
            TPUtility.logErrorInCrashlytics("Bad app", "No Workout Updated");
        else if (i > 1)
            TPUtility.logErrorInCrashlytics("Critical error"
                    , "more than one row updated, for completed workout, user info: " + user);

        if (TPFetchController.shared().hasInternetConnection()) {
            TPFetchController.shared().sendWorkoutToServer(tpCompletedWorkout, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    // After a failed send the local row is kept, so it can be sent again later.
                    if (error != null)
                        callback.onFail(error);
                    else {
                        // This removes only the workout just sent.
                        TPFetchController.shared().deleteCompletedWorkout(tpCompletedWorkout.getClientWorkoutId());
                        callback.onSuccess();
                    }
                }
            });
        } else
            callback.onSuccess();
    }

    /**
     * Sends every workout without waiting for earlier sends. Each completion either logs the error
     * and keeps the row, or deletes the row by its client workout id.
     */
    private void sync(ArrayList<TPCompletedWorkout> workouts) {
        for (final TPCompletedWorkout workout : workouts)
            TPFetchController.shared().sendWorkoutToServer(workout, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error != null)
                        TPUtility.logErrorInCrashlytics("Bad app", "Failed to send workout to server. More information: " + error.toString());
                    else {
                        TPFetchController.shared().deleteCompletedWorkout(workout.getClientWorkoutId());
                    }
                }
            });
    }

    /**
     * Passes -1 as the client id and true as the flag, unlike the per-client lookups, which pass
     * false.
     */
    private ArrayList<TPCompletedWorkout> loadNotSyncedCompleteWorkouts() {
        return TPFetchController.shared().loadNotSyncedWorkouts(-1, true);
    }

    /**
     * The stored workouts are loaded on the caller's thread, and only the sending moves to a new
     * thread. When offline or when nothing is stored, nothing happens and no retry is scheduled
     * here.
     */
    private void checkNotSyncedWorkouts() {
        if (TPFetchController.shared().hasInternetConnection()) {
            final ArrayList<TPCompletedWorkout> workouts = loadNotSyncedCompleteWorkouts();
            if (workouts.size() > 0) {
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        sync(workouts);
                    }
                });
                thread.start();
            }
        }
    }

    /**
     * Unsent workouts are deleted along with clients, past results, programs and custom data, so
     * anything that sync or endWorkout has not delivered is lost.
     */
    protected void clearDatabaseUserData() {
        TPFetchController.shared().deleteNotSyncedWorkouts();
        TPFetchController.shared().deleteTrainerClients();
        TPFetchController.shared().deleteAllPastResults();
        TPFetchController.shared().deleteAllClientPrograms();
        TPFetchController.shared().deleteAllCustomData();
    }

    /**
     * Same row-count logging as endWorkout. The local update is not followed by a send.
     */
    public void updateTotalValuesForLocalWorkout(TPCompletedWorkout tpCompletedWorkout) {
        int i = TPFetchController.shared().updateTotalValuesForLocalWorkout(tpCompletedWorkout);
        if (i == -1)
            TPUtility.logErrorInCrashlytics("Bad app", "No Workout Updated");
        else if (i > 1)
            TPUtility.logErrorInCrashlytics("Critical error"
                    , "more than one row updated, for completed workout, user info: " + user);
    }

    /**
     * The end date is forwarded as given. -1 and any count above 1 are logged, and nothing is
     * reported to the caller.
     */
    public void endSessionForLocal(TPCompletedWorkout tpCompletedWorkout, Date date) {
        int i = TPFetchController.shared().endSessionForLocal(tpCompletedWorkout, date);
        if (i == -1)
            TPUtility.logErrorInCrashlytics("Bad app",
                    "No Workout Updated with end session value.");
        else if (i > 1)
            TPUtility.logErrorInCrashlytics("Critical error",
                    "more than one row updated, for completed workout, user info:" + user);
    }

    /**
     * Same row-count logging as updateClient, but for the completed exercise row.
     */
    public void updateCompleted(TPCompletedExercise tpCompletedExercise) {
        int updateResult = TPFetchController.shared().updateCompleted(tpCompletedExercise);
        if (updateResult == -1)
            TPUtility.logErrorInCrashlytics("Bad app", "Didn't update the local completed exercise on DB");
        else if (updateResult > 1)
            TPUtility.logErrorInCrashlytics("Critical error"
                    , "more than one row updated, for completed exercise, user info: " + user);
    }

    /**
     * Passes the result on as a raw ArrayList without local checks.
     */
    protected void getClientAssessment(final IClientAssessmentTPController callback) {
        TPFetchController.shared().getClientAssessment(new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess((ArrayList) object);
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Device name, id and platform are read synchronously on the caller's thread before the
     * request. The id comes from the context's content resolver.
     */
    public void registerForPushNotifications(String registrationId, final IDefaultTPController callback) {
        String deviceName = TPUtility.getDeviceName();
        String deviceUUID = TPUtility.getDeviceID(TPFetchController.shared().getContext().getContentResolver());
        String devicePlatform = TPUtility.getDevicePlatform();

        TPFetchController.shared().registerForPushNotifications(registrationId, deviceName, deviceUUID, devicePlatform, new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess();
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * Each filter getter returns TPFetchController's pair of tags and text unchanged.
     */
    protected Pair<ArrayList<TPWorkoutTag>, String> getFitnessLevelFilters() {
        return TPFetchController.shared().getFitnessLevelFilters();
    }

    protected Pair<ArrayList<TPWorkoutTag>, String> getFacilitiesFilters() {
        return TPFetchController.shared().getFacilitiesFilters();
    }

    protected Pair<ArrayList<TPWorkoutTag>, String> getWorkoutTimeFilters() {
        return TPFetchController.shared().getWorkoutTimeFilters();
    }

    protected Pair<ArrayList<TPWorkoutTag>, String> getFreeWorkoutFilters() {
        return TPFetchController.shared().getFreeWorkoutFilters();
    }

    protected Pair<ArrayList<TPWorkoutTag>, String> getWorkoutTypeFilters() {
        return TPFetchController.shared().getWorkoutTypeFilters();
    }

    /**
     * showAll is forwarded as given.
     */
    protected Pair<ArrayList<TPWorkoutTag>, String> getWorkoutEquipmentFilters(boolean showAll) {
        return TPFetchController.shared().getWorkoutEquipmentFilters(showAll);
    }

    /**
     * A clientId of -1 gives parameterMissing before any request.
     */
    protected void fetchClientProfile(int clientId, final IClientProfileTPController callback) {
        if (clientId == -1)
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().fetchClientProfile(clientId, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess((TPClient) object);
                    else
                        callback.onFail(error);
                }
            });
        }
    }

    /**
     * A numeric id of -1 gives parameterMissing. When the image fetch fails, neither onSuccess nor
     * onFail is called, so the callback may never fire.
     */
    protected void fetchAvatar(TPClient client, Date fetchDate, final IDefaultTPController callback) {
        if (client.getNumericID() == -1)
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            TPFetchController.shared().fetchAvatar(client, fetchDate, new IFetchImageTPController() {
                @Override
                public void onComplete(TPEnums.TPExerciseControllerErrors error, TPClient client) {
                    if (error == null)
                        callback.onSuccess();
                }
            });
        }
    }

    /**
     * The company comes from TrainerPlus.shared(), not from this controller's company field.
     */
    protected ArrayList<TPExerciseMap> getFreeTagFilterOption() {
        return TPFetchController.shared().getFreeTagFilterOption(TrainerPlus.shared().company());
    }

    /**
     * The parameters themselves are reassigned with trimmed and capitalized values.
     * TPFetchController receives them names first, unlike signUpAsTrainer, which sends the email
     * first.
     */
    protected void signUpAsLead(String firstName, String lastName, String email, String password, final IDefaultTPController callback) {
        firstName = TPUtility.capitalizeName(firstName.trim());
        lastName = TPUtility.capitalizeName(lastName.trim());
        email = email.trim();
        password = password.trim();


        if (firstName.isEmpty() || lastName.isEmpty()
                || email.isEmpty() || password.isEmpty())
            callback.onFail(TPEnums.TPErrors.parameterMissing);
        else {
            if (!TPUtility.isValidEmail(email))
                callback.onFail(TPEnums.TPErrors.emailNotValid);
            else {
                TPFetchController.shared().signUpAsLead(firstName, lastName, email, password, new ITPFetchController() {
                    @Override
                    public void onComplete(Object object, TPEnums.TPErrors error) {
                        if (error == null)
                            callback.onSuccess();
                        else
                            callback.onFail(error);
                    }
                });
            }
        }
    }

    /**
     * Values are not trimmed and the email format is not checked, so only empty strings and planId
     * == -1 give parameterMissing. On success the cast result is a TPUserProfile.
     */
    public void subscribeLeadToPlan(String email, int planId, String token, final ITPSubscribeLeadToPlan callback) {
        if (!email.isEmpty() && !token.isEmpty() && planId != -1) {
            TPFetchController.shared().subscribeLeadToPlan(email, planId, token, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess((TPUserProfile) object);
                    else
                        callback.onFail(error);
                }
            });
        } else
            callback.onFail(TPEnums.TPErrors.parameterMissing);
    }

    /**
     * Shares the subscribe callback type and passes the updated TPUserProfile to onSuccess.
     */
    public void cancelLeadSubscription(final ITPSubscribeLeadToPlan callback) {
        TPFetchController.shared().cancelLeadSubscription(new ITPFetchController() {
            @Override
            public void onComplete(Object object, TPEnums.TPErrors error) {
                if (error == null)
                    callback.onSuccess((TPUserProfile) object);
                else
                    callback.onFail(error);
            }
        });
    }

    /**
     * A synchronous local lookup that returns whatever TPFetchController yields, which may be
     * nothing.
     */
    protected TPCompletedWorkout loadPreviousCompletedWorkout(int clientId, int clientWorkoutId) {
        return TPFetchController.shared().loadPreviousCompletedWorkout(clientId, clientWorkoutId);
    }

    /**
     * Both ids must differ from -1. Otherwise parameterMissing is reported without a request.
     */
    protected void fetchLatestCompletedWorkout(int clientId, int currentClientWorkoutId, final ILatestCompletedWorkoutTPController callback) {
        if ((clientId != -1) && (currentClientWorkoutId != -1)) {
            TPFetchController.shared().fetchLatestCompletedWorkout(clientId, currentClientWorkoutId, new ITPFetchController() {
                @Override
                public void onComplete(Object object, TPEnums.TPErrors error) {
                    if (error == null)
                        callback.onSuccess((TPCompletedWorkout) object);
                    else
                        callback.onFail(error);
                }
            });
        } else
            callback.onFail(TPEnums.TPErrors.parameterMissing);
    }

}

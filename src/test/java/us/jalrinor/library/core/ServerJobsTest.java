/*
 * Drives the TrainerPlus calls that reach a server, against BackendServer listening on a port of
 * 127.0.0.1. setUp starts that server, nulls the two library singletons by reflection, builds
 * Prefs, marks new exercises as already checked, sets the device id, then calls setup and
 * fetchExercises(false); tearDown nulls the singletons again. Replies arrive on callbacks, so each
 * call fills an Answer, and ok() or failure() waits by running the main looper until the Answer is
 * done, then asserts which way the call went. Tests that change an account first make a new lead
 * with newLead. What the server stored is read through BackendServer.data() while holding its
 * class lock.
 */
package us.jalrinor.library.core;

import android.app.Application;
import android.content.ContextWrapper;
import android.os.Looper;
import android.provider.Settings;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.pixplicity.easyprefs.library.Prefs;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.Callable;

import stubs.backend.BackendServer;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPLoginInfo;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The library's server jobs, through TrainerPlus, against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ServerJobsTest {

    /**
     * The ANDROID_ID set in setUp; the server files favourites under the deviceID it receives, and
     * the favourite test reads them back under this key.
     */
    private static final String DEVICE = "test-device";
    /**
     * Static, so it keeps rising across tests. Together with nanoTime it keeps each lead's e-mail
     * new, which matters because the server keeps its users for the whole JVM and rejects an
     * e-mail that is already registered.
     */
    private static int leads;

    /**
     * The base URL that start() returned; the photo test fetches the uploaded file from it
     * directly.
     */
    private String server;

    @Before
    public void setUp() throws Exception {
        // start() runs first so the exerguide.server and exerguide.media system properties are set
        // before the library is used. It opens the server only on its first call; later calls only
        // set the properties again.
        server = BackendServer.start();
        restartLibrary();
        Application app = RuntimeEnvironment.getApplication();
        new Prefs.Builder().setContext(app).setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(app.getPackageName()).setUseDefaultSharedPreference(true).build();
        // New exercises count as checked just now, so fetchExercises stays off the network.
        Prefs.putString("lastNewExerciseDate", TPUtility.convertDateToString(new Date()));
        // The device id the server keeps favourites under; Robolectric leaves it unset.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, DEVICE);
        // The empty token means no account is signed in at the start of each test.
        TrainerPlus.shared().setup(app, TPEnums.PartnerCompany.trainerPlus, "");
        TrainerPlus.shared().fetchExercises(false);
    }

    /**
     * Leaves no token, lists or caches behind for the next test.
     */
    @After
    public void tearDown() throws Exception {
        restartLibrary();
    }

    @Test
    public void clientSignsIn() {
        // ok() waits for the callback, fails the test if onFail ran, and returns the TPLoginInfo
        // that was passed to onSuccess.
        TPLoginInfo info = (TPLoginInfo) ok(login("casey.client@exerguide.example", "casey-pass-1"));

        assertEquals(101, info.getNumericID());
        assertEquals("Casey", info.getFirstName());
        assertEquals(TPUserProfile.UserType.client, info.getProfile().getUserType());
        assertFalse(info.isTempPassword());
        assertTrue(info.getSettings().isEmailReports());
    }

    @Test
    public void independentTrainerGetsHisClientsAndTheirTrainersExercises() throws Exception {
        TPLoginInfo info = (TPLoginInfo) ok(login("indy.trainer@exerguide.example", "indy-pass-1"));
        assertEquals(TPUserProfile.UserType.independent, info.getProfile().getUserType());

        // getClientList takes its own listener type, so this anonymous ITPClientList forwards to
        // the Answer.
        Answer answer = new Answer();
        TrainerPlus.shared().getClientList(new ITPClientList() {
            @Override
            public void onSuccess(ArrayList<TPClient> clients) {
                answer.ok(clients);
            }

            @Override
            public void onFail(String message) {
                answer.fail(message);
            }
        });
        ArrayList<String> names = new ArrayList<>();
        // The unchecked cast holds because only onSuccess stores a list, and ok() fails before the
        // cast if onFail ran.
        for (TPClient client : (ArrayList<TPClient>) ok(answer)) {
            names.add(client.getFullName());
            // The server's view() adds trainer_name, made from the trainer's first and last names,
            // to each client.
            assertEquals("Indy Trainer", client.getTrainerName());
        }
        // The server's clients call walks its user list in order and keeps every user whose
        // trainer_id matches, archived users included, so this order is the order of the data
        // file.
        assertEquals(Arrays.asList("Casey Client", "Tess Temp", "Archie Archived"), names);
        // His custom exercise is fetched after the list and stored.
        waitFor(() -> TPFetchController.shared().customExerciseExist(5001));
    }

    @Test
    public void wrongPasswordFails() {
        Answer answer = login("casey.client@exerguide.example", "not-her-password");

        // The server answers a wrong password with status 400 and errorCode 4; the library must
        // report this as loginInvalidData.
        assertEquals(TPEnums.TPErrors.loginInvalidData, failure(answer));
    }

    @Test
    public void forgotPasswordMailsAKnownAddressOnly() {
        // Answer records the string ok when the success callback has no value, and that string is
        // what the first assertion compares.
        assertEquals("ok", ok(forgotPassword("casey.client@exerguide.example")));
        // outbox() returns the server's outbox as JSON text, so contains() finds the address
        // anywhere in the mails stored.
        assertTrue(outbox().contains("casey.client@exerguide.example"));

        // An unknown address gets status 400 with errorCode 4 from the server. The test expects
        // genericError, and expects that error's toString to give the server's text.
        assertEquals(TPEnums.TPErrors.genericError, failure(forgotPassword("nobody@exerguide.example")));
        assertEquals("No account uses this e-mail address.", TPEnums.TPErrors.genericError.toString());
    }

    @Test
    public void newTagsAndExercisesLandInTheDatabaseAndTheList() throws Exception {
        // Nobody is signed in, so the library signs in with its demo account first.
        TrainerPlus.shared().fetchNewExercises();

        // waitFor polls until exercise 14 is both found by getExercise and listed by
        // cacheExercises; ids 12 and 13 are checked only after that.
        waitFor(() -> TrainerPlus.shared().getExercise(14) != null && cachedServerIds().contains(14));
        assertTrue(cachedServerIds().containsAll(Arrays.asList(12, 13)));
        // One new tag is checked in each filter list (keywords, equipment, muscles and
        // environment), each by id, map type and category.
        assertTrue(TrainerPlus.shared().getKeywordFilterOptions().contains(new TPExerciseMap(295, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.rootName)));
        assertTrue(TrainerPlus.shared().getEquipmentFilterOptions().contains(new TPExerciseMap(6, TPExerciseMap.MapType.medium, TPExerciseMap.Category.Functional)));
        assertTrue(TrainerPlus.shared().getMusclesFilterOptions().contains(new TPExerciseMap(11, TPExerciseMap.MapType.primaryMuscle, TPExerciseMap.Category.arms)));
        assertTrue(TrainerPlus.shared().getEnvironmentFilterOptions().contains(new TPExerciseMap(4, TPExerciseMap.MapType.environment, TPExerciseMap.Category.common)));
        // The new exercise's maps point at the new tags.
        assertTrue(TrainerPlus.shared().getExercise(13).getExerciseMaps().contains(new TPExerciseMap(295, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.rootName)));
    }

    @Test
    public void favouriteReachesTheServerTenSecondsAfterTheAdd() throws Exception {
        TPExercise row = TrainerPlus.shared().getExercise(3);
        TrainerPlus.shared().addFavourite(row);
        // Right after the add, the object id is among those waiting to be synced.
        assertTrue(TPFetchController.shared().checkSyncFavExercises().contains(row.getObjectId()));
        // A favourite taken back before the sync is not sent.
        TPExercise undone = TrainerPlus.shared().getExercise(4);
        TrainerPlus.shared().addFavourite(undone);
        TrainerPlus.shared().removeFavourite(undone);

        // This advances the main looper's clock by ten seconds and runs whatever was posted with a
        // delay up to then, without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));

        // The send completes through callbacks, so the test polls until nothing is left waiting to
        // be synced.
        waitFor(() -> TPFetchController.shared().checkSyncFavExercises().isEmpty());
        // The server's threads change data while holding the BackendServer class lock, so the test
        // reads it under the same lock.
        synchronized (BackendServer.class) {
            JsonArray favourites = BackendServer.data().getAsJsonObject("favorites").getAsJsonArray(DEVICE);
            assertTrue(favourites.contains(new JsonPrimitive(row.getObjectId())));
            assertFalse(favourites.contains(new JsonPrimitive(undone.getObjectId())));
        }
    }

    @Test
    public void programRequestReachesTheServerAndClearsTheList() {
        // Exercises 2 and 5 are added in that order, and the server must store their ids as [2,5].
        TrainerPlus.shared().addRequestWorkout(TrainerPlus.shared().getExercise(2));
        TrainerPlus.shared().addRequestWorkout(TrainerPlus.shared().getExercise(5));

        Answer answer = new Answer();
        // Per the assertions below, the full name is split into the first word as first name and
        // the rest, capitalised, as last name.
        TrainerPlus.shared().sendWorkoutRequest("rae ann requester", "rae@exerguide.example", "indy.trainer@exerguide.example",
                new IDefaultTPExerciseController() {
                    @Override
                    public void onSuccess() {
                        answer.ok(null);
                    }

                    @Override
                    public void onFail(String message) {
                        answer.fail(message);
                    }
                });
        ok(answer);

        synchronized (BackendServer.class) {
            JsonArray requests = BackendServer.data().getAsJsonArray("requests");
            // requestWorkout appends each request to the server's list, so this test's request is
            // the last one.
            JsonObject request = requests.get(requests.size() - 1).getAsJsonObject();
            assertEquals("rae@exerguide.example", request.get("email").getAsString());
            assertEquals("Rae", request.get("first_name").getAsString());
            assertEquals("Ann Requester", request.get("last_name").getAsString());
            // The JSON array's toString gives compact text, so the order and the numeric form of
            // the ids are compared exactly.
            assertEquals("[2,5]", request.get("requests").toString());
        }
        // A successful send must empty both the visible list and the stored ids.
        assertTrue(TrainerPlus.shared().requestWorkoutExercises().isEmpty());
        assertTrue(TPFetchController.shared().getRequestWorkoutIds().isEmpty());
    }

    @Test
    public void workoutsAreFetchedThenServedFromTheCache() {
        // listWorkouts(3) waits for a complete list and asserts that it holds three workouts.
        ArrayList<TPWorkout> fetched = listWorkouts(3);
        assertEquals("Full Body Starter", fetched.get(0).getName());
        assertEquals(3, fetched.get(0).getExercises().size());
        assertEquals(48, fetched.get(0).getTags().get(0).getTagId());

        // Fetched just now, so the second list comes from the database.
        ArrayList<String> cached = new ArrayList<>();
        for (TPWorkout workout : listWorkouts(3)) {
            cached.add(workout.getName());
        }
        // The cached list must keep the order in which the workouts were fetched.
        assertEquals(Arrays.asList("Full Body Starter", "Gym Strength", "Home Cardio Blast"), cached);
    }

    @Test
    public void settingsNameAndPasswordAreStoredByTheServer() {
        TPLoginInfo lead = newLead();

        // The arguments false, true, true must be stored as reports off, and miscellaneous and
        // promotions on, as the assertions below check.
        ok(done(answer -> TrainerPlus.shared().updateUser(new TPUserSettings(TPUserSettings.UnitType.imperial, false, true, true), answer)));
        ok(done(answer -> TrainerPlus.shared().updateClientProfile(lead.getNumericID(), "Robin", "Renamed", answer)));
        ok(done(answer -> TrainerPlus.shared().updateUserPassword(lead.getNumericID(), "second-pass", answer)));

        // profile() reads the account back from the server with the lead's own token and numeric
        // id.
        TPClient stored = profile(lead);
        assertEquals("Renamed", stored.getLastName());
        assertTrue(stored.getSettings().isEmailMiscellaneous());
        assertTrue(stored.getSettings().isEmailPromotions());
        assertFalse(stored.getSettings().isEmailReports());
        // Signing in with the new password proves that the server stored it.
        ok(login(stored.getEmail(), "second-pass"));
    }

    @Test
    public void photoUploadIsServedAsTheAvatar() throws Exception {
        TPLoginInfo lead = newLead();
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // The photo is the test resource avatar.jpg, copied into the app's cache directory so the
        // library uploads a real file.
        FileUtils.writeByteArrayToFile(photo, IOUtils.toByteArray(getClass().getResourceAsStream("/images/avatar.jpg")));

        // The server takes the first file part of the multipart body, saves it as photo_<id>_<n>
        // and sets the user's photo to that name plus .jpg.
        ok(done(answer -> TrainerPlus.shared().updateClientPhoto(lead.getNumericID(), photo, answer)));

        String name = profile(lead).getUserPhoto();
        // The URL adds .jpg to the name, so getUserPhoto must give the name without its extension,
        // or the server will not find the file.
        byte[] served = IOUtils.toByteArray(new URL(server + "/media/" + name + ".jpg"));
        // The bytes served must equal the uploaded file byte for byte.
        assertTrue(Arrays.equals(FileUtils.readFileToByteArray(photo), served));
        assertTrue(TrainerPlus.shared().getAvatarForClient(lead.getNumericID()).exists());
    }

    @Test
    public void leadSignsUpAndThenSignsIn() {
        TPLoginInfo lead = newLead();

        assertEquals(TPUserProfile.UserType.lead, lead.getProfile().getUserType());
        assertEquals("Robin", lead.getFirstName());
    }

    @Test
    public void subscriptionIsAnsweredUnpaid() {
        TPLoginInfo lead = newLead();

        Answer subscribe = new Answer();
        // The server answers subscribe_lead with 402 when a plan id is sent and 400 when none is,
        // so this call has to fail either way.
        TrainerPlus.shared().subscribeLeadToPlan("monthly", lead.getNumericID(), "WELCOME", subscribe(subscribe));
        failure(subscribe);
        Answer cancel = new Answer();
        // The server's cancel_lead_plan sets the profile's data status to canceled and returns the
        // profile; the library must then report no active plan.
        TrainerPlus.shared().cancelLeadSubscription(subscribe(cancel));
        assertFalse(((TPUserProfile) ok(cancel)).hasActivePlan());
        // Reading the profile again must show no premium for the trainerPlus partner.
        assertFalse(profile(lead).getProfile().hasPremium(TPEnums.PartnerCompany.trainerPlus));
    }

    // ---- Helpers ----

    /**
     * A fresh library, as in a new process: its singletons keep the token and the cached lists.
     */
    private static void restartLibrary() throws Exception {
        // Each class needs a private static field named exactly instance; if it is missing,
        // getDeclaredField throws NoSuchFieldException and the test errors out.
        for (Class<?> type : new Class<?>[]{TrainerPlus.class, TPFetchController.class}) {
            Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /**
     * A new lead, signed up and signed in (so the library holds its token).
     */
    private TPLoginInfo newLead() {
        // The local part joins the counter and nanoTime, so two leads never share an e-mail, even
        // across test runs against the same server data.
        String email = "robin" + (++leads) + "." + System.nanoTime() + "@exerguide.example";
        // Sign-up has to succeed before the login with the same password returns the TPLoginInfo
        // whose token and numeric id the tests use.
        ok(done(answer -> TrainerPlus.shared().signUpAsLead("robin", "lead", email, "first-pass", answer)));
        return (TPLoginInfo) ok(login(email, "first-pass"));
    }

    private TPClient profile(TPLoginInfo user) {
        Answer answer = new Answer();
        // The user's own token and id are passed. The server's client_profile serves a client only
        // to that client or to their trainer.
        TrainerPlus.shared().checkClientProfile(user.getToken(), user.getNumericID(), false, new ITPCheckClientProfile() {
            @Override
            public void onSuccess(Object found) {
                answer.ok(found);
            }

            @Override
            public void onFail(TPEnums.TPErrors error) {
                answer.fail(error);
            }
        });
        // The cast assumes the library builds a TPClient for a client account.
        return (TPClient) ok(answer);
    }

    private ArrayList<TPWorkout> listWorkouts(int count) {
        Answer answer = new Answer();
        TrainerPlus.shared().listExerGuideWorkouts(new IListExerGuideWorkoutController() {
            @Override
            public void onSuccess(ArrayList<TPWorkout> workouts, int size) {
                // The network path calls back once per workout parsed.
                if (workouts.size() == size) {
                    // The copy is a snapshot of the list as it stands once it is complete.
                    answer.ok(new ArrayList<>(workouts));
                }
            }

            @Override
            public void onFail(TPEnums.TPErrors error) {
                answer.fail(error);
            }
        });
        ArrayList<TPWorkout> workouts = (ArrayList<TPWorkout>) ok(answer);
        // Checking the count here makes a short list fail inside the helper.
        assertEquals(count, workouts.size());
        return workouts;
    }

    private Answer login(String email, String password) {
        // The method returns at once with an Answer that the callback fills later; callers pass it
        // to ok() or failure() to wait for it.
        Answer answer = new Answer();
        TrainerPlus.shared().login(email, password, new ITPLogin() {
            @Override
            public void onSuccess(TPLoginInfo loginInfo) {
                answer.ok(loginInfo);
            }

            @Override
            public void onFail(TPEnums.TPErrors error) {
                answer.fail(error);
            }
        });
        return answer;
    }

    private Answer forgotPassword(String email) {
        // Answer itself can be the callback because it implements ITPForgotPassword.
        return done(answer -> TrainerPlus.shared().forgotPassword(email, answer));
    }

    private static ITPSubscribeLeadToPlan subscribe(Answer answer) {
        // ITPSubscribeLeadToPlan hands over a TPUserProfile, which Answer's own onSuccess() cannot
        // take, so this adapter forwards it to ok().
        return new ITPSubscribeLeadToPlan() {
            @Override
            public void onSuccess(TPUserProfile profile) {
                answer.ok(profile);
            }

            @Override
            public void onFail(TPEnums.TPErrors error) {
                answer.fail(error);
            }
        };
    }

    /**
     * Starts a call that reports to Answer directly and returns without waiting.
     */
    private static Answer done(Call call) {
        Answer answer = new Answer();
        call.start(answer);
        return answer;
    }

    /**
     * Collects the server ids of the cached list, in list order.
     */
    private static ArrayList<Integer> cachedServerIds() {
        ArrayList<Integer> ids = new ArrayList<>();
        for (TPExercise exercise : TrainerPlus.shared().cacheExercises()) {
            ids.add(exercise.getServerId());
        }
        return ids;
    }

    private static String outbox() {
        synchronized (BackendServer.class) {
            // The outbox is turned to text while the lock is held, so server threads cannot change
            // it during the read.
            return BackendServer.data().getAsJsonArray("outbox").toString();
        }
    }

    /**
     * Waits for the callback, fails with the error in the message if onFail ran, and otherwise
     * returns the success value, or the string ok when there was none.
     */
    private static Object ok(Answer answer) {
        waitFor(() -> answer.done);
        assertFalse("failed: " + answer.value, answer.failed);
        return answer.value;
    }

    /**
     * The mirror of ok(): fails if the call succeeded, and returns what was passed to onFail,
     * either a TPErrors or a message string.
     */
    private static Object failure(Answer answer) {
        waitFor(() -> answer.done);
        assertTrue("succeeded: " + answer.value, answer.failed);
        return answer.value;
    }

    /**
     * Runs the main looper, where Volley delivers its replies, until the condition holds (20 s at
     * most).
     */
    private static void waitFor(Callable<Boolean> condition) {
        // The deadline is 20000 ms from the first check.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                // The timeout is checked only while the condition is still false, so a condition
                // met late still passes.
                assertTrue("timed out", System.currentTimeMillis() < end);
                // idle() runs the main-looper tasks that are due now; the short sleep gives the
                // server and Volley threads time before the next check.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (Exception e) {
            // Exceptions from the condition or the sleep become an AssertionError. The timeout's
            // own AssertionError is an Error, not an Exception, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /**
     * A call that reports to a callback with onSuccess() and onFail(TPErrors).
     */
    private interface Call {
        void start(Answer answer);
    }

    /**
     * What a callback was given, from whichever thread it ran on.
     */
    private static class Answer implements ITPForgotPassword, ITPUpdateNotification, ITPUpdatePhoto,
            ITPUpdateClientProfile, ITPUpdatePassword, ITPSignUpTrainer {
        /**
         * The fields are volatile because callbacks may set them on another thread while waitFor
         * reads them on the test thread.
         */
        volatile boolean done;
        volatile boolean failed;
        volatile Object value;

        void ok(Object result) {
            // value is written before the volatile done, so a reader that sees done also sees
            // value; a null result becomes the string ok, so that ok() always has something to
            // return.
            value = result == null ? "ok" : result;
            done = true;
        }

        void fail(Object error) {
            // failed is written before done for the same reason, so failure() never sees done
            // without the right outcome.
            value = error;
            failed = true;
            done = true;
        }

        @Override
        public void onSuccess() {
            ok(null);
        }

        @Override
        public void onFail(TPEnums.TPErrors error) {
            fail(error);
        }
    }
}

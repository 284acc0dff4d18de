/*
 * Connects the app's screens to three stores: a local exercise database (TPExerciseDatabase), a
 * TPConnection whose request objects run on a Volley RequestQueue, and folders under the app's
 * private files for exercise pictures, GIFs and avatars. shared() hands out one instance, and
 * setUpTPFetchController must run before anything else because it creates the database,
 * connection, queue and folders the other methods use. Network methods give TPConnection an
 * anonymous callback, turn the reply into model objects or a TPErrors value, often write the
 * result to the database, and report through onComplete(result, error) with one side null. Filter
 * and tag lists are read from the database on first use and kept in memory until a matching clear
 * method empties them. Flags, user info and the last workout fetch time pass through
 * TPSharedPreferencesController or Prefs.
 */
package us.jalrinor.library.core;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Pair;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.pixplicity.easyprefs.library.Prefs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.core.fetch.delegate.IGifFetch;
import us.jalrinor.library.core.fetch.delegate.ITPConnectionFetchGifImage;
import us.jalrinor.library.core.fetch.delegate.ITPConnectionPostFavourite;
import us.jalrinor.library.model.ETPFeedback;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPAbstractSet;
import us.jalrinor.library.model.TPAppTraining;
import us.jalrinor.library.model.TPAssessmentProtocol;
import us.jalrinor.library.model.TPAssessmentTemplate;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPClientExercise;
import us.jalrinor.library.model.TPClientProgram;
import us.jalrinor.library.model.TPClientSet;
import us.jalrinor.library.model.TPClientWorkout;
import us.jalrinor.library.model.TPCompletedAssessment;
import us.jalrinor.library.model.TPCompletedExercise;
import us.jalrinor.library.model.TPCompletedSet;
import us.jalrinor.library.model.TPCompletedWorkout;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPExerciseMap.Category;
import us.jalrinor.library.model.TPExerciseMap.MapType;
import us.jalrinor.library.model.TPLoginInfo;
import us.jalrinor.library.model.TPProtocolGroup;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPTrainer;
import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.model.TPWorkoutTag.TagCategory;
import us.jalrinor.library.utility.TPCrashlytics.CrashLyticsParameters;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPEnums.PartnerCompany;
import us.jalrinor.library.utility.TPEnums.TPErrors;
import us.jalrinor.library.utility.TPEnums.TPExerciseControllerErrors;
import us.jalrinor.library.utility.TPEnums.TPExerciseErrors;

import static us.jalrinor.library.utility.TPUtility.convertDateToString;
import static us.jalrinor.library.utility.TPUtility.logErrorInCrashlytics;
import static us.jalrinor.library.utility.TPUtility.readDate;

/**
 * The class is package-private and its members are protected or private, so only code in
 * us.jalrinor.library.core and subclasses can call it; the public sendWorkoutToServer is still
 * limited by the class's own visibility.
 */
class TPFetchController {
  /**
   * Tag used when database or file operations fail; failures found while parsing server replies
   * are mostly logged under the tag "Bad app" instead.
   */
  private static final String ERROR_TAG = "TPFetchController Class";
  /**
   * Starts as an empty string, so isTokenEmpty is true until setUser stores the token from a login
   * reply; checkLatestExerciseAddition sends no request while it is empty.
   */
  private String userToken = "";
  private Context context;
  private TPExerciseDatabase exerciseDatabase;
  private TPConnection connection;
  private RequestQueue requestQueue;
  /**
   * The five folders are set by setUpTPFetchController under getFilesDir: mobile_jpgs and
   * mobile_gifs for default exercise media, custom_jpgs and custom_gifs for custom exercises and
   * for second download attempts, and clients for avatars of clients and trainers named by numeric
   * id.
   */
  private File mediaJpegStorageDir;
  private File mediaGifStorageDir;
  private File customJpegStorageDir;
  private File customGifStorageDir;
  private File clientAvatarStorageDir;
  private TPSharedPreferencesController tpSharedPreferencesController;

  /**
   * Wait time in seconds: 6 * 60 * 60 = 21600 s, six hours. listExerGuideWorkouts serves workouts
   * from the database while the last fetch is younger than this, and asks the server once it is
   * older.
   */
  private int kFETCH_NEW_WORKOUTS_WAIT_TIME = 6 * 60 * 60;
  /**
   * Prefs key for the convertDateToString text of the moment workouts were last fetched;
   * fetchListExerGuideWorkouts writes it and listExerGuideWorkouts reads it back with readDate.
   */
  private final String kLAST_WORKOUT_FETCH = "lastWorkoutFetch";

  /**
   * Set once by shared() and kept for the life of the process, so the database, queue and caches
   * below are shared by every caller.
   */
  private static TPFetchController instance;

  /**
   * Filter caches. A getter fills its list from the database when it finds it empty and then
   * returns that same list object until the matching clear method runs. An empty database result
   * leaves the list empty, so the next call queries again.
   */
  private ArrayList<TPExerciseMap> cacheExerciseMapMedium = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseMapEnvironment = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseMapMuscles = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseMapKeywords = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseFocus = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseForce = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseRootName = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseFMS = new ArrayList<>();
  private ArrayList<TPExerciseMap> cacheExerciseFreeTag = new ArrayList<>();

  /**
   * Workout tag caches with the same lazy rule as the filter caches. The descriptions that go with
   * them are not cached and are read from the database on every call.
   */
  private ArrayList<TPWorkoutTag> fitnessLevelTagList = new ArrayList<>();
  private ArrayList<TPWorkoutTag> facilitiesTagList = new ArrayList<>();
  private ArrayList<TPWorkoutTag> workoutTimeTagList = new ArrayList<>();
  private ArrayList<TPWorkoutTag> workoutEquipmentTagList = new ArrayList<>();
  private ArrayList<TPWorkoutTag> workoutTypeTagList = new ArrayList<>();
  private ArrayList<TPWorkoutTag> workoutFreeTagList = new ArrayList<>();

  /**
   * Does nothing, so every collaborator field stays null and every folder stays unset until
   * setUpTPFetchController runs.
   */
  protected TPFetchController() {
  }

  /**
   * Returns the single instance and creates it on the first call. The new instance can't do any
   * work until setUpTPFetchController has been given a Context.
   */
  protected static TPFetchController shared() {
    if (instance == null) {
      instance = new TPFetchController();
    }
    return instance;
  }

  protected Context getContext() {return context;}

  /**
   * Stores the context and builds the collaborators in order: preferences controller, database,
   * connection, Volley queue, then the five folders. Returns true once all exist. An IOException
   * inside the try is logged and gives false, and any field after the failing step stays null. The
   * preferences controller is built before the try, so preference methods still work after a
   * failed setup. Calling this again replaces every collaborator, including the request queue.
   */
  protected boolean setUpTPFetchController(Context context) {
    this.context = context;
    tpSharedPreferencesController = new TPSharedPreferencesController(context);

    try {
      exerciseDatabase = new TPExerciseDatabase(context);

      connection = new TPConnection();

      requestQueue = Volley.newRequestQueue(context);

      // Each path is getFilesDir plus a folder name, so for example mobile_gifs sits directly
      // inside the app's private files folder.
      mediaJpegStorageDir = new File(context.getFilesDir() + "/mobile_jpgs/");
      mediaGifStorageDir = new File(context.getFilesDir() + "/mobile_gifs/");
      customJpegStorageDir = new File(context.getFilesDir() + "/custom_jpgs/");
      customGifStorageDir = new File(context.getFilesDir() + "/custom_gifs/");
      clientAvatarStorageDir = new File(context.getFilesDir() + "/clients/");

      // Missing folders are created here. A failed mkdirs is only logged inside checkDirectory, so
      // setup still returns true, and later writes into that folder fail at write time.
      checkDirectory(mediaJpegStorageDir);
      checkDirectory(mediaGifStorageDir);
      checkDirectory(customJpegStorageDir);
      checkDirectory(customGifStorageDir);
      checkDirectory(clientAvatarStorageDir);
      return true;
    } catch (IOException exception) {
      logErrorInCrashlytics(exception);
      return false;
    }
  }

  /**
   * Creates the folder and any missing parents if it doesn't exist yet. An existing folder is left
   * as it is, and a failed mkdirs is logged under ERROR_TAG without throwing.
   */
  private void checkDirectory(File directory) {
    if (!directory.exists()) {
      if (!directory.mkdirs()) {
        logErrorInCrashlytics(ERROR_TAG, "File Absent");
      }
    }
  }

  /**
   * True only when ConnectivityManager reports an active network that is connected or connecting.
   * Any exception, for example from a null context before setup, is logged and the result stays
   * false. Callers treat false as "use the local database" or "fail at once".
   */
  protected boolean hasInternetConnection() {
    boolean internetConnection = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
      if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
        internetConnection = true;
      }
    } catch (Exception exception) {
      logErrorInCrashlytics(exception);
    }
    return internetConnection;
  }

  /**
   * Deletes the files in all five media folders and clears Volley's response cache, so the next
   * image request can't be answered from either store.
   */
  protected void emptyImageCache() {
    emptyDirectory(mediaJpegStorageDir);
    emptyDirectory(mediaGifStorageDir);
    emptyDirectory(customJpegStorageDir);
    emptyDirectory(customGifStorageDir);
    emptyDirectory(clientAvatarStorageDir);
    requestQueue.getCache().clear();
  }

  /**
   * Adds up file sizes in bytes, recursing into subfolders; a plain file gives its own length.
   * Example: a folder with files of 100 and 300 bytes and a subfolder holding one 50-byte file
   * gives 450. A folder whose listFiles returns null counts as 0.
   */
  private long getCacheFolderSize(File file) {
    long size = 0;
    if (file.isDirectory()) {
      File[] flist = file.listFiles();
      if (flist != null) {
        // The loop calls listFiles a second time instead of iterating flist; the null check above
        // only guards the first listing.
        for (File f : file.listFiles()) {
          size += f.isFile() ? f.length() : getCacheFolderSize(f);
        }
      }
    } else {
      size = file.length();
    }
    return size;
  }

  /**
   * Turns a byte count into text. digitGroups is the whole part of log base 1024 of size and picks
   * both the divisor and the unit. Example: 1536 gives log10(1536)/log10(1024) ≈ 1.06, so group 1,
   * 1536/1024 = 1.5, "1.5 KB". 500 gives group 0, "500 B". Zero or negative sizes return "Zero KB"
   * before the logarithm, which would be undefined for them.
   */
  private String readableFolderSize(long size) {
    if (size <= 0) {
      return "Zero KB";
    }
    final String[] units = new String[]{"B", "KB", "MB", "GB", "TB"};
    int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
    // The pattern "#,##0.#" adds grouping separators and keeps at most one decimal place. For
    // example 1,500,000 bytes gives group 2 and 1,500,000/1,048,576 ≈ 1.43, printed as "1.4 MB".
    return new DecimalFormat("#,##0.#")
        .format(size / Math.pow(1024, digitGroups))
        + " " + units[digitGroups];
  }

  /**
   * Counts only the two default-media folders. The custom and avatar folders, which
   * emptyImageCache also clears, are not counted.
   */
  protected String getTotalCacheFileSize() {
    return readableFolderSize(getCacheFolderSize(mediaJpegStorageDir) + getCacheFolderSize(mediaGifStorageDir));
  }

  /**
   * Equipment filters come from the medium cache. The caller receives the cached list itself, so
   * changing it changes what every later caller gets until clearEquipmentFilterOptions.
   */
  protected ArrayList<TPExerciseMap> getEquipmentFilterOptions() {
    if (cacheExerciseMapMedium.size() == 0) {
      cacheExerciseMapMedium = exerciseDatabase.getEquipmentFilters();
    }
    return cacheExerciseMapMedium;
  }

  protected ArrayList<TPExerciseMap> getForceFilterOptions() {
    if (cacheExerciseForce.size() == 0) {
      cacheExerciseForce = exerciseDatabase.getForceFilters();
    }
    return cacheExerciseForce;
  }

  protected ArrayList<TPExerciseMap> getFocusFilterOptions() {
    if (cacheExerciseFocus.size() == 0) {
      cacheExerciseFocus = exerciseDatabase.getFocusFilters();
    }
    return cacheExerciseFocus;
  }

  protected ArrayList<TPExerciseMap> getRootNameFilterOptions() {
    if (cacheExerciseRootName.size() == 0) {
      cacheExerciseRootName = exerciseDatabase.getRootNameFilters();
    }
    return cacheExerciseRootName;
  }

  protected ArrayList<TPExerciseMap> getMusclesFilterOptions() {
    if (cacheExerciseMapMuscles.size() == 0) {
      cacheExerciseMapMuscles = exerciseDatabase.getMusclesFilters();
    }
    return cacheExerciseMapMuscles;
  }

  protected ArrayList<TPExerciseMap> getEnvironmentFilterOptions() {
    if (cacheExerciseMapEnvironment.size() == 0) {
      cacheExerciseMapEnvironment = exerciseDatabase.getEnvironmentFilters();
    }
    return cacheExerciseMapEnvironment;
  }

  protected ArrayList<TPExerciseMap> getKeywords() {
    if (cacheExerciseMapKeywords.size() == 0) {
      cacheExerciseMapKeywords = exerciseDatabase.getKeywordsFilters();
    }
    return cacheExerciseMapKeywords;
  }

  protected ArrayList<TPExerciseMap> getFMSFilterOptions() {
    if (cacheExerciseFMS.size() == 0) {
      cacheExerciseFMS = exerciseDatabase.getFMSFilters();
    }
    return cacheExerciseFMS;
  }

  /**
   * partnerCompany is used only when the cache is empty. After that the cached list is returned
   * for any partner until clearFreeTagFilterOptions empties it.
   */
  protected ArrayList<TPExerciseMap> getFreeTagFilterOption(PartnerCompany partnerCompany) {
    if (cacheExerciseFreeTag.size() == 0) {
      cacheExerciseFreeTag = exerciseDatabase.getFreeTagFilter(partnerCompany);
    }
    return cacheExerciseFreeTag;
  }

  /**
   * Each clear method empties its cached list in place rather than replacing it. A caller still
   * holding the list from a getter sees it become empty, and the next getter call reloads it from
   * the database into that same object.
   */
  protected void clearEquipmentFilterOptions() {
    cacheExerciseMapMedium.clear();
  }

  protected void clearForceFilterOptions() {
    cacheExerciseForce.clear();
  }

  protected void clearFocusFilterOptions() {
    cacheExerciseFocus.clear();
  }

  protected void clearRootNameFilterOptions() {
    cacheExerciseRootName.clear();
  }

  protected void clearMusclesFilterOptions() {
    cacheExerciseMapMuscles.clear();
  }

  protected void clearEnvironmentFilterOptions() {
    cacheExerciseMapEnvironment.clear();
  }

  protected void clearKeywordsFilterOptions() {
    cacheExerciseMapKeywords.clear();
  }

  protected void clearFMSFilterOptions() {
    cacheExerciseFMS.clear();
  }

  protected void clearFreeTagFilterOptions() {
    cacheExerciseFreeTag.clear();
  }


  /**
   * Pure pass-through to the database; the filter getters below also call it for their description
   * part.
   */
  protected String getWorkoutDescriptionBy(TagCategory tagCategory) {
    return exerciseDatabase.getWorkoutDescriptionBy(tagCategory);
  }

  /**
   * Returns the cached fitness-level tags paired with a description read fresh from the database.
   * The tag list is loaded only on the first call that finds the cache empty.
   */
  protected Pair<ArrayList<TPWorkoutTag>, String> getFitnessLevelFilters() {
    TagCategory tagCategory = TagCategory.fitnessLevel;
    if (fitnessLevelTagList.size() == 0) {
      fitnessLevelTagList = exerciseDatabase.getWorkoutTagsBy(tagCategory);
    }
    String description = exerciseDatabase.getWorkoutDescriptionBy(tagCategory);

    return new Pair<>(fitnessLevelTagList, description);
  }

  /**
   * Same pattern as the fitness-level filters, with the facility category.
   */
  protected Pair<ArrayList<TPWorkoutTag>, String> getFacilitiesFilters() {
    TagCategory tagCategory = TagCategory.facility;
    if (facilitiesTagList.size() == 0) {
      facilitiesTagList = exerciseDatabase.getWorkoutTagsBy(tagCategory);
    }
    String description = exerciseDatabase.getWorkoutDescriptionBy(tagCategory);
    return new Pair<>(facilitiesTagList, description);
  }

  /**
   * Same pattern, with the workoutTime category.
   */
  protected Pair<ArrayList<TPWorkoutTag>, String> getWorkoutTimeFilters() {
    TagCategory tagCategory = TagCategory.workoutTime;
    if (workoutTimeTagList.size() == 0) {
      workoutTimeTagList = exerciseDatabase.getWorkoutTagsBy(tagCategory);
    }
    String description = exerciseDatabase.getWorkoutDescriptionBy(tagCategory);
    return new Pair<>(workoutTimeTagList, description);
  }

  /**
   * With showAll the full facility tag list is read on every call and never cached. Otherwise the
   * facility tags are read through the overload that also takes the ids 17 and 18, and that result
   * is cached in workoutEquipmentTagList. Both branches use the facility category's description.
   */
  protected Pair<ArrayList<TPWorkoutTag>, String> getWorkoutEquipmentFilters(boolean showAll) {
    String description;
    if (showAll) {
      TagCategory tagCategory = TagCategory.facility;
      description = exerciseDatabase.getWorkoutDescriptionBy(tagCategory);
      return new Pair<>(exerciseDatabase.getWorkoutTagsBy(tagCategory), description);
    } else {
      TagCategory tagCategory = TagCategory.facility;
      description = exerciseDatabase.getWorkoutDescriptionBy(tagCategory);
      if (workoutEquipmentTagList.size() == 0) {
        workoutEquipmentTagList = exerciseDatabase.getWorkoutTagsBy(tagCategory, new int[]{17, 18});
      }
    }

    return new Pair<>(workoutEquipmentTagList, description);
  }

  /**
   * Same pattern as the fitness-level filters, with the workoutType category.
   */
  protected Pair<ArrayList<TPWorkoutTag>, String> getWorkoutTypeFilters() {
    TagCategory tagCategory = TagCategory.workoutType;
    if (workoutTypeTagList.size() == 0) {
      workoutTypeTagList = exerciseDatabase.getWorkoutTagsBy(tagCategory);
    }
    String description = exerciseDatabase.getWorkoutDescriptionBy(tagCategory);
    return new Pair<>(workoutTypeTagList, description);
  }

  /**
   * Loads the tags matching the free-workout tag id of the current company from TrainerPlus once
   * and caches them. The description half of the pair is always an empty string.
   */
  protected Pair<ArrayList<TPWorkoutTag>, String> getFreeWorkoutFilters() {
    if (workoutFreeTagList.size() == 0) {
      workoutFreeTagList = exerciseDatabase.getWorkoutTagsById(TrainerPlus.shared().company().freeWorkoutTag().getTagId());
    }
    String description = "";
    return new Pair<>(workoutFreeTagList, description);
  }

  /**
   * Downloads an exercise GIF and reports to callback with either the saved File or an error.
   * Attempt one uses the default endpoint and folder, or the custom ones for a custom exercise. If
   * the server answers noFileFound, the method calls itself once with alreadyTryFetch true, which
   * forces the custom endpoint and folder. Example: a default exercise missing on the default
   * endpoint is retried on customMobileGif and saved to custom_gifs; a second noFileFound reports
   * exerciseImageGifDownloadFail. Offline, the failure is reported without logging.
   */
  protected void fetchImageGifFor(TPAbstractExercise exercise, Date fileCreationDate, final IGifFetch callback, final boolean alreadyTryFetch) {
    if (hasInternetConnection()) {

      HashMap<CrashLyticsParameters, Object> crashlyticsParameters = new HashMap<>();
      crashlyticsParameters.put(CrashLyticsParameters.exerciseId, exercise.getObjectId());

      final File storageDir;

      // A retry or a custom exercise is stored in custom_gifs; only a first attempt for a default
      // exercise uses mobile_gifs. The endpoint choice further down follows the same two
      // conditions, so folder and server side always match.
      if (alreadyTryFetch) {
        storageDir = customGifStorageDir;
      } else if (exercise.isCustom()) {
        storageDir = customGifStorageDir;
      } else {
        storageDir = mediaGifStorageDir;
      }

      // The final name is the exercise's image name plus ".gif". The noFileChangeSinceLastFetch
      // branch also returns this path, so it must stay the same on every attempt.
      final File finalFile = new File(storageDir + File.separator + exercise.getImageName() + ".gif");

      final ITPConnectionFetchGifImage fetchImageCompletion = new ITPConnectionFetchGifImage() {

        @Override
        public void getResult(InputStream inputStream) {
          // The download goes to a "temp_" file first, so a failed or partial download never
          // leaves a truncated file under the final name that is handed to the callback.
          final File tempFile = new File(storageDir + File.separator + "temp_" + exercise.getImageName() + ".gif");

          // try-with-resources closes both streams on every path, including when read or write
          // throws. input and inputStream refer to the same stream.
          try (InputStream input = inputStream;
               OutputStream output = new FileOutputStream(tempFile.getPath())) {

            // A 24 * 1000 = 24000-byte buffer is copied in chunks. read returns the number of
            // bytes read, or -1 at the end of the stream, which ends the loop.
            byte[] buffer = new byte[24 * 1000];
            while (true) {
              int bufferReadSize = inputStream.read(buffer, 0, buffer.length);

              if (bufferReadSize < 0) {
                //End is reached
                break;
              }
              output.write(buffer, 0, bufferReadSize);
            }

            // Closing here flushes all bytes before the rename. The later automatic close of the
            // same FileOutputStream does nothing.
            output.close();

            // An existing final file is replaced by the fresh temp copy. It is deleted first
            // because renameTo would fail on some platforms when the target exists.
            if (finalFile.exists()) {
              finalFile.delete();
            }
            tempFile.renameTo(finalFile);

            //Update timestamp of last fetch in database
            int exerciseId = getExerciseId(exercise);

            if (exerciseId != -1) {
              // isVideo true records the GIF fetch time, apart from the JPEG time that
              // fetchImageJpeg records with false.
              updateLastImageFetch(exerciseId, exercise.isCustom(), true);
            }

            // Success returns no error and the File itself, unlike the JPEG path, which returns
            // the exercise.
            callback.onComplete(null, finalFile);

          } catch (Exception e) {
            // Any failure while copying, closing or renaming is reported as
            // exerciseImageGifDownloadFail and logged.
            logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageGifDownloadFail, exercise, callback, true);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          if (error instanceof TPErrors) {
            switch ((TPErrors) error) {
              // Only noFileFound triggers the retry. alreadyTryFetch keeps it to one extra
              // attempt, so the recursion is at most two calls deep.
              case noFileFound:
                if (alreadyTryFetch) {
                  logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageGifDownloadFail, exercise, callback, true);
                } else {
                  // try and fetch again from custom end-point
                  fetchImageGifFor(exercise, fileCreationDate, callback, true);
                }
                break;
              // The server reports no change since fileCreationDate, so the fetch time is recorded
              // and the existing final path is returned. This branch does not check that the file
              // exists.
              case noFileChangeSinceLastFetch:
                int exerciseId = getExerciseId(exercise);
                if (exerciseId != -1) {
                  updateLastImageFetch(exerciseId, exercise.isCustom(), true);
                }
                callback.onComplete(null, finalFile);
                break;
              default:
                logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageGifDownloadFail, exercise, callback, true);
                break;
            }
          } else {
            logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageGifDownloadFail, exercise, callback, true);
          }
        }
      };

      // Defaults to mobileGif and switches to customMobileGif under the same two conditions that
      // picked custom_gifs above.
      TPConnection.EndPoints endPoint = TPConnection.EndPoints.mobileGif;

      if (alreadyTryFetch) {
        endPoint = TPConnection.EndPoints.customMobileGif;
      } else if (exercise.isCustom()) {
        endPoint = TPConnection.EndPoints.customMobileGif;
      }

      // The GIF request is started through fetchGifMedia directly rather than added to
      // requestQueue as the JPEG request is. fileCreationDate goes along with the endpoint and the
      // exercise.
      connection.fetchGifMedia(endPoint, exercise, fileCreationDate, fetchImageCompletion);
    } else {
      // With no network, the failure goes straight to the callback with logError false, so being
      // offline is not logged.
      logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageGifDownloadFail, exercise, callback, false);
    }
  }

  /**
   * Database failures are logged with the saveExercise message pattern filled with the exception
   * text, and are not passed to the caller.
   */
  protected void saveExercise(TPExercise exercise) {
    try {
      exerciseDatabase.saveExercise(exercise);
    } catch (Exception exception) {
      logErrorInCrashlytics(ERROR_TAG, String.format(TPEnums.TPExerciseErrors.saveExercise.toString(), exception.getMessage()));
    }
  }

  /**
   * Returns true when the lookup throws, so a caller such as fetchExerciseDetail skips saving
   * instead of risking a second copy.
   */
  protected boolean customExerciseExist(int customExerciseId) {
    try {
      return exerciseDatabase.customExerciseExist(customExerciseId);
    } catch (Exception exception) {
      logErrorInCrashlytics(ERROR_TAG, String.format(TPEnums.TPExerciseErrors.customExerciseExist.toString(), exception.getMessage() + "\nCustomExerciseId: " + customExerciseId));
      return true; //used for not save twice
    }
  }

  /**
   * Reads every exercise for the guide and removes those carrying one keyword map. The query
   * depends on the partner company. For one partner the list is sorted by owner value, and
   * Collections.sort is stable, so exercises with the same owner keep their database order.
   * Returns an empty list if the database isn't set up. A null query result is returned as null.
   */
  protected ArrayList<TPExercise> getExercises() {
    ArrayList<TPExercise> exercises = new ArrayList<>();
    ArrayList<TPExercise> nhfdExercises = new ArrayList<>();

    if (exerciseDatabase != null) {
      if (TrainerPlus.shared().company() == PartnerCompany.nationalHealthFitnessDay) {
        exercises = exerciseDatabase.getNHFDExercises();
      } else {
        exercises = exerciseDatabase.queryExercise();
      }
      if (exercises != null) {
        if (exercises.size() > 0) {
          if (TrainerPlus.shared().company() == PartnerCompany.totum) {
            Collections.sort(exercises, new Comparator<TPExercise>() {
              @Override
              public int compare(TPExercise lhs, TPExercise rhs) {
                return Integer.compare(lhs.getOwner().getValue(), rhs.getOwner().getValue());
              }
            });
          }
        }

        // The map with id 292, type keywords and category miscellaneous is the one looked for.
        // contains compares through TPExerciseMap.equals, so this test depends on how that class
        // defines equality.
        TPExerciseMap nhfdKeywordMap = new TPExerciseMap(292, MapType.keywords, Category.miscellaneous);
        for (TPExercise exercise : exercises) {
          // remove exercise from Workout Exercise Guide
          if (exercise.getExerciseMaps().contains(nhfdKeywordMap)) {
            nhfdExercises.add(exercise);
          }
        }

        // Matches are collected first and removed after the loop, because removing from an
        // ArrayList inside its for-each loop would throw ConcurrentModificationException.
        exercises.removeAll(nhfdExercises);
      }
    }
    return exercises;
  }

  /**
   * Looks up a default exercise by id. A missing exercise is logged with the id and returned as
   * null, so callers must handle null.
   */
  protected TPExercise getExercise(int exerciseId) {
    TPExercise exercise = exerciseDatabase.getExercise(exerciseId);
    if (exercise != null) {
      return exercise;
    } else {
      logErrorInCrashlytics(ERROR_TAG, String.format(TPEnums.TPExerciseErrors.getExerciseById.toString(), "exerciseId: " + exerciseId));
      return null;
    }
  }

  /**
   * Same as getExercise but reads the custom exercise table. The log uses the same getExerciseById
   * message.
   */
  protected TPExercise getCustomExercise(int exerciseId) {
    TPExercise exercise = exerciseDatabase.getCustomExercise(exerciseId);
    if (exercise != null) {
      return exercise;
    } else {
      logErrorInCrashlytics(ERROR_TAG, String.format(TPEnums.TPExerciseErrors.getExerciseById.toString(), "exerciseId: " + exerciseId));
      return null;
    }
  }

  /**
   * The favourite and request methods below only forward to the database tables; postFavourite and
   * postRequestWorkout later send their contents to the server.
   */
  protected void saveFavouriteExercise(int exerciseId) {
    exerciseDatabase.saveFavoriteIntoTable(exerciseId);
  }

  protected void deleteFavouriteExercise(int exerciseId) {
    exerciseDatabase.deleteFavoriteFromTable(exerciseId);
  }

  protected void saveRequestExercise(int exerciseId) {
    exerciseDatabase.saveWorkoutRequestIntoTable(exerciseId);
  }

  protected void deleteRequestExercise(int exerciseId) {
    exerciseDatabase.deleteWorkoutRequestFromTable(exerciseId);
  }

  /**
   * These return the folder paths set during setup. Image file names are built by appending the
   * image name or numeric id plus the extension to them.
   */
  protected String fetchMediaJpegStorageDir() {
    return mediaJpegStorageDir.getPath();
  }

  protected String fetchMediaGifStorageDir() {
    return mediaGifStorageDir.getPath();
  }

  protected String fetchCustomJpegStorageDir() {
    return customJpegStorageDir.getPath();
  }

  protected String fetchCustomGifStorageDir() {
    return customGifStorageDir.getPath();
  }

  protected String fetchClientsAvatarStorageDir() {
    return clientAvatarStorageDir.getPath();
  }

  /**
   * Sends the requested exercise ids as a JSON array with the company value and the user info. On
   * success the local request table is cleared, so the same ids are not sent again, and the raw
   * response is passed on. Errors are turned into a TPErrors value.
   */
  protected void postRequestWorkout(final TPUserInfo userInfo, final ArrayList<Integer> requestedExerciseIds, final ITPFetchController callback) {
    requestQueue.add(connection.sendRequestWorkout(TrainerPlus.shared().company().getValue(), userInfo, new JSONArray(requestedExerciseIds), new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        exerciseDatabase.clearRequests();
        callback.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        // The user's names, emails and the requested id list are attached to the log entry, so a
        // failed post can be matched to its request.
        HashMap<CrashLyticsParameters, Object> crashlyticsParameters = new HashMap<>();
        crashlyticsParameters.put(CrashLyticsParameters.userFirstName, userInfo.getFirstName());
        crashlyticsParameters.put(CrashLyticsParameters.userLastName, userInfo.getLastName());
        crashlyticsParameters.put(CrashLyticsParameters.userEmail, userInfo.getEmail());
        crashlyticsParameters.put(CrashLyticsParameters.userTrainerEmail, userInfo.getTrainerEmail());
        crashlyticsParameters.put(CrashLyticsParameters.requestIds, requestedExerciseIds.toString());

        logErrorInCrashlytics(ERROR_TAG, "Error: occurred when posting requested exercises", crashlyticsParameters);
        TPErrors resultError;
        // A String error becomes genericError carrying that text; a TPErrors value is passed
        // through unchanged.
        if (error instanceof String) {
          resultError = parseGenericError((String) error);
        } else if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            // Non-500 replies are read as JSON. Code 1 gives parameterMissing, 98 companyIdWrong,
            // 2 genericError with the server text, and any other code genericError with the code
            // in front, e.g. code 7 and "Bad id" give "[7] Bad id". A missing errorMsg becomes
            // "Unknown Error Message".
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");
                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  switch (errorCode) {
                    case 1:
                      resultError = TPErrors.parameterMissing;
                      break;
                    case 98:
                      resultError = TPErrors.companyIdWrong;
                      break;
                    case 2:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    default:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage("[" + errorCode + "] " + errorMessage);
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              // A 500 reply or a reply without a body gives unknown, and its body is not read.
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            logErrorInCrashlytics("Bad app", "Empty Network Response Data");
            resultError = TPErrors.unknown;
          }
        } else {
          logErrorInCrashlytics("Bad app", "Object error isn't of either TPErrors or VolleyError");
          resultError = TPErrors.unknown;
        }
        callback.onComplete(null, resultError);
      }
    }));
    // start is called after each add; the queue from Volley.newRequestQueue is already running
    // when setup returns.
    requestQueue.start();
  }

  /**
   * Sends the favourite ids with the company value. On success updateFavoriteTable is called and
   * the callback gets (null, null). On failure the server text becomes a genericError message and
   * the ids go into the log.
   */
  protected void postFavourite(final ArrayList<Integer> intFavExerciseIdLists, final ITPFetchController callback) {
    requestQueue.add(connection.addFavoriteExerciseToServer(TrainerPlus.shared().company().getValue(), new JSONArray(intFavExerciseIdLists), new ITPConnectionPostFavourite() {
      @Override
      public void success() {
        exerciseDatabase.updateFavoriteTable();
        callback.onComplete(null, null);
      }

      @Override
      public void failure(String errorMsg) {
        HashMap<CrashLyticsParameters, Object> crashlyticsParameters = new HashMap<>();
        crashlyticsParameters.put(CrashLyticsParameters.favouriteIds, intFavExerciseIdLists.toString());

        logErrorInCrashlytics(ERROR_TAG, "Error: " + errorMsg + "occurred when posting favourite exercises", crashlyticsParameters);
        TPErrors errorDescription = TPErrors.genericError;
        errorDescription.setGenericErrorMessage(errorMsg);
        callback.onComplete(null, errorDescription);
      }
    }));
    requestQueue.start();
  }

  /**
   * Returns favourite exercise ids, each paired with a Boolean flag kept by the database.
   */
  protected ArrayList<Pair<Integer, Boolean>> getFavouriteIds() {
    return exerciseDatabase.queryFavoriteTable();
  }

  protected ArrayList<Integer> getRequestWorkoutIds() {
    return exerciseDatabase.queryWorkoutRequestTable();
  }

  /**
   * Returns the ids that checkSyncStatusFavorite reports.
   */
  protected ArrayList<Integer> checkSyncFavExercises() {
    return exerciseDatabase.checkSyncStatusFavorite();
  }

  /**
   * The methods from here to getUserInfo only forward to TPSharedPreferencesController, which
   * stores these values.
   */
  protected String getActualScreen() {
    return tpSharedPreferencesController.getActualScreen();
  }

  protected void setActualScreen(String screen) {
    tpSharedPreferencesController.setActualScreen(screen);
  }

  protected void saveUserInfo(TPUserInfo userInfo) {
    tpSharedPreferencesController.saveUserInfo(userInfo);
  }

  protected Boolean isOnceRun() {
    return tpSharedPreferencesController.isOnceRun();
  }

  protected void setOnceRun(Boolean onceRun) {
    tpSharedPreferencesController.setOnceRun(onceRun);
  }

  protected void setTermsOfServiceScreenAsShown(Boolean termsOfServiceScreen) {
    tpSharedPreferencesController.setTermsOfServiceScreenAsShown(termsOfServiceScreen);
  }

  protected Boolean isTermsOfServiceScreenShown() {
    return tpSharedPreferencesController.isTermsOfServiceScreenShown();
  }

  protected void setDeviceRegisteredForNotification(Boolean isDeviceRegistered) {
    tpSharedPreferencesController.setDeviceRegisteredForNotification(isDeviceRegistered);
  }

  protected Boolean isDeviceRegisteredForNotification() {
    return tpSharedPreferencesController.isDeviceRegisteredForNotification();
  }

  protected TPUserInfo getUserInfo() {
    return tpSharedPreferencesController.getUserInfo();
  }


  /**
   * Wraps a plain error text in genericError so it travels like any other TPErrors result.
   */
  private TPErrors parseGenericError(String genericError) {
    TPErrors resultError = TPErrors.genericError;
    resultError.setGenericErrorMessage(genericError);
    return resultError;
  }

  /**
   * Shared parser for Volley errors, used by checkClientExistence, fetchCustomExercises,
   * fetchExerciseDetail, doLogout, checkLatestExerciseAddition, fetchNewExercises, fetchNewTags,
   * listWorkout and fetchListExerGuideWorkouts. A non-500 JSON body maps errorCode as follows: 1
   * parameterMissing, 98 companyIdWrong, 2 emailNotValid, 3 clientIsInactive with the message, 4
   * genericError with the message, and any other code "[code] message". A missing errorCode or a
   * 500 gives unknown, and text that isn't JSON becomes the message. No response at all goes
   * through logEmptyNetworkResponse.
   */
  private TPErrors parseVolleyError(VolleyError volleyError) {
    TPErrors resultError;
    if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
      if (volleyError.networkResponse.statusCode != 500) {
        String m = new String(volleyError.networkResponse.data);
        try {
          JSONObject jsonError = new JSONObject(m);
          if (jsonError.has("errorCode")) {
            int errorCode = jsonError.getInt("errorCode");
            String errorMessage;
            if (jsonError.has("errorMsg")) {
              errorMessage = jsonError.getString("errorMsg").trim();
            } else {
              errorMessage = "Unknown Error Message";
            }
            switch (errorCode) {
              case 1:
                resultError = TPErrors.parameterMissing;
                break;
              case 98:
                resultError = TPErrors.companyIdWrong;
                break;
              case 2:
                resultError = TPErrors.emailNotValid;
                break;
              case 3:
                resultError = TPErrors.clientIsInactive;
                resultError.setGenericErrorMessage(errorMessage);
                break;
              case 4:
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(errorMessage);
                break;
              default:
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage("[" + errorCode + "] " + errorMessage);
                break;
            }
          } else {
            logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
            resultError = TPErrors.unknown;
          }
        } catch (JSONException exception) {
          logErrorInCrashlytics("Bad app", "Unable to convert String to JSON\nString: " + m);
          resultError = TPErrors.genericError;
          resultError.setGenericErrorMessage(m);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          resultError = TPErrors.unknown;
          resultError.setUnknownException(exception);
        }
      } else {
        logErrorInCrashlytics("Bad app", "Server Error 500");
        resultError = TPErrors.unknown;
      }
    } else {
      resultError = logEmptyNetworkResponse();
    }
    return resultError;
  }

  /**
   * Deletes only the direct children of a folder. File.delete removes a folder only when it is
   * empty, so a subfolder with files in it stays. A plain file is deleted itself. A path that
   * doesn't exist is only logged.
   */
  private void emptyDirectory(File directoryFile) {
    //if file passed to directoryFile is a directory
    if (directoryFile.isDirectory()) {
      // list returns the child names, which are turned back into File objects relative to
      // directoryFile before each delete.
      String[] children = directoryFile.list();
      //goes through each file in the directory and deletes it
      for (int i = 0; i < children.length; i++) {
        new File(directoryFile, children[i]).delete();
      }
    }
    //if file passed to directoryFile is a file
    else if (directoryFile.isFile()) {
      directoryFile.delete();
    } else {
      logErrorInCrashlytics(ERROR_TAG, "directoryFile is not a directory.");
    }
  }

  //Fetch Picture for Exercise Guide
  protected void fetchImageJpeg(TPAbstractExercise exercise, Date fileCreationDate, final IFetchImageTPExerciseController callback, final boolean alreadyTryFetch) {
    // Downloads an exercise picture and reports the exercise or an error through callback. The
    // retry rules, endpoints and folders follow the same pattern as fetchImageGifFor: a first
    // noFileFound is retried once on customMobileImage and saved to custom_jpgs. A received Bitmap
    // is written to the folder as "<image name>.jpg" and its fetch time recorded with isVideo
    // false. The log parameters hold the exercise id.
    HashMap<CrashLyticsParameters, Object> crashlyticsParameters = new HashMap<>();
    crashlyticsParameters.put(CrashLyticsParameters.exerciseId, exercise.getObjectId());

    if (hasInternetConnection()) {

      final ITPConnectionFetchJpegImage fetchImageCompletion = new ITPConnectionFetchJpegImage() {

        @Override
        public void getResult(Bitmap bmp) {
          // A bitmap with zero bytes is only logged and nothing is saved.
          if (bmp.getByteCount() > 0) {
            File storageDir;
            if (alreadyTryFetch) {
              storageDir = customJpegStorageDir;
            } else if (exercise.isCustom()) {
              storageDir = customJpegStorageDir;
            } else {
              storageDir = mediaJpegStorageDir;
            }

            String fileDirectory = storageDir.getPath();
            // The name matches the one the GIF path uses, but with the .jpg extension.
            File file = new File(fileDirectory + File.separator + exercise.getImageName() + ".jpg");
            try {
              FileOutputStream fos = new FileOutputStream(file);
              //Final Parameter is quality of 0 - 100
              bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
              fos.close();
              // The file's modification time is set to the moment of saving.
              file.setLastModified(new Date().getTime());

              //Update timestamp of last fetch in database
              int exerciseId = getExerciseId(exercise);
              if (exerciseId != -1) {
                updateLastImageFetch(exerciseId, exercise.isCustom(), false);
              }

              // Success reports the exercise rather than the File; callers build the path from the
              // folder getters and the image name.
              callback.onComplete(null, exercise);
            } catch (Exception e) {
              // A failure to write the file is reported as saveDownloadedImage together with the
              // exercise, so the caller still knows which exercise failed.
              TPExerciseControllerErrors exerciseErrors = TPExerciseControllerErrors.saveDownloadedImage;

              logErrorInCrashlytics("Bad app", exerciseErrors.toString(), crashlyticsParameters);
              callback.onComplete(exerciseErrors, exercise);
            }
          } else {
            logErrorInCrashlytics("Bad app", "Fetch Jpeg Image has zero bytes");
          }
        }

        @Override
        public void errorOccurred(Object error) {

          // The fetch time is recorded for every error type before the switch, including
          // noFileFound and unknown errors.
          int exerciseId = getExerciseId(exercise);

          if (exerciseId != -1) {
            updateLastImageFetch(exerciseId, exercise.isCustom(), false);
          }

          if (error instanceof TPErrors) {
            switch ((TPErrors) error) {
              // On the first attempt noFileFound calls this method again with alreadyTryFetch
              // true; on the second it reports exerciseImageJpegDownloadFail.
              case noFileFound:

                if (alreadyTryFetch) {
                  logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageJpegDownloadFail, exercise, callback, true);
                } else {
                  // try and fetch again from custom end-point
                  fetchImageJpeg(exercise, fileCreationDate, callback, true);
                }
                break;
              // No change since fileCreationDate counts as success, and the picture already on
              // disk stays in use.
              case noFileChangeSinceLastFetch:
                callback.onComplete(null, exercise);
                break;
              default:
                logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageJpegDownloadFail, exercise, callback, true);
                break;
            }
          } else {
            logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageJpegDownloadFail, exercise, callback, true);
          }
        }
      };

      // Defaults to mobileImage and switches to customMobileImage for a retry or a custom
      // exercise, matching the folder choice in getResult.
      TPConnection.EndPoints remoteEndpoint = TPConnection.EndPoints.mobileImage;
      if (alreadyTryFetch) {
        remoteEndpoint = TPConnection.EndPoints.customMobileImage;
      } else if (exercise.isCustom()) {
        remoteEndpoint = TPConnection.EndPoints.customMobileImage;
      }

      // Unlike the GIF request, the JPEG request object goes on requestQueue.
      requestQueue.add(connection.fetchJpegImage(remoteEndpoint, exercise, fileCreationDate, fetchImageCompletion));
    } else {
      logDefaultFailImageDownload(TPExerciseControllerErrors.exerciseImageJpegDownloadFail, exercise, callback, false);
    }

  }

  //Download client Avatar picture
  protected void fetchAvatar(final TPClient client, Date fileCreationDate, final IFetchImageTPController callback) {

    // Downloads a client avatar into clients/<numeric id>.jpg. A client without a photo value gets
    // exerciseImageJpegDownloadFail and a null client at once, with no request. Offline the
    // callback gets noNetworkConnection and the client.
    if (hasInternetConnection()) {

      try {
        // The empty-photo check runs inside the try, so an exception thrown by it is only logged
        // by the outer catch.
        if (client.getUserPhoto().isEmpty()) {
          TPExerciseControllerErrors exerciseErrors = TPExerciseControllerErrors.exerciseImageJpegDownloadFail;
          callback.onComplete(exerciseErrors, null);

          return;
        }

        TPConnection.EndPoints endPoint = TPConnection.EndPoints.clientAvatar;

        requestQueue.add(connection.fetchClientAvatarImage(endPoint, client, fileCreationDate, new ITPConnectionFetchJpegImage() {

          @Override
          public void getResult(Bitmap bmp) {
            if (bmp.getByteCount() > 0) {
              String fileDirectory = clientAvatarStorageDir.getPath();
              // The file is named by the client's numeric id; updateTrainerPhoto and
              // updateClientPhoto write to the same folder with the same naming.
              File file = new File(fileDirectory + File.separator + client.getNumericID() + ".jpg");
              try {
                FileOutputStream fos = new FileOutputStream(file);
                //Final Parameter is quality of 0 - 100
                bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.close();
                file.setLastModified(new Date().getTime());
                // updateLastAvatarFetchFor stores the current time for this id in the database;
                // fetchClientProfile reads it back as getLastAvatarFetchDate and passes it to the
                // next avatar fetch.
                updateLastAvatarFetchFor(client.getNumericID());
                callback.onComplete(null, client);
              } catch (Exception e) {
                TPExerciseControllerErrors exerciseErrors = TPExerciseControllerErrors.saveDownloadedImage;
                logErrorInCrashlytics("Bad app", exerciseErrors.toString());
                callback.onComplete(exerciseErrors, client);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Fetch Jpeg Image has zero bytes");
            }
          }

          @Override
          public void errorOccurred(Object error) {
            if (error instanceof TPErrors) {

              switch ((TPErrors) error) {
                // noFileFound gives saveDownloadedImage with a null client. The error's text is
                // used as a format pattern, filled with the numeric id, for the log.
                case noFileFound:
                  TPExerciseControllerErrors exerciseErrors = TPExerciseControllerErrors.saveDownloadedImage;
                  callback.onComplete(exerciseErrors, null);
                  logErrorInCrashlytics("Bad app", String.format(error.toString(), client.getNumericID()));
                  break;
                // No change on the server counts as success: the fetch time is stamped again and
                // the cached avatar stays.
                case noFileChangeSinceLastFetch:
                  updateLastAvatarFetchFor(client.getNumericID());
                  callback.onComplete(null, client);
                  break;
                default:
                  logErrorInCrashlytics("Bad app", String.format(error.toString(), client.getNumericID()));
                  break;
              }

            } else {
              logErrorInCrashlytics("Bad app", String.format(error.toString(), client.getNumericID()));
            }
          }
        }));
      } catch (Exception e) {
        logErrorInCrashlytics("Bad app", String.format(TPExerciseControllerErrors.saveDownloadedImage.toString(), client.toString()));
      }

    } else {
      callback.onComplete(TPExerciseControllerErrors.noNetworkConnection, client);
    }

  }

  /**
   * Logs the failure only when logError is true, using the error's text as a format pattern filled
   * with the image name. It then calls onComplete on whichever of the two callback interfaces the
   * object implements; an object of neither type receives nothing.
   */
  private void logDefaultFailImageDownload(TPExerciseControllerErrors exerciseErrors, TPAbstractExercise exercise, Object callback, boolean logError) {

    if (logError) {
      logErrorInCrashlytics("Bad app", String.format(exerciseErrors.toString(), exercise.getImageName()));
    }

    if (callback instanceof IGifFetch) {
      ((IGifFetch) callback).onComplete(exerciseErrors, exercise);
    } else if (callback instanceof IFetchImageTPExerciseController) {
      ((IFetchImageTPExerciseController) callback).onComplete(exerciseErrors, exercise);
    }
  }

  /**
   * Fallback for an error object that is neither TPErrors nor VolleyError: logs a fixed text and
   * returns unknown.
   */
  private TPErrors logInvalidErrorObject() {
    logErrorInCrashlytics("Bad app", "Object error isn't of either TPErrors or VolleyError");
    return TPErrors.unknown;
  }

  /**
   * message is used as the format pattern and the fixed text as its argument. If message contains
   * one %s, for example "Fetch failed: %s", the log reads "Fetch failed: Object error isn't ...".
   */
  private TPErrors logInvalidErrorObject(String message) {
    logErrorInCrashlytics("Bad app", String.format(message, "Object error isn't of either TPErrors or VolleyError"));
    return TPErrors.unknown;
  }

  /**
   * Used when a VolleyError has no networkResponse or no data: logs it and returns unknown.
   */
  private TPErrors logEmptyNetworkResponse() {
    logErrorInCrashlytics("Bad app", "Empty Network Response Data");
    return TPErrors.unknown;
  }

  /**
   * Same as logEmptyNetworkResponse but puts the fixed text into message as a format argument, as
   * logInvalidErrorObject(String) does.
   */
  private TPErrors logEmptyNetworkResponse(String message) {
    logErrorInCrashlytics("Bad app", String.format(message, "Empty Network Response Data"));
    return TPErrors.unknown;
  }

  /**
   * Picks the id that the image fetch time is stored under: the server id for TPExercise, the
   * referenced exercise id for the client, completed and template exercise types. Any other
   * subtype is logged and gives -1, which callers treat as "don't record".
   */
  private int getExerciseId(TPAbstractExercise exercise) {
    int exerciseId = -1;

    if (exercise instanceof TPExercise) {
      exerciseId = ((TPExercise) exercise).getServerId();
    } else if (exercise instanceof TPClientExercise) {
      exerciseId = ((TPClientExercise) exercise).getExerciseId();
    } else if (exercise instanceof TPCompletedExercise) {
      exerciseId = ((TPCompletedExercise) exercise).getExerciseId();
    } else if (exercise instanceof TPTemplateExercise) {
      exerciseId = ((TPTemplateExercise) exercise).getExerciseId();
    } else {
      logErrorInCrashlytics("Bad app", "Exercise type not found");
    }

    return exerciseId;
  }

  /**
   * Stores the current time as the last fetch for one exercise's picture or GIF. More than one
   * changed row is logged as a critical error because one id should match one row. Exceptions are
   * logged and not passed on.
   */
  private void updateLastImageFetch(int exerciseId, boolean isCustom, boolean isVideo) {

    try {
      int updatedRow = exerciseDatabase.updateLastImageFetch(new Date(), exerciseId, isCustom, isVideo);
      if (updatedRow > 1) {
        logErrorInCrashlytics("Critical error", "more that one row updated, for exercise id: " + exerciseId);
      }
    } catch (Exception exception) {
      logErrorInCrashlytics(ERROR_TAG, "Error: fail to update last image fetch");
    }
  }

  /**
   * Sends the login and, on success, builds TPLoginInfo from the reply and stores its token with
   * setUser before calling back, so requests made from the callback already carry the token. A
   * reply that fails to parse gives unknown with the exception attached.
   */
  protected void login(String email, String password, final ITPFetchController fetchClientCompletion) {
    requestQueue.add(connection.login(email, password, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          TPLoginInfo loginInfo = new TPLoginInfo(response);
          setUser(loginInfo.getToken());
          fetchClientCompletion.onComplete(loginInfo, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          fetchClientCompletion.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }

                  // Only error code 4 is recognised here, as loginInvalidData. Any other code
                  // gives unknown with the server text, for example code 9 with "Locked" gives
                  // unknown carrying "Locked".
                  switch (errorCode) {
                    case 4:
                      resultError = TPErrors.loginInvalidData;
                      break;
                    default:
                      resultError = TPErrors.unknown;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", exception.toString() + "\nError Response: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Requests a password reset and passes the raw reply on. Any errorCode in a non-500 JSON reply
   * becomes genericError with the server text, without looking at the code's value.
   */
  protected void forgotPassword(String email, final ITPFetchController fetchClientCompletion) {
    requestQueue.add(connection.forgotPassword(email, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        fetchClientCompletion.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(errorMessage);
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Creates a trainer account and passes the raw reply on. In error replies code 1 gives
   * emailAlreadyExist and any other code "[code] message". A TPErrors value from the connection is
   * logged before it is passed on.
   */
  protected void signUpAsTrainer(String email, String password, String firstName, String lastName, Boolean isIndependent, final ITPFetchController fetchClientCompletion) {
    requestQueue.add(connection.signUpAsTrainerWith(email, password, email, firstName, lastName, isIndependent, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        fetchClientCompletion.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", resultError.toString());
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  switch (errorCode) {
                    case 1:
                      resultError = TPErrors.emailAlreadyExist;
                      break;
                    default:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage("[" + errorCode + "] " + errorMessage);
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON:\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\n" + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Submits the four values through sendDataToForm under fixed field keys for the
   * signUpClientHaveTrainer endpoint. Any reply with a body gives unknown, and 500 is additionally
   * logged. No body gives unknown through logEmptyNetworkResponse.
   */
  protected void signUpAsClientHaveTrainer(String firstName, String lastName, String email, String phone, final ITPFetchController fetchClientCompletion) {
    Map<String, String> paramsList = new HashMap<>();
    paramsList.put("entry_1696723049", firstName);
    paramsList.put("entry_985901523", lastName);
    paramsList.put("entry_1696421300", email);
    paramsList.put("entry_693241387", phone);

    requestQueue.add(connection.sendDataToForm(TPConnection.EndPoints.signUpClientHaveTrainer, paramsList, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        fetchClientCompletion.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Asks the server whether an account exists for the email. Success passes the Boolean from the
   * "exist" key. A missing or null key gives nullData, and a parse failure gives unknown with the
   * exception.
   */
  protected void checkClientExistence(String email, final ITPFetchController callback) {
    requestQueue.add(connection.checkClientExistence(email, new ITPConnection() {

      @Override
      public void getResult(JSONObject response) {
        try {
          if (response.has("exist") && !response.isNull("exist")) {
            Boolean existence = response.getBoolean("exist");
            callback.onComplete(existence, null);
          } else {
            callback.onComplete(null, TPErrors.nullData);
          }
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors error = TPErrors.unknown;
          error.setUnknownException(exception);
          callback.onComplete(null, error);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          // Volley errors here go through the shared parseVolleyError mapping rather than a local
          // copy.
          resultError = parseVolleyError((VolleyError) error);
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Same form submission as signUpAsClientHaveTrainer, with eight fields and the
   * signUpClientNeedTrainer endpoint, and the same error mapping.
   */
  protected void signUpAsClientNeedTrainer(String firstName, String lastName, String email, String phone,
                                           String gender, String age, String description, String facebookHandle,
                                           final ITPFetchController fetchClientCompletion) {
    Map<String, String> paramsList = new HashMap<>();

    paramsList.put("entry_871987714", firstName);
    paramsList.put("entry_1421968599", lastName);
    paramsList.put("entry_415800141", email);
    paramsList.put("entry_431067877", phone);
    paramsList.put("entry_2080969722", gender);
    paramsList.put("entry_2078870150", age);
    paramsList.put("entry_834531722", description);
    paramsList.put("entry_1780391880", facebookHandle);

    requestQueue.add(connection.sendDataToForm(TPConnection.EndPoints.signUpClientNeedTrainer, paramsList, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        fetchClientCompletion.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Online, parses each element of the reply array into TPClient, stores the whole list with
   * saveTrainer and passes it on. Offline, the list stored by the last online call is returned; an
   * empty stored list gives genericError "Empty client list". A parse failure on any element drops
   * the whole reply and gives unknown.
   */
  protected void getClientList(final ITPFetchController fetchClientCompletion) {
    if (hasInternetConnection()) {
      requestQueue.add(connection.getClientList(new ITPConnectionList() {
        @Override
        public void getResult(JSONArray response) {
          try {
            ArrayList<TPClient> clients = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
              JSONObject jsonClient = response.getJSONObject(i);
              TPClient client = new TPClient(jsonClient);
              clients.add(client);
            }
            exerciseDatabase.saveTrainer(clients);

            fetchClientCompletion.onComplete(clients, null);
          } catch (Exception exception) {
            logErrorInCrashlytics(exception);
            TPErrors configError = TPErrors.unknown;
            configError.setUnknownException(exception);
            fetchClientCompletion.onComplete(null, configError);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
              if (volleyError.networkResponse.statusCode == 500) {
                logErrorInCrashlytics("Bad app", "Server Error 500");
              }
              resultError = TPErrors.unknown;
            } else {
              resultError = logEmptyNetworkResponse();
            }
          } else {
            resultError = logInvalidErrorObject();
          }
          fetchClientCompletion.onComplete(null, resultError);
        }
      }));
    } else {
      ArrayList<TPClient> clients = exerciseDatabase.loadTrainerClientList();
      if (clients.size() > 0) {
        fetchClientCompletion.onComplete(clients, null);
      } else {
        logErrorInCrashlytics("Bad app", "Trainer with NO clients, even itself. Panic!");
        TPErrors error = TPErrors.genericError;
        error.setGenericErrorMessage("Empty client list");
        fetchClientCompletion.onComplete(null, error);
      }
    }
  }

  /**
   * Fetches a client's program and returns it with cardio times in seconds. For a client not yet
   * in the database the whole program is saved. For a known client the stored update time is
   * compared with the reply's; only a strictly newer reply deletes the client's incomplete
   * workouts and merges the program through updateClientProgram. The callback gets the reply's
   * program even when nothing was stored.
   */
  protected void fetchClientProgram(final int clientId, final ITPFetchController fetchClientCompletion) {

    requestQueue.add(connection.fetchClientProgram(clientId, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        // A null or empty JSON object means no program; it is logged and reported as genericError
        // "Program is not assigned yet".
        if (response != null && response.length() > 0) {
          try {
            TPClientProgram clientProgram = new TPClientProgram(response);
            // Cardio set times arrive in minutes and become seconds here, before anything is
            // saved, so database and callback both hold seconds.
            clientProgram = fixCardioTime(clientProgram);

            if (exerciseDatabase.isClientExist(clientProgram)) {

              // Stays -1 when the database has no update time, so any reply time counts as newer.
              long cacheClientProgramTime = -1;

              Date lastProgramUpdateDate = exerciseDatabase.lastClientProgramUpdateFor(clientProgram.getObjectId());

              if (lastProgramUpdateDate != null) {
                cacheClientProgramTime = lastProgramUpdateDate.getTime();
              }

              // remove milliseconds
              long responseClientProgramTime = clientProgram.getLastUpdate().getTime();
              // Milliseconds are cut so that a reply differing from the stored time only in
              // milliseconds is not treated as newer. Example: 12345 becomes 12000, which is not
              // less than a stored 12000, so nothing is rewritten.
              responseClientProgramTime = responseClientProgramTime - responseClientProgramTime % 1000;

              // Incomplete workouts are deleted before the merge, so none of them is left pointing
              // at workouts the merge changes or removes.
              if (cacheClientProgramTime < responseClientProgramTime) {
                exerciseDatabase.deleteIncompleteWorkouts(clientId);
                updateClientProgram(clientProgram);
              }

            } else {
              exerciseDatabase.saveClient(clientProgram);
            }

            fetchClientCompletion.onComplete(clientProgram, null);
          } catch (JSONException exception) {
            logErrorInCrashlytics("Bad app",
                String.format(TPExerciseControllerErrors.clientProgramFetch.toString(),
                    exception.getMessage() + "\n" + response.toString()
                ));
            TPErrors jsonError = TPErrors.jsonException;
            fetchClientCompletion.onComplete(null, jsonError);
          } catch (Exception exception) {
            logErrorInCrashlytics("Bad app",
                String.format(TPExerciseControllerErrors.clientProgramFetch.toString(),
                    exception.getMessage() + "\n" + response.toString()
                ));
            TPErrors error = TPErrors.unknown;
            error.setUnknownException(exception);
            fetchClientCompletion.onComplete(null, error);
          }
        } else {
          logErrorInCrashlytics("Bad app",
              String.format(TPExerciseControllerErrors.clientProgramFetch.toString(),
                  "Program is not assigned yet"
              ));
          TPErrors error = TPErrors.genericError;
          error.setGenericErrorMessage("Program is not assigned yet");
          fetchClientCompletion.onComplete(null, error);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        // In error replies every errorCode gives genericError "[code] message". A missing errorMsg
        // leaves an empty message, e.g. code 5 gives "[5] ".
        TPExerciseControllerErrors clientErrorInfo = TPExerciseControllerErrors.clientProgramFetch;
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", String.format(clientErrorInfo.toString(), (resultError).toString()));
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "";
                  }
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage("[" + errorCode + "] " + errorMessage);
                } else {
                  logErrorInCrashlytics("Bad app", String.format(clientErrorInfo.toString(), "[errorCode] is missing in JSON.\n" + jsonError.toString()));
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", String.format(clientErrorInfo.toString(), "Unable to convert String to JSON.\n" + m));
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse(clientErrorInfo.toString());
          }
        } else {
          resultError = logInvalidErrorObject(clientErrorInfo.toString());
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Reads a stored program and calls the controller right away on the calling thread. A null
   * result is logged and reported as genericError.
   */
  protected void loadSavedProgram(int programId, ITPFetchController controller) {
    TPClientProgram clientProgram = exerciseDatabase.loadClientProgram(programId);
    if (clientProgram != null) {
      controller.onComplete(clientProgram, null);
    } else {
      logErrorInCrashlytics("Bad app", String.format(TPExerciseControllerErrors.clientProgramFetch.toString(), "clientProgram object is null"));
      TPErrors error = TPErrors.genericError;
      error.setGenericErrorMessage("clientProgram object is null");
      controller.onComplete(null, error);
    }

  }

  /**
   * Fetches one page of completed workouts and converts their cardio times to seconds. Each
   * workout whose object id isn't stored yet is saved, so fetching a page again doesn't create
   * copies. The callback gets every workout on the page, including ones that were already stored.
   */
  protected void getPastResult(int clientId, int page, final ITPFetchController controller) {
    requestQueue.add(connection.fetchPastResult(clientId, page, new ITPConnectionList() {
      @Override
      public void getResult(JSONArray response) {
        try {
          ArrayList<TPCompletedWorkout> clientResults = new ArrayList<>();
          for (int i = 0; i < response.length(); i++) {
            JSONObject jsonWorkout = response.getJSONObject(i);

            TPCompletedWorkout completedWorkout = new TPCompletedWorkout(jsonWorkout);
            clientResults.add(completedWorkout);
          }

          // Cardio times are converted to seconds before saving, like the other cached workouts.
          clientResults = fixCardioTime(clientResults);

          // Save the completed result only if it doesn't exist
          for (TPCompletedWorkout completedWorkout : clientResults) {
            if (!exerciseDatabase.isCompletedWorkoutExist(completedWorkout.getObjectId())) {
              exerciseDatabase.saveCompleted(completedWorkout);
            }
          }

          controller.onComplete(clientResults, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Parses the reply array into completed assessments without storing them. Any element that fails
   * to parse fails the whole call with unknown.
   */
  protected void getCompletedAssessment(int clientId, final ITPFetchController controller) {
    requestQueue.add(connection.fetchCompletedAssessment(clientId, new ITPConnectionList() {
      @Override
      public void getResult(JSONArray response) {
        try {
          ArrayList<TPCompletedAssessment> clientAssessment = new ArrayList<>();
          for (int i = 0; i < response.length(); i++) {
            JSONObject jsonAssessment = response.getJSONObject(i);

            TPCompletedAssessment completedAssessment = new TPCompletedAssessment(jsonAssessment);
            clientAssessment.add(completedAssessment);
          }

          controller.onComplete(clientAssessment, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Fetches the assessment templates of one owner and returns them without storing them. Error
   * handling is the same as getCompletedAssessment.
   */
  protected void getAssessmentTemplate(int ownerId, final ITPFetchController controller) {
    requestQueue.add(connection.fetchAssessmentTemplate(ownerId, new ITPConnectionList() {
      @Override
      public void getResult(JSONArray response) {
        try {
          ArrayList<TPAssessmentTemplate> clientAssessmentTemplate = new ArrayList<>();
          for (int i = 0; i < response.length(); i++) {
            JSONObject jsonAssessmentTemplate = response.getJSONObject(i);
            TPAssessmentTemplate assessmentTemplate = new TPAssessmentTemplate(jsonAssessmentTemplate);
            clientAssessmentTemplate.add(assessmentTemplate);
          }

          controller.onComplete(clientAssessmentTemplate, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Parses the reply into TPAppTraining. In error replies this endpoint's text is read from a
   * "detail" key rather than errorCode/errorMsg; without that key the result is unknown.
   */
  protected void fetchAppTraining(int trainerId, final ITPFetchController controller) {
    requestQueue.add(connection.fetchAppTraining(trainerId, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          TPAppTraining appTraining = new TPAppTraining(response);
          controller.onComplete(appTraining, null);
        } catch (JSONException exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("detail")) {
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(jsonError.getString("detail"));
                } else {
                  resultError = TPErrors.unknown;

                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", exception.toString() + "\nError Response: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * false selects the stored fetch dates of default exercises, true those of custom exercises, in
   * clearFetchDatesFor.
   */
  protected void clearLastFetchDateForDefaultExercises() {
    exerciseDatabase.clearFetchDatesFor(false);
  }

  protected void clearLastFetchDateForCustomExercises() {
    exerciseDatabase.clearFetchDatesFor(true);
  }

  /**
   * Removes custom exercise media from both custom folders, then the custom exercise rows. Any
   * exception is logged with the deleteAllCustomExercise pattern and not passed on.
   */
  protected void deleteAllCustomData() {
    try {
      emptyDirectory(customJpegStorageDir);
      emptyDirectory(customGifStorageDir);
      exerciseDatabase.deleteAllCustomExerciseData();
    } catch (Exception exception) {
      logErrorInCrashlytics(ERROR_TAG, String.format(TPExerciseErrors.deleteAllCustomExercise.toString(), exception.getMessage()));
    }
  }

  /**
   * Returns the integer ids listed under "results". A success reply without that key gives
   * unknown. The network check here uses TrainerPlus.shared().hasInternetConnection, and offline
   * gives unknown without a request.
   */
  protected void fetchCustomExercises(final ITPFetchController controller) {
    if (TrainerPlus.shared().hasInternetConnection()) {
      requestQueue.add(connection.fetchCustomExercises(new ITPConnection() {
        @Override
        public void getResult(JSONObject response) {
          try {
            ArrayList<Integer> exerciseIds = new ArrayList<>();
            if (response.has("results") && !response.isNull("results")) {
              JSONArray arrayIds = response.getJSONArray("results");
              for (int i = 0; i < arrayIds.length(); i++) {
                exerciseIds.add(arrayIds.getInt(i));
              }

              controller.onComplete(exerciseIds, null);
            } else {
              logErrorInCrashlytics("Bad app", "Server replied with 200 but no results attributes.");
              controller.onComplete(null, TPErrors.unknown);
            }
          } catch (JSONException exception) {
            logErrorInCrashlytics(exception);
            TPErrors configError = TPErrors.unknown;
            configError.setUnknownException(exception);
            controller.onComplete(null, configError);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.fetchCustomExercise;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            resultError = parseVolleyError(volleyError);
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else {
            resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
          }
          controller.onComplete(null, resultError);
        }
      }));
    } else {
      controller.onComplete(null, TPErrors.unknown);
    }
  }

  /**
   * Fetches one exercise's details and passes the TPExercise on. A custom exercise is saved only
   * when customExerciseExist reports it missing for the requested id; a failed lookup counts as
   * present, so nothing is saved. Offline gives unknown.
   */
  protected void fetchExerciseDetail(final int exerciseId, final ITPFetchController controller) {
    if (hasInternetConnection()) {
      requestQueue.add(connection.fetchExerciseDetail(exerciseId, new ITPConnection() {
        @Override
        public void getResult(JSONObject response) {
          try {
            TPExercise exercise = new TPExercise(response);
            // Save the custom exercise, if it does not exist in the database
            if (exercise.isCustom()) {
              // Check by custom exercise id
              if (!customExerciseExist(exerciseId)) {
                saveExercise(exercise);
              }
            }

            controller.onComplete(exercise, null);
          } catch (JSONException exception) {
            logErrorInCrashlytics(exception);
            TPErrors configError = TPErrors.unknown;
            configError.setUnknownException(exception);
            controller.onComplete(null, configError);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.fetchExerciseDetail;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            resultError = parseVolleyError(volleyError);
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else {
            resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
          }
          controller.onComplete(null, resultError);
        }
      }));
    } else {
      controller.onComplete(null, TPErrors.unknown);
    }
  }

  /**
   * Invites a client by name and email and passes on the new client's integer id from the "id"
   * key. A reply without a usable id gives unknown.
   */
  protected void inviteClientWith(String fullName, String email, final ITPFetchController callback) {
    requestQueue.add(connection.inviteClientWith(fullName, email, new ITPConnection() {

      @Override
      public void getResult(JSONObject response) {
        try {
          if (response.has("id") && !response.isNull("id")) {
            int clientId = response.getInt("id");

            callback.onComplete(clientId, null);
          } else {
            logErrorInCrashlytics("Bad app", "Server replied with 200 but no client ID.");
            callback.onComplete(null, TPErrors.unknown);
          }
        } catch (JSONException exception) {
          logErrorInCrashlytics(exception);
          TPErrors error = TPErrors.unknown;
          error.setUnknownException(exception);
          callback.onComplete(null, error);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }

                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(errorMessage);
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", exception.toString() + "\nError Response: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Sends the logout request; success calls back with (null, null), and errors go through
   * parseVolleyError.
   */
  protected void doLogout(ITPFetchController callback) {
    requestQueue.add(connection.doLogout(new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        callback.onComplete(null, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          resultError = parseVolleyError(volleyError);

        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Fetches a client profile and passes it on at once. When the profile has a photo value, an
   * avatar download starts in parallel. A successful download sends a local broadcast
   * "newClientAvatar" with the client under "clientObj", so screens can refresh after the profile
   * callback has already run.
   */
  protected void fetchClientProfile(int clientId, final ITPFetchController callback) {
    requestQueue.add(connection.fetchClientProfile(clientId, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          if (response != null) {
            TPClient profile = new TPClient(response);

            // The stored avatar fetch time is passed as fileCreationDate, so the server can answer
            // noFileChangeSinceLastFetch and skip resending an unchanged image.
            Date lastClientModifiedDate = profile.getLastAvatarFetchDate();

            // Fetch client avatar only if there is any avatar image
            if (!profile.getUserPhoto().isEmpty()) {

              // Fetch client avatar and update the UI accordingly
              TPFetchController.shared().fetchAvatar(profile, lastClientModifiedDate, new IFetchImageTPController() {
                @Override
                public void onComplete(TPExerciseControllerErrors error, TPClient client) {
                  if (error == null) {
                    Intent intent = new Intent("newClientAvatar");
                    intent.putExtra("clientObj", client);
                    LocalBroadcastManager.getInstance(TPFetchController.shared().getContext()).sendBroadcast(intent);
                  }
                }
              });
            }

            callback.onComplete(profile, null);
          } else {
            callback.onComplete(null, TPErrors.nullData);
          }
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          callback.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("detail")) {
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(jsonError.getString("detail"));
                } else {
                  logErrorInCrashlytics("Bad app", "[detail] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Fills the template's protocols with value details from the protocol groups. All groups'
   * protocols are put into one list; for each template protocol the first protocol whose object id
   * equals its protocol id gives its values, range, step and default. The template is changed in
   * place and the callback gets (null, null), so the caller reads the result from its own template
   * object. Protocols with no match keep their old values.
   */
  protected void getAssessmentTemplateDetail(final TPAssessmentTemplate template,
                                             final ITPFetchController callback) {
    requestQueue.add(connection.fetchProtocolGroup(new ITPConnectionList() {
      @Override
      public void getResult(JSONArray response) {
        try {
          ArrayList<ArrayList<TPAssessmentProtocol>> protocols = new ArrayList<>();
          ArrayList<TPAssessmentProtocol> protocolGroup = new ArrayList<>();
          for (int i = 0; i < response.length(); i++) {
            JSONObject jsonProtocolGroup = response.getJSONObject(i);
            TPProtocolGroup tpProtocolGroup = new TPProtocolGroup(jsonProtocolGroup);
            protocols.add(tpProtocolGroup.getProtocols());
          }

          // Puts the protocols of every group into one list, in group order, so the lookup below
          // sees all of them.
          for (int i = 0; i < protocols.size(); i++)
            protocolGroup.addAll(protocols.get(i));

          // match protocol detail set to main protocol
          for (int i = 0; i < template.getProtocols().size(); i++) {
            TPAssessmentProtocol assessmentProtocol = template.getProtocols().get(i);

            for (int c = 0; c < protocolGroup.size(); c++) {
              TPAssessmentProtocol protocol = protocolGroup.get(c);
              if (protocol.getObjectId() == assessmentProtocol.getProtocolId()) {
                assessmentProtocol.setValues(protocol.getValues());
                assessmentProtocol.setMinValue(protocol.getMinValue());
                assessmentProtocol.setMaxValue(protocol.getMaxValue());
                assessmentProtocol.setStepValue(protocol.getStepValue());
                assessmentProtocol.setDefaultValue(protocol.getDefaultValue());
                // The first match ends the inner search; a protocol id appearing in two groups
                // takes the values from the earlier group.
                break;
              }
            }
          }
          callback.onComplete(null, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          callback.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Returns the protocol groups as parsed, without merging them into a template.
   */
  protected void getProtocolGroup(final ITPFetchController callback) {
    requestQueue.add(connection.fetchProtocolGroup(new ITPConnectionList() {
      @Override
      public void getResult(JSONArray response) {
        try {
          ArrayList<TPProtocolGroup> protocolGroup = new ArrayList<>();
          for (int i = 0; i < response.length(); i++) {
            JSONObject jsonProtocolGroup = response.getJSONObject(i);
            TPProtocolGroup tpProtocolGroup = new TPProtocolGroup(jsonProtocolGroup);
            protocolGroup.add(tpProtocolGroup);
          }
          callback.onComplete(protocolGroup, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          callback.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Submits a completed assessment and passes the raw reply on. This endpoint's error text is
   * under "msg". Code 1 gives parameterMissing, 98 emailNotValid, 2 genericError with the text,
   * and other codes unknown.
   */
  protected void submitAssessment(TPCompletedAssessment submittedAssessment, final ITPFetchController controller) {
    requestQueue.add(connection.submitAssessment(submittedAssessment, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        controller.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("msg")) {
                    errorMessage = jsonError.getString("msg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  switch (errorCode) {
                    case 1:
                      resultError = TPErrors.parameterMissing;
                      break;
                    case 98:
                      resultError = TPErrors.emailNotValid;
                      break;
                    case 2:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    default:
                      resultError = TPErrors.unknown;
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", exception.toString() + "\nError Response: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Parses the trainer profile and sets its numeric id from the requested trainerId instead of
   * reading it from the reply. Error texts come from the "detail" key.
   */
  protected void fetchTrainerProfile(final int trainerId, final ITPFetchController callback) {

    requestQueue.add(connection.fetchTrainerProfile(trainerId, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          TPTrainer trainer = new TPTrainer(response);
          trainer.setNumericID(trainerId);
          callback.onComplete(trainer, null);
        } catch (JSONException exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          callback.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("detail")) {
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(jsonError.getString("detail"));
                } else {
                  logErrorInCrashlytics("Bad app", "[detail] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Uploads a new trainer photo. After the server accepts it, the local image file is decoded and
   * written as clients/<trainerId>.jpg, its fetch time recorded, and (null, null) returned.
   * Trainer and client avatars share that folder and naming.
   */
  protected void updateTrainerPhoto(final int trainerId, final File imageFile, final ITPFetchController callback) {
    requestQueue.add(connection.updateTrainerPhoto(trainerId, imageFile, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {

        // decodeFile returns null for a file it can't decode; compress then throws on null, and
        // the catch reports saveUploadedImage.
        Bitmap bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

        String fileDirectory = clientAvatarStorageDir.getPath();
        File file = new File(fileDirectory + File.separator + trainerId + ".jpg");
        try {
          FileOutputStream fos = new FileOutputStream(file);
          //Final Parameter is quality of 0 - 100
          bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
          fos.close();
          file.setLastModified(new Date().getTime());
          updateLastAvatarFetchFor(trainerId);
          callback.onComplete(null, null);
        } catch (Exception e) {
          TPExerciseControllerErrors exerciseErrors = TPExerciseControllerErrors.saveUploadedImage;

          logErrorInCrashlytics("Bad app", exerciseErrors.toString());
          callback.onComplete(exerciseErrors, null);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("detail")) {
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(jsonError.getString("detail"));
                } else {
                  logErrorInCrashlytics("Bad app", "[detail] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Sends the first sign-in update with name and new password and passes the raw reply on. Error
   * texts come from the "detail" key.
   */
  protected void updateClientFirstSignIn(int clientId, String firstName, String lastName, String newPassword, final ITPFetchController callback) {
    requestQueue.add(connection.updateClientFirstSignIn(firstName, lastName, newPassword, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        callback.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("detail")) {
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(jsonError.getString("detail"));
                } else {
                  logErrorInCrashlytics("Bad app", "[detail] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  // convert cardio time measured in minutes to seconds
  private TPClientProgram fixCardioTime(TPClientProgram clientProgram) {

    // Converts every cardio set of every workout in the program from minutes to seconds, in place,
    // and returns the same object. Other exercise types are left as they are.
    for (TPClientWorkout clientWorkout : clientProgram.getWorkoutList()) {
      for (TPClientExercise clientExercise : clientWorkout.getExercises()) {
        if (clientExercise.getExerciseType() == TPAbstractExercise.ETPExerciseType.cardio) {
          for (TPClientSet clientSet : clientExercise.getSetList()) {
            fixAssignedAndCompletedSetTime(clientSet);
          }
        }
      }
    }

    return clientProgram;
  }


  // convert cardio time measured in minutes to seconds
  private ArrayList<TPCompletedWorkout> fixCardioTime(ArrayList<TPCompletedWorkout> completedWorkouts) {

    // List version of the cardio conversion, used on pages of completed workouts; each workout is
    // changed in place.
    for (TPCompletedWorkout completedWorkout : completedWorkouts) {
      for (TPCompletedExercise completedExercise : completedWorkout.getExercises()) {
        if (completedExercise.getExerciseType() == TPAbstractExercise.ETPExerciseType.cardio) {
          for (TPCompletedSet completedSet : completedExercise.getSetList()) {
            fixAssignedAndCompletedSetTime(completedSet);
          }
        }
      }
    }

    return completedWorkouts;
  }

  /**
   * Single-workout version, used after sendWorkoutToServer and for fetchLatestCompletedWorkout.
   */
  private TPCompletedWorkout fixCardioTime(TPCompletedWorkout completedWorkout) {

    for (TPCompletedExercise completedExercise : completedWorkout.getExercises()) {
      if (completedExercise.getExerciseType() == TPAbstractExercise.ETPExerciseType.cardio) {
        for (TPCompletedSet completedSet : completedExercise.getSetList()) {
          fixAssignedAndCompletedSetTime(completedSet);
        }
      }
    }

    return completedWorkout;
  }

  /**
   * Converts one cardio set from minutes to seconds, for example 5.0 becomes 300.0. The assigned
   * time is not scaled when it is 0 or less, but the completed time of a completed set is always
   * scaled. Calling this twice on the same set multiplies by 3600.
   */
  private void fixAssignedAndCompletedSetTime(TPAbstractSet set) {

    if (set instanceof TPCompletedSet) {
      TPCompletedSet completedSet = (TPCompletedSet) set;
      completedSet.setCompletedTime(completedSet.getCompletedTime() * 60.0);
    }

    if (set.getAssignedTime() > 0) {
      set.setAssignedTime(set.getAssignedTime() * 60.0);
    }
  }

  /**
   * Removes every stored client program through the database.
   */
  protected void deleteAllClientPrograms() {
    exerciseDatabase.deleteAllClientPrograms();
  }

  /**
   * Merges a newer server program into the stored one, level by level. At each level the server
   * item is updated when an equal one is stored and saved when it isn't. Stored items that the
   * server no longer lists are deleted by id. Example: stored workouts {A, B} and server workouts
   * {B, C} update B, save C and delete A. The same rule applies to B's exercises and their sets.
   * Equality comes from each model class's equals.
   */
  private void updateClientProgram(TPClientProgram clientProgram) {
    int updatedRow = exerciseDatabase.updateClient(clientProgram);
    if (updatedRow > 1) {
      logErrorInCrashlytics("Critical error", "more that one row updated, for client program: " + clientProgram);
    }

    // The stored workouts of this program and client are loaded once, before any change, so the
    // deletion check at the end compares against the state before the merge.
    ArrayList<TPClientWorkout> cacheWorkouts = exerciseDatabase.loadLocalClientWorkouts(clientProgram.getObjectId(), clientProgram.getClientId());

    // update existing workouts and save new ones
    for (TPClientWorkout clientWorkout : clientProgram.getWorkoutList()) {
      // contains and indexOf both use TPClientWorkout.equals, so the stored copy found here is the
      // one equal to the server workout.
      if (cacheWorkouts.contains(clientWorkout)) {
        // workout found
        TPClientWorkout cacheWorkout = cacheWorkouts.get(cacheWorkouts.indexOf(clientWorkout));
        updatedRow = exerciseDatabase.updateClient(clientWorkout);
        if (updatedRow > 1) {
          logErrorInCrashlytics("Critical error", "more that one row updated, for client workout: " + clientWorkout);
        }

        // update existing exercises and save new ones
        for (TPClientExercise clientExercise : clientWorkout.getExercises()) {
          // Exercises are compared against the stored copy of the same workout only, not across
          // workouts.
          ArrayList<TPClientExercise> cacheExercises = cacheWorkout.getExercises();

          if (cacheExercises.contains(clientExercise)) {
            // exercise found
            TPClientExercise cacheExercise = cacheExercises.get(cacheExercises.indexOf(clientExercise));
            updatedRow = exerciseDatabase.updateClient(clientExercise);
            if (updatedRow > 1) {
              logErrorInCrashlytics("Critical error", "more that one row updated, for client exercise: " + clientExercise);
            }

            // update existing sets and save new ones
            for (TPClientSet clientSet : clientExercise.getSetList()) {
              ArrayList<TPClientSet> cacheSets = cacheExercise.getSetList();

              if (cacheSets.contains(clientSet)) {
                // set found
                updatedRow = exerciseDatabase.updateClient(clientSet);
                if (updatedRow > 1) {
                  logErrorInCrashlytics("Critical error", "more that one row updated, for client set: " + clientSet);
                }
              } else {
                // A new set is saved with the ids of its exercise and workout, so it is attached
                // to the right parents.
                exerciseDatabase.saveClient(clientSet, clientExercise.getObjectId(), clientWorkout.getObjectId());
              }
            }

            // Find deleted sets
            ArrayList<Integer> deletedSetsId = mountDeletionSetsIdListBased(cacheExercise.getSetList(), clientExercise.getSetList());

            // Sets in the stored exercise that the server's exercise no longer has are deleted by
            // id.
            if (deletedSetsId.size() > 0) {
              exerciseDatabase.deleteClientBySets(deletedSetsId);
            }
          } else {
            // A new exercise in an existing workout is saved with the workout id; its sets aren't
            // compared because nothing is stored for it yet.
            exerciseDatabase.saveClient(clientExercise, clientWorkout.getObjectId());
          }
        }

        // Find deleted exercises
        ArrayList<Integer> deletedExercisesId = mountDeletionExercisesIdListBased(cacheWorkout.getExercises(), clientWorkout.getExercises());
        // Stored exercises missing from the server's workout are deleted by id.
        if (deletedExercisesId.size() > 0) {
          exerciseDatabase.deleteClientByExercises(deletedExercisesId);
        }
      } else {
        // A whole new workout is saved under the program id.
        exerciseDatabase.saveClient(clientWorkout, clientProgram.getObjectId());
      }
    }

    // Find deleted workouts
    ArrayList<Integer> deletedWorkoutsId = mountDeletionWorkoutsIdListBased(cacheWorkouts, clientProgram.getWorkoutList());

    // Stored workouts missing from the server program are deleted last, after all updates and
    // saves.
    if (deletedWorkoutsId.size() > 0) {
      exerciseDatabase.deleteClientByWorkouts(deletedWorkoutsId);
    }
  }

  /**
   * Returns the object ids of stored workouts with no equal entry in the server list. Each stored
   * item is checked against the whole server list, so n stored and m server items take n × m
   * equals calls.
   */
  private ArrayList<Integer> mountDeletionWorkoutsIdListBased(ArrayList<TPClientWorkout> cacheClientWorkoutList, ArrayList<TPClientWorkout> clientWorkoutList) {
    ArrayList<Integer> result = new ArrayList<>();

    for (TPClientWorkout cacheClientWorkout : cacheClientWorkoutList) {
      if (!clientWorkoutList.contains(cacheClientWorkout)) {
        result.add(cacheClientWorkout.getObjectId());
      }
    }

    return result;
  }

  /**
   * Same rule as the workout version, applied to sets.
   */
  private ArrayList<Integer> mountDeletionSetsIdListBased(ArrayList<TPClientSet> cacheClientSetList, ArrayList<TPClientSet> clientSetList) {
    ArrayList<Integer> result = new ArrayList<>();

    for (TPClientSet cacheClientSet : cacheClientSetList) {
      if (!clientSetList.contains(cacheClientSet)) {
        result.add(cacheClientSet.getObjectId());
      }
    }
    return result;
  }

  /**
   * Same rule as the workout version, applied to exercises.
   */
  private ArrayList<Integer> mountDeletionExercisesIdListBased(ArrayList<TPClientExercise> cacheClientExerciseList, ArrayList<TPClientExercise> clientExerciseList) {
    ArrayList<Integer> result = new ArrayList<>();

    for (TPClientExercise cacheClientExercise : cacheClientExerciseList) {
      if (!clientExerciseList.contains(cacheClientExercise)) {
        result.add(cacheClientExercise.getObjectId());
      }
    }
    return result;
  }

  //Get not fully completed workout
  protected ArrayList<TPCompletedWorkout> loadNotSyncedWorkouts(int clientId, boolean completed) {
    // completed selects which of the client's unsynced workouts the database returns.
    return exerciseDatabase.loadNotSyncedWorkouts(clientId, completed);
  }

  /**
   * Reads stored completed workouts and calls the controller right away. A null result is logged
   * and reported as genericError.
   */
  protected void loadLocalPastResults(int clientId, final ITPFetchController controller) {
    ArrayList<TPCompletedWorkout> completedWorkouts = exerciseDatabase.loadCompletedWorkouts(clientId);

    if (completedWorkouts != null) {
      controller.onComplete(completedWorkouts, null);
    } else {
      logErrorInCrashlytics("Bad app", "Loaded Completed Workouts is null");
      TPErrors error = TPErrors.genericError;
      error.setGenericErrorMessage("loadCompletedWorkouts is null");
      controller.onComplete(null, error);
    }
  }

  protected void deleteAllPastResults() {
    exerciseDatabase.deleteAllPastResults();
  }

  protected void discardIncompleteWorkouts(int clientId) {
    exerciseDatabase.deleteIncompleteWorkouts(clientId);
  }

  protected void deleteCompletedWorkout(int workoutId) {
    exerciseDatabase.deleteCompletedWorkout(workoutId);
  }

  /**
   * Stores the workout under its own object id as unsynced.
   */
  protected void saveNotSynced(TPCompletedWorkout completedWorkout) {
    exerciseDatabase.saveNotSynced(completedWorkout, completedWorkout.getObjectId());
  }

  /**
   * Stores one completed set as unsynced under its exercise and workout ids.
   */
  protected void saveNotSynced(TPCompletedSet completedSet, int completedExerciseId, int completedWorkoutId) {
    exerciseDatabase.saveNotSynced(completedSet, completedExerciseId, completedWorkoutId);
  }

  /**
   * Loads the planned client workout that matches a completed workout, by the completed workout's
   * object id and client id.
   */
  protected TPClientWorkout loadClientWorkout(TPCompletedWorkout completedWorkout) {
    return exerciseDatabase.loadClientWorkout(completedWorkout.getObjectId(), completedWorkout.getClientId());
  }

  protected int updateCompleted(TPCompletedExercise completedExercise) {
    return exerciseDatabase.updateCompleted(completedExercise);
  }

  protected int updateClient(String clientNote, ETPFeedback feedbackType, TPAbstractExercise exercise) {
    return exerciseDatabase.updateClient(clientNote, feedbackType, exercise);
  }

  protected int completeLocalWorkout(TPCompletedWorkout completedWorkout) {
    return exerciseDatabase.completeLocalWorkout(completedWorkout);
  }

  protected void deleteNotSyncedWorkouts() {
    exerciseDatabase.deleteNotSyncedWorkouts();
  }

  protected boolean isNotSyncedWorkoutExist() {
    return exerciseDatabase.isNotSyncedWorkoutExist();
  }

  protected boolean isIncompleteWorkoutExist(int clientId) {
    return exerciseDatabase.isIncompleteWorkoutExist(clientId);
  }

  /**
   * Sends a completed workout. Cardio times are kept in seconds locally, so they are first divided
   * by 60 in place. On success a "workout_id" in the reply becomes the workout's object id, the
   * times are multiplied back by 60, and the workout is stored as completed. Example: 300 s is
   * sent as 5.0 and stored again as 300.0. A success reply without workout_id is not stored, and
   * the callback still gets (null, null).
   */
  public void sendWorkoutToServer(final TPCompletedWorkout completedWorkout, final ITPFetchController fetchClientCompletion) {
    // convert cardio time from seconds to minutes
    for (TPCompletedExercise completedExercise : completedWorkout.getExercises()) {
      if (completedExercise.getExerciseType() == TPAbstractExercise.ETPExerciseType.cardio) {
        for (TPCompletedSet completedSet : completedExercise.getSetList()) {
          completedSet.setAssignedTime(completedSet.getAssignedTime() / 60.0);
          completedSet.setCompletedTime(completedSet.getCompletedTime() / 60.0);
        }
      }
    }

    // The request is built from the workout after the conversion, so the server receives minutes.
    requestQueue.add(connection.saveWorkout(completedWorkout, new ITPConnection() {

      @Override
      public void getResult(JSONObject response) {
        try {
          if (response.has("workout_id")) {
            int returnedWorkoutId = response.getInt("workout_id");

            // The server id replaces the local id before saving, so the stored completed workout
            // uses the server's id.
            completedWorkout.setObjectId(returnedWorkoutId);
            TPCompletedWorkout cacheCompletedWorkout = fixCardioTime(completedWorkout);
            exerciseDatabase.saveCompleted(cacheCompletedWorkout);
          }
        } catch (JSONException exception) {
          logErrorInCrashlytics(exception);
        }

        fetchClientCompletion.onComplete(null, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        // This endpoint's error text is under "msg". Code 1 gives parameterMissing, 98
        // emailNotValid, 2 genericError with the text, and other codes unknown, as in
        // submitAssessment.
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("msg")) {
                    errorMessage = jsonError.getString("msg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  switch (errorCode) {
                    case 1:
                      resultError = TPErrors.parameterMissing;
                      break;
                    case 98:
                      resultError = TPErrors.emailNotValid;
                      break;
                    case 2:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    default:
                      resultError = TPErrors.unknown;
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }

        fetchClientCompletion.onComplete(null, resultError);

      }
    }));
  }

  /**
   * Fetches the current client's assessment templates. An empty array is a success with an empty
   * list. A null array is logged and reported as genericError "client assessment is not assigned
   * yet".
   */
  protected void getClientAssessment(final ITPFetchController fetchClientCompletion) {
    requestQueue.add(connection.fetchClientAssessment(new ITPConnectionList() {
      @Override
      public void getResult(JSONArray response) {
        if (response != null) {
          if (response.length() > 0) {
            try {
              ArrayList<TPAssessmentTemplate> assessmentTemplates = new ArrayList<>();
              for (int i = 0; i < response.length(); i++) {
                JSONObject jsonClientAssessment = response.getJSONObject(i);
                TPAssessmentTemplate assessmentTemplate = new TPAssessmentTemplate(jsonClientAssessment);
                assessmentTemplates.add(assessmentTemplate);
              }
              fetchClientCompletion.onComplete(assessmentTemplates, null);

            } catch (Exception exception) {
              logErrorInCrashlytics("Bad app",
                  String.format(TPExerciseControllerErrors.clientAssessmentTemplatesFetch.toString(),
                      exception.getMessage() + "\n" + response.toString()
                  ));
              TPErrors error = TPErrors.unknown;
              error.setUnknownException(exception);
              fetchClientCompletion.onComplete(null, error);
            }
          } else {

            ArrayList<TPAssessmentTemplate> emptyTemplateList = new ArrayList<>();
            fetchClientCompletion.onComplete(emptyTemplateList, null);
          }
        } else {
          logErrorInCrashlytics("Bad app",
              String.format(TPExerciseControllerErrors.clientAssessmentTemplatesFetch.toString(),
                  "client assessment is not assigned yet"
              ));
          TPErrors error = TPErrors.genericError;
          error.setGenericErrorMessage("client assessment is not assigned yet");
          fetchClientCompletion.onComplete(null, error);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;

        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode == 500) {
              logErrorInCrashlytics("Bad app", "Server Error 500");
            }
            resultError = TPErrors.unknown;
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        fetchClientCompletion.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Ends a local workout session. A null end time is logged and replaced by the current time, so
   * the database always receives a date.
   */
  protected int endSessionForLocal(TPCompletedWorkout completedWorkout, Date endSession) {

    if (endSession == null) {
      logErrorInCrashlytics("Bad app", "endSessionForLocal method called with NULL value to endSession variable.");
      endSession = new Date();
    }
    return exerciseDatabase.endSessionForLocal(completedWorkout, endSession);
  }

  /**
   * Forwards to the database and returns its int result.
   */
  protected int updateTotalValuesForLocalWorkout(TPCompletedWorkout completedWorkout) {
    return exerciseDatabase.updateTotalValuesForLocalWorkout(completedWorkout);
  }


  /**
   * Removes the trainer's stored clients and every file in the avatar folder, trainer photos
   * included, so the next fetchAvatar downloads again.
   */
  protected void deleteTrainerClients() {
    exerciseDatabase.deleteTrainerClients();
    emptyDirectory(clientAvatarStorageDir);
  }

  /**
   * Keeps the token here for isTokenEmpty and also hands it to the connection, which sends it with
   * later requests.
   */
  protected void setUser(String token) {
    userToken = token;
    connection.setUserToken(token);
  }

  protected boolean isTokenEmpty() {
    return userToken.isEmpty();
  }

  /**
   * Registers the device for push notifications and passes the raw reply on. Errors follow the
   * same "msg" mapping as submitAssessment.
   */
  protected void registerForPushNotifications(String registrationId, String deviceName, String Actikit, String devicePlatform, ITPFetchController callback) {
    requestQueue.add(connection.registerForPushNotifications(registrationId, deviceName, Actikit, devicePlatform, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        callback.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("msg")) {
                    errorMessage = jsonError.getString("msg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  switch (errorCode) {
                    case 1:
                      resultError = TPErrors.parameterMissing;
                      break;
                    case 98:
                      resultError = TPErrors.emailNotValid;
                      break;
                    case 2:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    default:
                      resultError = TPErrors.unknown;
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);

      }
    }));
  }

  /**
   * Asks the server for the newest exercise addition and passes on a Pair of its date and id. It
   * needs both a network and a non-empty token; missing either gives unknown without a request.
   */
  protected void checkLatestExerciseAddition(final ITPFetchController callback) {
    if (hasInternetConnection()) {
      // With an empty token no request is sent and the callback gets unknown.
      if (!userToken.isEmpty()) {
        requestQueue.add(connection.checkLatestExerciseAddition(new ITPConnection() {
          @Override
          public void getResult(JSONObject response) {
            try {
              // Both "last_date" and "ID" must be present and not null; otherwise the reply is
              // logged and the result is unknown.
              if (response.has("last_date") && !response.isNull("last_date") &&
                  response.has("ID") && !response.isNull("ID")) {

                String updateDateString = response.getString("last_date");
                int id = response.getInt("ID");

                // Read from Date() from a String
                Date newDate = readDate(updateDateString);

                // A date readDate can't parse, or an id of 0 or less, gives nullData. Example: a
                // valid date with ID 0 is nullData, and ID 12 gives (date, 12).
                if (newDate != null) {
                  if (id > 0) {
                    Pair<Date, Integer> resultPair = new Pair<>(newDate, id);
                    callback.onComplete(resultPair, null);
                  } else {
                    callback.onComplete(null, TPErrors.nullData);
                  }
                } else {
                  callback.onComplete(null, TPErrors.nullData);
                }

              } else {
                logErrorInCrashlytics("Bad app", "Server replied with 200 but no results attributes.");
                callback.onComplete(null, TPErrors.unknown);
              }
            } catch (JSONException exception) {
              logErrorInCrashlytics(exception);
              TPErrors configError = TPErrors.unknown;
              configError.setUnknownException(exception);
              callback.onComplete(null, configError);
            }
          }

          @Override
          public void errorOccurred(Object error) {
            TPErrors resultError;
            TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.checkLatestExerciseAddition;
            if (error instanceof TPErrors) {
              resultError = (TPErrors) error;
              logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
            } else if (error instanceof VolleyError) {
              VolleyError volleyError = (VolleyError) error;
              resultError = parseVolleyError(volleyError);
              logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
            } else {
              resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
            }
            callback.onComplete(null, resultError);
          }
        }));
      } else {
        callback.onComplete(null, TPErrors.unknown);
      }
    } else {
      callback.onComplete(null, TPErrors.unknown);
    }
  }

  /**
   * Fetches new exercises for the given id and passes them on as TPExercise objects. Nothing is
   * saved here. Offline gives unknown.
   */
  protected void fetchNewExercises(int id, final ITPFetchController callback) {
    if (hasInternetConnection()) {
      requestQueue.add(connection.fetchNewExercises(id, new ITPConnectionList() {
        @Override
        public void getResult(JSONArray response) {
          try {
            ArrayList<TPExercise> returnedExercises = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
              JSONObject jsonExercise = response.getJSONObject(i);
              TPExercise exercise = new TPExercise(jsonExercise);
              returnedExercises.add(exercise);
            }

            callback.onComplete(returnedExercises, null);
          } catch (JSONException exception) {
            logErrorInCrashlytics(exception);
            TPErrors configError = TPErrors.unknown;
            configError.setUnknownException(exception);
            callback.onComplete(null, configError);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.fetchNewExercises;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            resultError = parseVolleyError(volleyError);
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else {
            resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
          }
          callback.onComplete(null, resultError);
        }
      }));
    } else {
      callback.onComplete(null, TPErrors.unknown);
    }
  }

  /**
   * Fetches new tags of one map type for the given id. Each parsed tag gets mapType set from the
   * argument. The tags are not saved here; saveLocalNewMaps stores them. Offline gives unknown.
   */
  protected void fetchNewTags(final MapType mapType, int id, final ITPFetchController callback) {
    if (hasInternetConnection()) {
      requestQueue.add(connection.fetchNewTags(mapType, id, new ITPConnectionList() {
        @Override
        public void getResult(JSONArray response) {
          try {
            ArrayList<TPExerciseMap> returnedTags = new ArrayList<>();
            for (int i = 0; i < response.length(); i++) {
              JSONObject jsonExercise = response.getJSONObject(i);
              TPExerciseMap tag = new TPExerciseMap(jsonExercise);
              tag.setMapTypeId(mapType);
              returnedTags.add(tag);
            }

            callback.onComplete(returnedTags, null);
          } catch (JSONException exception) {
            logErrorInCrashlytics(exception);
            TPErrors configError = TPErrors.unknown;
            configError.setUnknownException(exception);
            callback.onComplete(null, configError);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.fetchNewTags;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            resultError = parseVolleyError(volleyError);
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else {
            resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
          }
          callback.onComplete(null, resultError);
        }
      }));
    } else {
      callback.onComplete(null, TPErrors.unknown);
    }
  }

  /**
   * Online, deletes all stored template workouts, then parses and saves each workout in the reply
   * and passes the list on. If parsing or saving fails partway, only the workouts saved before the
   * failure remain. Offline, the stored workouts are returned, and an empty store gives
   * genericError.
   */
  protected void listWorkout(final ITPFetchController fetchClientCompletion) {
    if (hasInternetConnection()) {
      requestQueue.add(connection.listWorkouts(new ITPConnectionList() {
        @Override
        public void getResult(JSONArray response) {
          try {
            ArrayList<TPWorkout> workouts = new ArrayList<>();
            exerciseDatabase.cleanAllTemplateWorkouts();
            for (int i = 0; i < response.length(); i++) {
              JSONObject jsonWorkout = response.getJSONObject(i);
              TPWorkout exerciseGuideWorkout = new TPWorkout(jsonWorkout);
              workouts.add(exerciseGuideWorkout);

              exerciseDatabase.save(exerciseGuideWorkout);
            }

            fetchClientCompletion.onComplete(workouts, null);
          } catch (JSONException exception) {
            logErrorInCrashlytics(exception);
            TPErrors configError = TPErrors.unknown;
            configError.setUnknownException(exception);
            fetchClientCompletion.onComplete(null, configError);
          } catch (Exception exception) {
            logErrorInCrashlytics("Bad app", String.format(TPExerciseControllerErrors.saveTemplateWorkout.toString(), exception.getMessage() + "\n" + response.toString()));
            TPErrors error = TPErrors.unknown;
            error.setUnknownException(exception);
            fetchClientCompletion.onComplete(null, error);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.listWorkouts;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            resultError = parseVolleyError(volleyError);
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else {
            resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
          }
          fetchClientCompletion.onComplete(null, resultError);
        }
      }));
    } else {
      // load from local DB
      ArrayList<TPWorkout> workouts = exerciseDatabase.loadWorkouts();
      if (workouts.size() > 0) {
        fetchClientCompletion.onComplete(workouts, null);
      } else {
        TPErrors configError = TPErrors.genericError;
        configError.setGenericErrorMessage("No saved workouts in the database");
        logErrorInCrashlytics("Bad app", configError.toString());
        fetchClientCompletion.onComplete(null, configError);
      }
    }
  }

  /**
   * Serves guide workouts with a six-hour limit. With a stored fetch time younger than
   * kFETCH_NEW_WORKOUTS_WAIT_TIME the database copy is used; otherwise, or when the stored text is
   * missing or unreadable, fetchListExerGuideWorkouts asks the server. Example: a fetch 7200 s ago
   * is under 21600 s and is served locally. Results are a Pair of the workouts and their count.
   */
  protected void listExerGuideWorkouts(final ITPFetchController fetchClientCompletion) {
    String lastWorkoutFetch = Prefs.getString(kLAST_WORKOUT_FETCH, "");

    try {
      if (!lastWorkoutFetch.isEmpty()) {
        // Read from Date() from a String
        Date date = readDate(lastWorkoutFetch);

        if (date != null) {
          Date currentDate = new Date();
          long diff = currentDate.getTime() - date.getTime();
          long diffSeconds = diff / 1000;

          // diffSeconds is the age of the last fetch in seconds. A stored time in the future gives
          // a negative age, which also counts as fresh.
          if (diffSeconds < kFETCH_NEW_WORKOUTS_WAIT_TIME) {
            ArrayList<TPWorkout> workouts = exerciseDatabase.loadWorkouts();
            workouts = fixInvalidData(workouts);
            fetchClientCompletion.onComplete(new Pair<>(workouts, workouts.size()), null);
          } else {
            fetchListExerGuideWorkouts(fetchClientCompletion);
          }
        } else {
          logErrorInCrashlytics(ERROR_TAG, "Not able to convert the saved last fetched workout date data.");
          fetchListExerGuideWorkouts(fetchClientCompletion);
        }
      } else {
        fetchListExerGuideWorkouts(fetchClientCompletion);
      }
    } catch (Exception exception) {
      TPErrors resultError;
      TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.listWorkouts;
      resultError = TPErrors.unknown;
      resultError.setUnknownException(exception);
      logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
      fetchClientCompletion.onComplete(null, resultError);
    }
  }

  /**
   * Fetches guide workouts for the company, replaces the stored template workouts with them, and
   * records the fetch time in Prefs. The callback gets a Pair of the workouts parsed so far and
   * the total count in the reply. Offline it returns the stored workouts, and an empty store gives
   * genericError.
   */
  protected void fetchListExerGuideWorkouts(final ITPFetchController fetchClientCompletion) {
    if (hasInternetConnection()) {
      requestQueue.add(connection.listExerGuideWorkouts(TrainerPlus.shared().company().getValue(), new ITPConnectionList() {
        @Override
        public void getResult(final JSONArray response) {
          try {
            final ArrayList<TPWorkout> workouts = new ArrayList<>();
            // The stored template workouts are deleted before any new one is parsed, so the
            // database holds only workouts from this reply.
            exerciseDatabase.cleanAllTemplateWorkouts();
            if (response.length() > 0) {

              final int workoutsSize = response.length();

              // Parsing and saving run on a new thread, so callbacks from this branch arrive on
              // that thread and not on the thread that delivered the reply.
              Thread t = new Thread(new Runnable() {
                public void run() {
                  //Background work here
                  for (int i = 0; i < response.length(); i++) {
                    try {
                      JSONObject jsonWorkout = response.getJSONObject(i);
                      TPWorkout exerciseGuideWorkout = new TPWorkout(jsonWorkout);
                      workouts.add(exerciseGuideWorkout);

                      exerciseDatabase.save(exerciseGuideWorkout);

                      String date = convertDateToString(new Date());
                      Prefs.putString(kLAST_WORKOUT_FETCH, date);

                      ArrayList<TPWorkout> fixedWorkouts = fixInvalidData(workouts);

                      // The callback runs once per workout, each time with a corrected copy of the
                      // list so far and the fixed total. Example: a reply of 3 gives calls with 1,
                      // 2 and 3 workouts, each paired with 3.
                      fetchClientCompletion.onComplete(new Pair<>(fixedWorkouts, workoutsSize), null);

                    } catch (JSONException exception) {
                      // A workout that fails to parse is reported as unknown and the loop carries
                      // on with the next one.
                      logErrorInCrashlytics(exception);
                      TPErrors configError = TPErrors.unknown;
                      configError.setUnknownException(exception);
                      fetchClientCompletion.onComplete(null, configError);
                    }
                  }
                }
              });
              t.start();
            } else {
              // An empty reply still records the fetch time, so the next six hours are served from
              // the now empty database.
              Prefs.putString(kLAST_WORKOUT_FETCH, convertDateToString(new Date()));
              fetchClientCompletion.onComplete(new Pair<>(workouts, 0), null);
            }
          } catch (Exception exception) {
            logErrorInCrashlytics("Bad app", String.format(TPExerciseControllerErrors.saveTemplateWorkout.toString(), exception.getMessage() + "\n" + response.toString()));
            TPErrors error = TPErrors.unknown;
            error.setUnknownException(exception);
            fetchClientCompletion.onComplete(null, error);
          }
        }

        @Override
        public void errorOccurred(Object error) {
          TPErrors resultError;
          TPExerciseErrors exerciseErrorInfo = TPExerciseErrors.listWorkouts;
          if (error instanceof TPErrors) {
            resultError = (TPErrors) error;
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else if (error instanceof VolleyError) {
            VolleyError volleyError = (VolleyError) error;
            resultError = parseVolleyError(volleyError);
            logErrorInCrashlytics(ERROR_TAG, String.format(exerciseErrorInfo.toString(), resultError.toString()));
          } else {
            resultError = logInvalidErrorObject(exerciseErrorInfo.toString());
          }
          fetchClientCompletion.onComplete(null, resultError);
        }
      }));
    } else {
      // load from local DB
      ArrayList<TPWorkout> workouts = exerciseDatabase.loadWorkouts();
      if (workouts.size() > 0) {
        workouts = fixInvalidData(workouts);
        fetchClientCompletion.onComplete(new Pair<>(workouts, workouts.size()), null);
      } else {
        TPErrors configError = TPErrors.genericError;
        configError.setGenericErrorMessage("No saved workouts in the database");
        logErrorInCrashlytics("Bad app", configError.toString());
        fetchClientCompletion.onComplete(null, configError);
      }
    }
  }

  /**
   * Corrects tags of particular workouts by server id before they are shown. Only the list is
   * copied; the TPWorkout objects and their tag lists are the caller's, so the changes also reach
   * the objects passed in. Each rule replaces only the first tag with the given id.
   */
  private ArrayList<TPWorkout> fixInvalidData(ArrayList<TPWorkout> workouts) {
    ArrayList<TPWorkout> newWorkouts = new ArrayList<>(workouts);

    for (TPWorkout workout : newWorkouts) {
      // replace fitness level tag 27 of workout 15838 with Advanced
      if (workout.getServerId() == 15838) {
        for (TPWorkoutTag tag : workout.getTags()) {
          if (tag.getTagId() == 27) {
            TPWorkoutTag newTag = new TPWorkoutTag(30, TagCategory.fitnessLevel, "Advanced", "", -1, -1);
            workout.getTags().set(workout.getTags().indexOf(tag), newTag);
            break;
          }
        }
      }

      ArrayList<Integer> arrayWorkoutsId = new ArrayList<>(Arrays.asList(
          15836,
          15837,
          15838
          )
      );

      // fix equipment for certain workouts
      if (arrayWorkoutsId.contains(workout.getServerId())) {
        for (TPWorkoutTag tag : workout.getTags()) {
          if (tag.getTagId() == 19) {
            TPWorkoutTag newTag = new TPWorkoutTag(16, TagCategory.facility, "Gym", "", -1, -1);
            workout.getTags().set(workout.getTags().indexOf(tag), newTag);
            break;
          }
        }
      }
    }
    return newWorkouts;
  }

  /**
   * Returns the database's last exercise server id, or -1 when the query throws.
   */
  protected int getLatestExerciseServerId() {
    try {
      return exerciseDatabase.getLastExerciseServerId();
    } catch (Exception exception) {
      logErrorInCrashlytics(exception);
      return -1;
    }
  }

  /**
   * Stores tags such as those from fetchNewTags. Failures are logged with the saveNewTags pattern
   * and not passed on.
   */
  protected void saveLocalNewMaps(ArrayList<TPExerciseMap> exerciseMapArrayList) {
    try {
      exerciseDatabase.saveLocalNewMaps(exerciseMapArrayList);
    } catch (Exception exception) {
      logErrorInCrashlytics(ERROR_TAG,
          String.format(TPExerciseErrors.saveNewTags.toString(), exception.getMessage()));
    }
  }

  /**
   * Sends user settings and passes the raw reply on. A Volley body with errorCode gives
   * genericError with errorMsg; without errorCode, unknown; not JSON, the raw body. A Volley error
   * without a body gives nullData. Status 500 is handled like any other status here.
   */
  protected void updateUser(TPUserSettings userSettings, final ITPFetchController fetchClientCompletion) {
    requestQueue.add(connection.updateUser(userSettings, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        fetchClientCompletion.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", resultError.toString());
          fetchClientCompletion.onComplete(null, resultError);
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

            String m = new String(volleyError.networkResponse.data);
            try {
              JSONObject jsonError = new JSONObject(m);
              if (jsonError.has("errorCode")) {
                int errorCode = jsonError.getInt("errorCode");

                String errorMessage;
                if (jsonError.has("errorMsg")) {
                  errorMessage = jsonError.getString("errorMsg").trim();
                } else {
                  errorMessage = "Unknown Error Message";
                }
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(errorMessage);
              } else {
                logErrorInCrashlytics("Bad app", "Error Code is missing in JSON");
                resultError = TPErrors.unknown;
              }
            } catch (JSONException exception) {
              resultError = TPErrors.genericError;
              resultError.setGenericErrorMessage(m);
            }
            fetchClientCompletion.onComplete(null, resultError);
          } else {
            logErrorInCrashlytics("Bad app", "Empty Network Response Data");
            resultError = TPErrors.nullData;
            fetchClientCompletion.onComplete(null, resultError);
          }
        }
      }
    }));
  }

  /**
   * Updates a trainer's names. Error handling is the same as updateUser except that a missing body
   * gives unknown through logEmptyNetworkResponse.
   */
  protected void updateTrainerProfile(int userId, String firstName, String lastName, final ITPFetchController callback) {
    requestQueue.add(connection.updateTrainerProfile(userId, firstName, lastName, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        callback.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          callback.onComplete(null, resultError);
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

            String m = new String(volleyError.networkResponse.data);
            try {
              JSONObject jsonError = new JSONObject(m);
              if (jsonError.has("errorCode")) {
                int errorCode = jsonError.getInt("errorCode");

                String errorMessage;
                if (jsonError.has("errorMsg")) {
                  errorMessage = jsonError.getString("errorMsg").trim();
                } else {
                  errorMessage = "Unknown Error Message";
                }
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(errorMessage);
              } else {
                logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                resultError = TPErrors.unknown;
              }
            } catch (JSONException exception) {
              logErrorInCrashlytics(exception);
              resultError = TPErrors.genericError;
              resultError.setGenericErrorMessage(m);
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
          callback.onComplete(null, resultError);
        }
      }
    }));
  }

  /**
   * Same as updateTrainerProfile, for a client id.
   */
  protected void updateClientProfile(int clientId, String firstName, String lastName, final ITPFetchController callback) {
    requestQueue.add(connection.updateClientProfile(clientId, firstName, lastName, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        callback.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          callback.onComplete(null, resultError);
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

            String m = new String(volleyError.networkResponse.data);
            try {
              JSONObject jsonError = new JSONObject(m);
              if (jsonError.has("errorCode")) {
                int errorCode = jsonError.getInt("errorCode");

                String errorMessage;
                if (jsonError.has("errorMsg")) {
                  errorMessage = jsonError.getString("errorMsg").trim();
                } else {
                  errorMessage = "Unknown Error Message";
                }
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(errorMessage);
              } else {
                logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                resultError = TPErrors.unknown;
              }
            } catch (JSONException exception) {
              logErrorInCrashlytics(exception);
              resultError = TPErrors.genericError;
              resultError.setGenericErrorMessage(m);
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
          callback.onComplete(null, resultError);
        }
      }
    }));
  }

  /**
   * Client version of updateTrainerPhoto: after the upload succeeds the image is written to
   * clients/<clientId>.jpg and its fetch time recorded under clientId.
   */
  protected void updateClientPhoto(final int clientId, final File imageFile, final ITPFetchController callback) {
    requestQueue.add(connection.updateClientPhoto(clientId, imageFile, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {

        Bitmap bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath());

        String fileDirectory = clientAvatarStorageDir.getPath();
        File file = new File(fileDirectory + File.separator + clientId + ".jpg");
        try {
          FileOutputStream fos = new FileOutputStream(file);
          //Final Parameter is quality of 0 - 100
          bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
          fos.close();
          file.setLastModified(new Date().getTime());
          updateLastAvatarFetchFor(clientId);
          callback.onComplete(null, null);
        } catch (Exception e) {
          TPExerciseControllerErrors exerciseErrors = TPExerciseControllerErrors.saveUploadedImage;
          logErrorInCrashlytics("Bad app", exerciseErrors.toString());
          callback.onComplete(exerciseErrors, null);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("detail")) {
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(jsonError.getString("detail"));
                } else {
                  logErrorInCrashlytics("Bad app", "[detail] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        callback.onComplete(null, resultError);
      }
    }));
  }

  //Change password
  protected void updateUserPassword(int userId, String password, final ITPFetchController callback) {
    // Changes a user's password. Error handling is the same as updateTrainerProfile.
    requestQueue.add(connection.updateUserPassword(userId, password, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        callback.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          callback.onComplete(null, resultError);
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {

            String m = new String(volleyError.networkResponse.data);
            try {
              JSONObject jsonError = new JSONObject(m);
              if (jsonError.has("errorCode")) {
                int errorCode = jsonError.getInt("errorCode");

                String errorMessage;
                if (jsonError.has("errorMsg")) {
                  errorMessage = jsonError.getString("errorMsg").trim();
                } else {
                  errorMessage = "Unknown Error Message";
                }
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(errorMessage);
              } else {
                logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                resultError = TPErrors.unknown;
              }
            } catch (JSONException exception) {
              logErrorInCrashlytics(exception);
              resultError = TPErrors.genericError;
              resultError.setGenericErrorMessage(m);
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
          callback.onComplete(null, resultError);
        }
      }
    }));
  }

  /**
   * Creates a lead account and passes the raw reply on. Any errorCode gives genericError with
   * errorMsg; a TPErrors value from the connection is logged before it is passed on.
   */
  protected void signUpAsLead(String firstName, String lastName, String email, String password, final ITPFetchController controller) {
    requestQueue.add(connection.signUpAsLead(firstName, lastName, email, password, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        controller.onComplete(response, null);
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", resultError.toString());
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(errorMessage);
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Subscribes a lead to a plan, with a coupon, and returns the reply as TPUserProfile. A reply
   * that fails to parse gives unknown with the exception attached.
   */
  protected void subscribeLeadToPlan(String leadId, int planId, String coupon, final ITPFetchController controller) {
    requestQueue.add(connection.subscribeLeadToPlan(leadId, planId, coupon, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          TPUserProfile responseUserProfile = new TPUserProfile(response);
          controller.onComplete(responseUserProfile, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }

      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", resultError.toString());
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(errorMessage);
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Cancels a lead's subscription and returns the reply as TPUserProfile, with the same parse
   * failure handling as subscribeLeadToPlan.
   */
  protected void cancelLeadSubscription(final ITPFetchController controller) {
    requestQueue.add(connection.cancelLeadSubscription(new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          TPUserProfile responseUserProfile = new TPUserProfile(response);
          controller.onComplete(responseUserProfile, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }

      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", resultError.toString());
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  resultError = TPErrors.genericError;
                  resultError.setGenericErrorMessage(errorMessage);
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
                resultError = TPErrors.unknown;
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);
      }
    }));
  }

  /**
   * Records the current time as the last avatar fetch for a client or trainer id. A false result
   * from the database, meaning nothing was updated, is logged, and exceptions are logged too.
   */
  private void updateLastAvatarFetchFor(int id) {
    try {
      if (!exerciseDatabase.updateLastImageFetch(new Date(), id)) {
        logErrorInCrashlytics("Bad app", "Update last avatar image for client ID: " + id + " not updated.");
      }
    } catch (Exception exception) {
      logErrorInCrashlytics(exception);
    }
  }

  /**
   * Reads the completed workout the database returns for this client and workout id; an exception
   * is logged and gives null.
   */
  protected TPCompletedWorkout loadPreviousCompletedWorkout(int clientId, int workoutId) {
    try {
      return exerciseDatabase.loadPreviousCompletedWorkout(clientId, workoutId);
    } catch (Exception exception) {
      logErrorInCrashlytics(exception);
      return null;
    }
  }

  /**
   * Fetches the latest completed workout for a client and workout, converts its cardio times to
   * seconds, saves it and passes it on. Error code 1 gives parameterMissing, and every other code
   * genericError carrying errorMsg.
   */
  protected void fetchLatestCompletedWorkout(int clientId, int workoutId, final ITPFetchController controller) {

    requestQueue.add(connection.fetchLatestCompletedWorkout(clientId, workoutId, new ITPConnection() {
      @Override
      public void getResult(JSONObject response) {
        try {
          TPCompletedWorkout fetchedCompletedWorkout = new TPCompletedWorkout(response);
          fetchedCompletedWorkout = fixCardioTime(fetchedCompletedWorkout);
          exerciseDatabase.saveCompleted(fetchedCompletedWorkout);
          controller.onComplete(fetchedCompletedWorkout, null);
        } catch (Exception exception) {
          logErrorInCrashlytics(exception);
          TPErrors configError = TPErrors.unknown;
          configError.setUnknownException(exception);
          controller.onComplete(null, configError);
        }
      }

      @Override
      public void errorOccurred(Object error) {
        TPErrors resultError;
        if (error instanceof TPErrors) {
          resultError = (TPErrors) error;
          logErrorInCrashlytics("Bad app", resultError.toString());
        } else if (error instanceof VolleyError) {
          VolleyError volleyError = (VolleyError) error;
          if (volleyError.networkResponse != null && volleyError.networkResponse.data != null) {
            if (volleyError.networkResponse.statusCode != 500) {
              String m = new String(volleyError.networkResponse.data);
              try {
                JSONObject jsonError = new JSONObject(m);
                if (jsonError.has("errorCode")) {
                  int errorCode = jsonError.getInt("errorCode");

                  String errorMessage;
                  if (jsonError.has("errorMsg")) {
                    errorMessage = jsonError.getString("errorMsg").trim();
                  } else {
                    errorMessage = "Unknown Error Message";
                  }
                  switch (errorCode) {
                    case 1:
                      resultError = TPErrors.parameterMissing;
                      break;
                    case 2:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    case 3:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    case 4:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                    default:
                      resultError = TPErrors.genericError;
                      resultError.setGenericErrorMessage(errorMessage);
                      break;
                  }
                } else {
                  logErrorInCrashlytics("Bad app", "[errorCode] is missing in JSON.\n" + jsonError.toString());
                  resultError = TPErrors.unknown;
                }
              } catch (JSONException exception) {
                logErrorInCrashlytics("Bad app", "Unable to convert String to JSON.\nString: " + m);
                resultError = TPErrors.genericError;
                resultError.setGenericErrorMessage(m);
              } catch (Exception exception) {
                logErrorInCrashlytics(exception);
                resultError = TPErrors.unknown;
                resultError.setUnknownException(exception);
              }
            } else {
              logErrorInCrashlytics("Bad app", "Server Error 500");
              resultError = TPErrors.unknown;
            }
          } else {
            resultError = logEmptyNetworkResponse();
          }
        } else {
          resultError = logInvalidErrorObject();
        }
        controller.onComplete(null, resultError);

      }
    }));
  }

}

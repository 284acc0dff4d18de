/*
 * Wraps the bundled exercise SQLite database that SQLiteAssetHelper copies from app assets, and
 * maps its rows to and from the library's model objects. The constructor must run first. It
 * decides whether an older on-device file is replaced by the bundled copy, carries favorites and
 * workout requests across, and sets the single db handle that every other method uses. Read
 * methods run one query per level and assemble object trees (program, workout, exercise, set, plus
 * each exercise's maps). Save methods walk those trees the other way, inserting parents before
 * children and passing parent ids down. Most reads catch exceptions, log them and return empty
 * lists or null, and dates are stored as formatted strings whose empty value reads back as null.
 */
package us.jalrinor.library.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;

import us.jalrinor.library.model.ETPFeedback;
import us.jalrinor.library.model.ETPUserStatus;
import us.jalrinor.library.model.TPAbstractExercise;
import us.jalrinor.library.model.TPAbstractUser;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPClientExercise;
import us.jalrinor.library.model.TPClientProgram;
import us.jalrinor.library.model.TPClientSet;
import us.jalrinor.library.model.TPClientWorkout;
import us.jalrinor.library.model.TPCompletedExercise;
import us.jalrinor.library.model.TPCompletedSet;
import us.jalrinor.library.model.TPCompletedWorkout;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPTemplateExercise;
import us.jalrinor.library.model.TPTemplateSet;
import us.jalrinor.library.model.TPWorkout;
import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPCrashlytics;
import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

class TPExerciseDatabase extends SQLiteAssetHelper {

    //Exercise Maps Table
    private static final String TableNameExerciseHasEnvironment = "Exercise_has_Environment";
    /**
     * Join tables that link a stock exercise, by the local id held in Exercise_id, to environment,
     * equipment, keyword and muscle rows. The CustomExercise_* tables below have the same shape
     * for custom exercises, and mountExerciseMapFor picks one family from the isCustom flag.
     */
    private static final String TableNameExerciseHasEquipment = "Exercise_has_Equipment";
    private static final String TableNameExerciseHasKeywords = "Exercise_has_Keywords";
    private static final String TableNameExerciseHasPrimaryMuscles = "Exercise_has_PrimaryMuscles";
    private static final String TableNameExerciseHasSupportingMuscles = "Exercise_has_SupportingMuscles";
    private static final String TableNameCustomExerciseHasEnvironment = "CustomExercise_has_Environment";
    private static final String TableNameCustomExerciseHasEquipment = "CustomExercise_has_Equipment";
    private static final String TableNameCustomExerciseHasKeywords = "CustomExercise_has_Keywords";
    private static final String TableNameCustomExerciseHasPrimaryMuscles = "CustomExercise_has_PrimaryMuscles";
    private static final String TableNameCustomExerciseHasSupportingMuscles = "CustomExercise_has_SupportingMuscles";
    /**
     * Column names shared by the join tables: each row holds the exercise id, one target id column
     * and a Category_id that becomes the map's TPExerciseMap.Category. The filter tables also
     * carry Category_id.
     */
    private static final String columnReusableExerciseId = "Exercise_id";
    private static final String columnEnvironmentId = "Environment_id";
    private static final String columnEquipmentId = "Equipment_id";
    private static final String columnMuscleId = "Muscles_id";
    private static final String columnKeywordsId = "Keywords_id";
    private static final String columnReusableCategoryId = "Category_id";

    //Filter Tables
    private static final String TableNameEnvironment = "Environment";
    private static final String TableNameEquipment = "Equipment";
    private static final String TableNameKeywords = "Keywords";
    private static final String TableNameMuscles = "Muscles";

    //Exercise Table
    private static final String TableNameExercise = "Exercise";
    private static final String TableNameCustomExercise = "CustomExercise";
    /**
     * Exercise rows carry both a local id and a serverId. Lookups coming from outside
     * (getExercise, customExerciseExist, getNHFDExercises, updateLastImageFetch) match on
     * serverId, while the join tables are keyed by the local id.
     */
    private static final String columnReusableId = "id";
    private static final String columnReusableIdExercise = "idExercise";
    private static final String columnReusableName = "name";
    private static final String columnReusableDescription = "description";
    private static final String columnExerciseShortName = "shortName";
    private static final String columnExerciseSetup = "setup";
    private static final String columnExerciseInstructions = "instructions";
    private static final String columnExerciseComments = "comments";
    private static final String columnReusableOrderNumber = "orderNumber";
    private static final String columnExerciseImageName = "imageName";
    private static final String columnKeyword = "keyword";
    private static final String columnReusableServerId = "serverId";
    /**
     * Both fetch dates are stored as formatted date strings. clearFetchDatesFor sets them to SQL
     * NULL and updateLastImageFetch may store an empty string; either one reads back as a null
     * Date through validateString and convertStringToDateWithCrashlyticsLogError.
     */
    private static final String columnReusableImageLastFetchDate = "jpegImageLastFetchDate";
    private static final String columnReusableGifImageLastFetchDate = "gifImageLastFetchDate";


    //Favorite Exercises Table
    private static final String TableNameFavorite = "Favorite";
    private static final String columnFavouriteSynced = "synced";
    /**
     * Values of the Favorite.synced column. updateFavoriteTable flips rows from 0 to 1 and
     * checkSyncStatusFavorite lists those still at 0. saveFavoriteIntoTable does not set the
     * column, so new rows take whatever default the table defines.
     */
    private static final int NOT_SYNCED_STATUS = 0;
    private static final int SYNCED_STATUS = 1;

    //Request Workout Table
    private static final String TableNameWorkoutRequestExercise = "WorkoutRequestExercise";

    //Workout Table
    private static final String TableNameWorkout = "Workout";
    /**
     * Template workout columns. TemplateExercise and TemplateSet rows store the workout's serverId
     * in idWorkout, whereas Workout_has_LibraryTag stores the local row id returned by insert, as
     * save(TPWorkout) shows.
     */
    private static final String columnReusableWorkoutId = "idWorkout";
    private static final String columnReusableTrainerId = "trainerId";
    private static final String columnReusableTrainerNote = "trainerNote";
    private static final String columnReusableClientNote = "clientNote";
    private static final String columnReusableOwnerId = "ownerId";

    //Template Exercise Table
    private static final String TableNameTemplateExercise = "TemplateExercise";
    private static final String columnTemplateExerciseId = "idTemplateExercise";
    private static final String columnReusableExerciseTotalAssignedSets = "totalAssignedSets";
    private static final String columnReusableTotalAssignedSets = "totalAssignedSets";
    private static final String columnReusableRestTime = "restTime";
    private static final String columnReusableTempo = "tempo";
    private static final String columnReusableSuperset = "superset";

    //Template Set Table
    private static final String TableNameTemplateSet = "TemplateSet";
    private static final String columnTemplateSetId = "idTemplateSet";
    private static final String columnReusableAssignedReps = "assignedReps";
    private static final String columnReusableAssignedTime = "assignedTime";
    private static final String columnReusableAssignedWeight = "assignedWeight";
    private static final String columnReusableDetails = "details";

    //Library Tag Category Table
    private static final String TableNameLibraryTagCategory = "LibraryTagCategory";
    private static final String columnReusableLibraryTagCategoryId = "idLibraryTagCategory";

    //Library Table
    private static final String TableNameLibraryTag = "LibraryTag";
    private static final String columnReusableLibraryTagId = "idLibraryTag";

    //Workout Library Tag Map
    private static final String TableNameWorkoutHasLibraryTag = "Workout_has_LibraryTag";
    private static final String columnReusableWorkoutTotalDuration = "totalDuration";
    private static final String columnReusableWorkoutTotalVolume = "totalVolume";
    private static final String columnReusableWorkoutTotalSets = "totalSets";

    //Not Synced Workout Table
    private static final String TableNameNotSyncedWorkout = "NotSyncedWorkout";
    /**
     * NotSyncedWorkout rows are keyed two ways. saveNotSynced writes the workout's object id to
     * idNotSyncedWorkout and the caller's client workout id to idClientWorkout, while
     * buildCompletedWorkout reads the id back from idClientWorkout and completeLocalWorkout
     * matches on it.
     */
    private static final String columnNotSyncedWorkoutId = "idNotSyncedWorkout";
    private static final String ViewNameAllNotSyncedExercisesInfo = "AllNotSyncedExercisesInfoView";

    //Completed Workout Table
    private static final String TableNameCompletedWorkout = "CompletedWorkout";
    private static final String columnCompletedWorkoutId = "idCompletedWorkout";
    private static final String columnReusableClientId = "clientId";
    /**
     * The completed flag is 0 until completeLocalWorkout sets it to 1. The load, exists and delete
     * methods for not-synced workouts all filter on it.
     */
    private static final String columnNotSyncedWorkoutCompleted = "completed";
    private static final String columnNotSyncedWorkoutEndSession = "endSession";
    private static final String columnReusableWorkoutCreateDate = "createDate";
    private static final String ViewNameAllCompletedExercisesInfo = "AllCompletedExercisesInfoView";

    //Not Synced Exercise Table
    private static final String TableNameNotSyncedExercise = "NotSyncedExercise";
    private static final String ViewNameAllTemplateExercisesInfo = "AllTemplateExercisesInfoView";

    //Completed Exercise Table
    private static final String TableNameCompletedExercise = "CompletedExercise";
    private static final String columnCompletedExerciseId = "idCompletedExercise";

    //Not Synced Exercise Table
    private static final String columnReusableExerciseFeedback = "clientFeedback";
    private static final String columnReusableExerciseTotalSets = "totalCompletedSets";
    private static final String columnNotSyncedExerciseId = "idNotSyncedExercise";

    //Completed Set Table
    private static final String TableNameCompletedSet = "CompletedSet";
    private static final String columnCompletedSetId = "idCompletedSet";

    //Not Synced Set Table
    private static final String TableNameNotSyncedSet = "NotSyncedSet";
    private static final String columnNotSyncedSetId = "idNotSyncedSet";
    /**
     * Only NotSyncedSet has an isComplete column. buildCompletedSet reads it for not-synced sets
     * and defaults to true for rows from CompletedSet.
     */
    private static final String columnNotSyncedSetIsComplete = "isComplete";
    private static final String columnReusableSetReps = "completedReps";
    private static final String columnReusableSetWeight = "completedWeight";
    private static final String columnReusableSetTime = "completedTime";

    //Database table column fields - Client
    private static final String TableNameClient = "Client";
    private static final String columnReusableIdClient = "idClient";
    private static final String columnClientUsername = "username";
    private static final String columnClientFirstName = "firstName";
    private static final String columnClientLastName = "lastName";
    private static final String columnClientStatus = "status";
    private static final String columnClientPhoto = "photo";
    private static final String columnClientCurrentProgram = "currentProgram";
    private static final String columnClientTrainerName = "trainerName";
    private static final String columnClientDOB = "dob";
    private static final String columnClientHeight = "height";
    private static final String columnClientWeight = "weight";
    private static final String columnClientGender = "gender";
    private static final String columnClientLastCompletedWorkoutDate = "lastCompletedWorkoutDate";
    private static final String columnClientTrainerId = "trainerId";
    private static final String columnClientLastAssessmentName = "lastAssessmentName";
    private static final String columnClientLastAssessmentDate = "lastAssessmentDate";
    private static final String columnClientNextAssessmentDate = "nextAssessmentDate";
    private static final String columnClientIsTemporaryPassword = "isTemporaryPassword";
    private static final String columnClientCurrentProgramExpiryDate = "programExpiryDate";
    private static final String columnClientAvatarLastFetch = "avatarLastFetch";

    //Database table column fields - Client Program
    private static final String TableNameClientProgram = "ClientProgram";
    private static final String columnClientProgramId = "idClientProgram";
    private static final String columnClientProgramExpiryDate = "expiryDate";
    private static final String columnClientProgramLastUpdate = "lastUpdate";

    //Database table column fields - Client Workout
    private static final String TableNameClientWorkout = "ClientWorkout";
    private static final String columnClientWorkoutId = "idClientWorkout";

    //Database table column fields - Client Exercise
    private static final String TableNameClientExercise = "ClientExercise";
    /**
     * loadLocalClientExercises reads every client exercise through this view rather than through
     * the table. buildClientExercise takes name and shortName from the view, and saveClient never
     * writes those columns to ClientExercise.
     */
    private static final String ViewNameAllClientExercisesInfo = "AllClientExercisesInfoView";
    private static final String columnClientExerciseId = "idClientExercise";
    /**
     * The totalAssignedWeight name is also used for TemplateExercise: saveTemplateExercise and
     * buildTemplateExercise both go through this constant.
     */
    private static final String columnClientExerciseTotalAssignedWeight = "totalAssignedWeight";

    //Database table column fields - Client Set
    private static final String TableNameClientSet = "ClientSet";
    private static final String columnClientSetId = "idClientSet";


    /**
     * Asset file name handed to SQLiteAssetHelper. The same name is resolved with
     * context.getDatabasePath to find the on-device copy whose version is checked at construction.
     */
    private static final String DatabaseName = "Exercises.sqlite";

    private static int DatabaseVersion = 8;
    /**
     * The one connection that all queries and writes go through. It is assigned only inside
     * copyInfoFromOldDatabaseToNewDatabase during construction, and it is set to null if that step
     * throws.
     */
    private SQLiteDatabase db;

    /**
     * Lets SQLiteAssetHelper register the bundled database, then at once opens or replaces the
     * on-device copy and assigns db. If that step fails, the constructor throws, so callers never
     * receive an instance whose handle was left unassigned.
     */
    protected TPExerciseDatabase(@NonNull Context context) throws IOException {
        super(context, DatabaseName, null, DatabaseVersion);
        copyInfoFromOldDatabaseToNewDatabase(DatabaseVersion, context);
    }

    /**
     * Loads every stock exercise with its five kinds of maps, then sorts the list by orderNumber.
     * Each row costs five extra queries through fetchExerciseMapsFor. Owner id is passed as 0 and
     * the set list starts empty, whereas buildExercise reads ownerId from the row. On an exception
     * the error is logged and the list built so far is returned, unsorted if the failure came
     * inside the loop.
     */
    protected ArrayList<TPExercise> queryExercise() {
        ArrayList<TPExercise> exercises = new ArrayList<>();

        try {
            Cursor mCursor = db.query(TableNameExercise, null, null, null, null, null, null);

            while (mCursor.moveToNext()) {
                Integer exerciseId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
                Integer orderNumber = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOrderNumber)));
                // A cursor with exactly nine columns is treated as having no serverId column, and
                // -1 is used instead of reading it. Any other column count reads serverId
                // normally.
                Integer serverId = (mCursor.getColumnCount() == 9) ? -1 : validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableServerId)));
                String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
                String shortName = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseShortName)));
                String setUp = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseSetup)));
                String instruction = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseInstructions)));
                String comment = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseComments)));
                String imageName = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseImageName)));

                // Maps are collected in the order environment, equipment (medium), primary
                // muscles, supporting muscles, keywords. mountExerciseMapFor puts equipment
                // fourth, so list positions differ between the two loaders.
                ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
                exerciseMaps.addAll(fetchExerciseMapsFor(exerciseId, TableNameExerciseHasEnvironment, columnEnvironmentId, TPExerciseMap.MapType.environment));
                exerciseMaps.addAll(fetchExerciseMapsFor(exerciseId, TableNameExerciseHasEquipment, columnEquipmentId, TPExerciseMap.MapType.medium));
                exerciseMaps.addAll(fetchExerciseMapsFor(exerciseId, TableNameExerciseHasPrimaryMuscles, columnMuscleId, TPExerciseMap.MapType.primaryMuscle));
                exerciseMaps.addAll(fetchExerciseMapsFor(exerciseId, TableNameExerciseHasSupportingMuscles, columnMuscleId, TPExerciseMap.MapType.supportingMuscle));
                exerciseMaps.addAll(fetchExerciseMapsFor(exerciseId, TableNameExerciseHasKeywords, columnKeywordsId, TPExerciseMap.MapType.keywords));

                String lastImageFetchString = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableImageLastFetchDate)));
                // false means an empty fetch date is expected, for example never fetched or
                // cleared by clearFetchDatesFor. It yields null without logging.
                Date lastImageFetchDate = convertStringToDateWithCrashlyticsLogError(lastImageFetchString, false);

                String gifImageLastFetchDateString = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableGifImageLastFetchDate)));
                Date gifImageLastFetchDate = convertStringToDateWithCrashlyticsLogError(gifImageLastFetchDateString, false);

                ArrayList<TPClientSet> setList = new ArrayList<>();

                TPExercise exercise = new TPExercise(exerciseId, serverId, name, shortName, setUp, instruction, comment, orderNumber, 0, imageName, exerciseMaps, setList, lastImageFetchDate, gifImageLastFetchDate);
                exercises.add(exercise);
            }
            mCursor.close();
            if (exercises.size() > 0) {
                // Collections.sort is stable, so exercises sharing an orderNumber keep their table
                // order. For example, orders 3,1,3,2 come out as 1,2,3,3, with the two 3s in their
                // original sequence.
                Collections.sort(exercises, new Comparator<TPExercise>() {
                    @Override
                    public int compare(TPExercise exercise, TPExercise t1) {
                        return Integer.valueOf(exercise.getOrderNumber()).compareTo(t1.getOrderNumber());
                    }
                });
            }
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exercises;
    }

    /**
     * Reads a whole filter table (Equipment, Muscles or Environment) into maps tagged with
     * mapType. Only id, name and Category_id are requested, so every map gets an empty description
     * here; buildExerciseMapFromFilter is the path that also reads description.
     */
    protected ArrayList<TPExerciseMap> queryFor(@NonNull TPExerciseMap.MapType mapType, @NonNull String tableName) {
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        try {
            String[] columns = new String[]{columnReusableId, columnReusableName, columnReusableCategoryId};
            Cursor mCursor = db.query(tableName, columns, null, null, null, null, null);
            while (mCursor.moveToNext()) {
                Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
                String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
                Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
                TPExerciseMap map = new TPExerciseMap(id, mapType, TPExerciseMap.Category.fromInt(category), name, "");
                exerciseMaps.add(map);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseMaps;
    }

    /**
     * Keyword rows store their label in the keyword column rather than in name, which is why
     * keywords have their own loader instead of going through queryFor.
     */
    protected ArrayList<TPExerciseMap> queryKeywords() {
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        try {
            String[] columns = new String[]{columnReusableId, columnKeyword, columnReusableCategoryId};
            Cursor mCursor = db.query(TableNameKeywords, columns, null, null, null, null, null);
            while (mCursor.moveToNext()) {
                Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
                String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnKeyword)));
                Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
                TPExerciseMap map = new TPExerciseMap(id, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.fromInt(category), name, "");
                exerciseMaps.add(map);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseMaps;
    }

    /**
     * The category is taken from the argument rather than from the row. This matches because the
     * WHERE clause only returns rows with that Category_id, written as a quoted literal such as
     * Category_id = '7'. The result is an empty list when no keyword has the category.
     */
    protected ArrayList<TPExerciseMap> querySpecificKeywordsByCategoryId(@NonNull Integer categoryId) {
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();

        try {
            String[] columns = new String[]{columnReusableId, columnKeyword, columnReusableCategoryId};
            Cursor mCursor = db.query(TableNameKeywords, columns, columnReusableCategoryId + " = " + "'" + categoryId + "'", null, null, null, null);
            while (mCursor.moveToNext()) {
                Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
                String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnKeyword)));
                TPExerciseMap map = new TPExerciseMap(id, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.fromInt(categoryId), name, "");
                exerciseMaps.add(map);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseMaps;
    }

    /**
     * Fetches keywords whose id is in mapIds, binding each id as a parameter through
     * prepareQueryArrayParams. There is no try/catch here, so an empty mapIds array makes
     * prepareQueryArrayParams throw and that RuntimeException reaches the caller. Results come
     * back in query order, not in the order of mapIds.
     */
    protected ArrayList<TPExerciseMap> querySpecificKeywords(@NonNull String[] mapIds) {
        String sqlString = "SELECT * FROM " + TableNameKeywords + " WHERE " + columnReusableId + " IN (" + prepareQueryArrayParams(mapIds.length) + " ) ";
        Cursor mCursor = db.rawQuery(sqlString, mapIds);

        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        while (mCursor.moveToNext()) {
            Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
            String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnKeyword)));
            Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
            TPExerciseMap map = new TPExerciseMap(id, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.fromInt(category), name, "");
            exerciseMaps.add(map);
        }
        mCursor.close();
        return exerciseMaps;
    }


    //====== Favorite ========
    protected void saveFavoriteIntoTable(int exerciseId) {
        // Inserts a favorite row holding only the exercise id. Whether a second call for the same
        // id adds a duplicate depends on the table's schema; insert reports a rejected row through
        // a -1 return value rather than an exception.
        ContentValues favValues = new ContentValues();
        favValues.put(columnReusableExerciseId, exerciseId);
        db.insert(TableNameFavorite, null, favValues);
    }

    /**
     * Removes every favorite row for the id, synced or not. The int is concatenated into the WHERE
     * clause, giving for example Exercise_id=42.
     */
    protected void deleteFavoriteFromTable(int exerciseId) {
        db.delete(TableNameFavorite, columnReusableExerciseId + "=" + exerciseId, null);
    }

    /**
     * Marks every unsynced favorite as synced in one statement.
     */
    protected void updateFavoriteTable() {
        ContentValues values = new ContentValues();
        values.put(columnFavouriteSynced, SYNCED_STATUS);

        String[] whereArgs = {String.valueOf(NOT_SYNCED_STATUS)};
        db.update(TableNameFavorite, values, columnFavouriteSynced + " =? ", whereArgs);
    }

    /**
     * Returns the exercise ids of favorites whose synced flag is still 0, meaning
     * updateFavoriteTable has not run since they were added. Exceptions are logged and whatever
     * was collected is returned.
     */
    protected ArrayList<Integer> checkSyncStatusFavorite() {
        ArrayList<Integer> list = new ArrayList<>();
        try {
            String[] columns = new String[]{columnReusableExerciseId, columnFavouriteSynced};
            // The status constant is concatenated as a quoted literal, synced = '0', while
            // updateFavoriteTable binds the same value as a parameter.
            Cursor cursor = db.query(TableNameFavorite, columns, columnFavouriteSynced + " = '" + NOT_SYNCED_STATUS + "'", null, null, null, null);
            while (cursor.moveToNext()) {
                Integer exerciseId = validateInteger(cursor.getInt(cursor.getColumnIndex(columnReusableExerciseId)));
                list.add(exerciseId);
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return list;
    }


    //====== Request Workout ========
    protected void saveWorkoutRequestIntoTable(int exerciseId) {
        // Mirrors saveFavoriteIntoTable for the workout request table: one row per call holding
        // just the exercise id.
        ContentValues reqValues = new ContentValues();
        reqValues.put(columnReusableExerciseId, exerciseId);
        db.insert(TableNameWorkoutRequestExercise, null, reqValues);
    }

    protected void deleteWorkoutRequestFromTable(int exerciseId) {
        db.delete(TableNameWorkoutRequestExercise, columnReusableExerciseId + "=" + exerciseId, null);
    }

    /**
     * A null WHERE clause deletes every workout request row at once.
     */
    protected void clearRequests() {
        db.delete(TableNameWorkoutRequestExercise, null, null);
    }

    /**
     * Lists every favorite as an (exerciseId, synced) pair. synced is true for any nonzero stored
     * value, for example 1, and false for 0.
     */
    protected ArrayList<Pair<Integer, Boolean>> queryFavoriteTable() {
        ArrayList<Pair<Integer, Boolean>> exerciseList = new ArrayList<>();
        try {
            String[] columns = new String[]{columnReusableExerciseId, columnFavouriteSynced};
            Cursor cursor = db.query(TableNameFavorite, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Integer exerciseId = validateInteger(cursor.getInt(cursor.getColumnIndex(columnReusableExerciseId)));
                Boolean synced = validateBoolean(cursor.getInt(cursor.getColumnIndex(columnFavouriteSynced)));
                exerciseList.add(new Pair<>(exerciseId, synced));
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseList;
    }

    /**
     * Returns the requested exercise ids in query order. On an error the ids gathered so far are
     * returned after logging.
     */
    protected ArrayList<Integer> queryWorkoutRequestTable() {
        ArrayList<Integer> exerciseList = new ArrayList<>();
        try {
            String[] columns = new String[]{columnReusableExerciseId};
            Cursor cursor = db.query(TableNameWorkoutRequestExercise, columns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Integer exerciseId = validateInteger(cursor.getInt(cursor.getColumnIndex(columnReusableExerciseId)));
                exerciseList.add(exerciseId);
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseList;
    }

    /**
     * The three ids are bound as string parameters to querySpecificKeywords. Results come back in
     * query order, and any id missing from Keywords is simply absent from the list.
     */
    protected ArrayList<TPExerciseMap> getFocusFilters() {
        //Fixed keyword ids used as focus filters
        return querySpecificKeywords(new String[]{"65", "185", "186"});
    }

    /**
     * Delegates to the category query with the integer value of the rootName category.
     */
    protected ArrayList<TPExerciseMap> getRootNameFilters() {
        return querySpecificKeywordsByCategoryId(TPExerciseMap.Category.rootName.getValue());
    }

    /**
     * Equipment maps are tagged MapType.medium, the same type the equipment join tables use.
     */
    protected ArrayList<TPExerciseMap> getEquipmentFilters() {
        return queryFor(TPExerciseMap.MapType.medium, TableNameEquipment);
    }

    protected ArrayList<TPExerciseMap> getKeywordsFilters() {
        return queryKeywords();
    }

    /**
     * Muscle filters come from the single Muscles table and are tagged primaryMuscle. There is no
     * separate supporting-muscle filter list.
     */
    protected ArrayList<TPExerciseMap> getMusclesFilters() {
        return queryFor(TPExerciseMap.MapType.primaryMuscle, TableNameMuscles);
    }

    protected ArrayList<TPExerciseMap> getEnvironmentFilters() {
        return queryFor(TPExerciseMap.MapType.environment, TableNameEnvironment);
    }

    /**
     * Same mechanism as getFocusFilters: five fixed ids bound as parameters, so any id absent from
     * Keywords is dropped from the result.
     */
    protected ArrayList<TPExerciseMap> getForceFilters() {
        //Fixed keyword ids used as force filters
        return querySpecificKeywords(new String[]{"60", "61", "63", "159", "160"});
    }

    /**
     * Delegates to the category query with the FMSTest category's integer value.
     */
    protected ArrayList<TPExerciseMap> getFMSFilters() {
        return querySpecificKeywordsByCategoryId(TPExerciseMap.Category.FMSTest.getValue());
    }

    /**
     * Uses only the map id of the keyword that partnerOwner.freeMap() names; the name and category
     * in the result come from the database row. The list is empty when that id is not stored.
     */
    public ArrayList<TPExerciseMap> getFreeTagFilter(TPEnums.PartnerCompany partnerOwner) {
        TPExerciseMap keyword = partnerOwner.freeMap();
        return querySpecificKeywords(new String[]{String.valueOf(keyword.getMapId())});
    }

    //validate method
    @NonNull
    private String validateString(@Nullable String value) {
        // Null becomes the empty string and anything else is trimmed. A cell holding only spaces
        // therefore also reads as empty, which the date converter treats as no date.
        if (value == null) {
            return "";
        }
        return value.trim();
    }

    /**
     * Maps a null Integer to -1 and returns any other value unchanged. -1 is the sentinel used
     * elsewhere in the class for a missing id, for example by getClientExerciseIdThatMatches and
     * getLastExerciseServerId.
     */
    @NonNull
    private Integer validateInteger(Integer value) {
        if (value == null) {
            return -1;
        }
        return value;
    }

    /**
     * Long counterpart of validateInteger: null becomes -1L, anything else passes through.
     */
    @NonNull
    private Long validateLong(Long value) {
        if (value == null) {
            return -1L;
        }
        return value;
    }

    /**
     * Double counterpart: null becomes -1.0 and other values are unboxed unchanged.
     */
    private double validateDouble(Double value) {
        if (value == null) {
            return -1.0;
        }
        return value;
    }

    /**
     * Treats null as false and any nonzero integer as true. This matches the way superset and
     * isComplete are written as 1 or 0.
     */
    private boolean validateBoolean(@Nullable Integer value) {
        if (value == null) {
            return false;
        }
        return value != 0;
    }

    //exercise maps
    @NonNull
    private ArrayList<TPExerciseMap> fetchExerciseMapsFor(@NonNull Integer exercise_id, @NonNull String tableName, @NonNull String columnId, @NonNull TPExerciseMap.MapType mapType) {
        // Reads one join table's rows for a single exercise into maps that carry only id, type and
        // category, leaving name and description empty. The keyword branch and the general branch
        // run the same query on the same three columns, so mapType only changes the MapType
        // stamped on each result. The exercise id appears in the WHERE clause as a quoted literal,
        // for example Exercise_id = '12'.
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        try {
            String[] colunms = new String[]{columnReusableExerciseId, columnId, columnReusableCategoryId};
            Cursor mCursor;
            if (mapType == TPExerciseMap.MapType.keywords) {
                colunms = new String[]{columnReusableExerciseId, columnId, columnReusableCategoryId};
                mCursor = db.query(tableName, colunms, columnReusableExerciseId + " = " + "'" + exercise_id + "'", null, null, null, null);
                while (mCursor.moveToNext()) {
                    Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnId)));
                    Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
                    TPExerciseMap map = new TPExerciseMap(id, mapType, TPExerciseMap.Category.fromInt(category), "", "");
                    exerciseMaps.add(map);
                }
                mCursor.close();
            } else {
                mCursor = db.query(tableName, colunms, columnReusableExerciseId + " = " + "'" + exercise_id + "'", null, null, null, null);
                while (mCursor.moveToNext()) {
                    Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnId)));
                    Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
                    TPExerciseMap map = new TPExerciseMap(id, mapType, TPExerciseMap.Category.fromInt(category), "", "");
                    exerciseMaps.add(map);
                }
                mCursor.close();
            }
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseMaps;
    }


    //Query Methods Utilities
    @NonNull
    private String prepareQueryArrayParams(int paramsLength) {
        // Builds the comma-separated placeholder list for an IN clause: 3 gives "?,?,?", and its
        // length 3*2-1 = 5 is the capacity preallocated. Zero or a negative count throws instead
        // of producing an empty list, so callers must supply at least one value.
        if (paramsLength < 1)
            throw new RuntimeException("No placeholders");
        StringBuilder sb = new StringBuilder(paramsLength * 2 - 1); // Prevent resizing by precalculating
        sb.append("?");
        for (int x = 1; x < paramsLength; x++)
            sb.append(",?");
        return sb.toString();
    }

    /**
     * Reads favorite exercise ids from the outgoing database file before it is deleted. Only
     * Exercise_id is taken, so the synced flag is not carried over. On an error the ids read so
     * far are returned after logging.
     */
    @NonNull
    private ArrayList<Integer> readFavoriteListFromOldDataBase(@NonNull SQLiteDatabase oldDatabase) {
        ArrayList<Integer> favoriteList = new ArrayList<>();
        try {
            String[] origColumns = new String[]{columnReusableExerciseId};
            Cursor cursor = oldDatabase.query(TableNameFavorite, origColumns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Integer exerciseId = validateInteger(cursor.getInt(cursor.getColumnIndex(columnReusableExerciseId)));
                favoriteList.add(exerciseId);
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return favoriteList;
    }

    /**
     * Same as readFavoriteListFromOldDataBase for the workout request table; it runs against the
     * old handle before the file is deleted.
     */
    @NonNull
    private ArrayList<Integer> readRequestWorkoutListFromOldDataBase(@NonNull SQLiteDatabase oldDatabase) {
        ArrayList<Integer> requestList = new ArrayList<>();
        try {
            String[] origColumns = new String[]{columnReusableExerciseId};
            Cursor cursor = oldDatabase.query(TableNameWorkoutRequestExercise, origColumns, null, null, null, null, null);
            while (cursor.moveToNext()) {
                Integer exerciseId = validateInteger(cursor.getInt(cursor.getColumnIndex(columnReusableExerciseId)));
                requestList.add(exerciseId);
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }

        return requestList;
    }

    /**
     * Re-inserts the saved ids through the normal save methods, which write through db. db must
     * therefore already point at the fresh copy when this runs.
     */
    private void writeIntoNewDatabase(@NonNull ArrayList<Integer> favList, @NonNull ArrayList<Integer> reqList) {
        for (int i = 0; i < favList.size(); i++) {
            this.saveFavoriteIntoTable(favList.get(i));
        }

        for (int i = 0; i < reqList.size(); i++) {
            this.saveWorkoutRequestIntoTable(reqList.get(i));
        }
    }


    /**
     * Decides which file db points to. If a database file exists with a version lower than
     * newVersion, favorites and requests are read, the file is deleted, and getWritableDatabase
     * lets SQLiteAssetHelper install the bundled copy before the saved rows are written back. If
     * deletion fails, db keeps using the old, still-open file and the failure is logged. A current
     * or missing file is simply opened or created by the helper.
     */
    private void copyInfoFromOldDatabaseToNewDatabase(int newVersion, @NonNull Context context) throws IOException {
        File oldDatabaseFile = context.getDatabasePath(DatabaseName);
        try {
            //check for old database
            if (oldDatabaseFile.exists()) {
                SQLiteDatabase oldDatabase = SQLiteDatabase.openOrCreateDatabase(oldDatabaseFile, null);
                // getVersion reads the file's user_version. For example, a file at version 7
                // against DatabaseVersion 8 takes the replacement path, while a file at 8 or
                // higher is kept.
                int oldVersion = oldDatabase.getVersion();
                //compare database version
                if (oldVersion < newVersion) { // Database needs to upgrade
                    //create new arrays so we can write into new database after replacing old database with new
                    ArrayList<Integer> oldDatabaseFavoriteList = readFavoriteListFromOldDataBase(oldDatabase);
                    ArrayList<Integer> oldDatabaseRequestList = readRequestWorkoutListFromOldDataBase(oldDatabase);
                    // The file is deleted while oldDatabase is still open. The handle is closed
                    // only after a successful delete; after a failed one, the same open handle
                    // becomes db.
                    boolean deleted = oldDatabaseFile.delete();
                    if (deleted) {
                        oldDatabase.close();
                        // With the file gone, this call makes SQLiteAssetHelper copy the bundled
                        // database into place. Anything in the old file besides the favorites and
                        // requests read above does not survive.
                        db = this.getWritableDatabase();
                        writeIntoNewDatabase(oldDatabaseFavoriteList, oldDatabaseRequestList);
                    } else {
                        db = oldDatabase;
                        TPUtility.logErrorInCrashlytics("Bad app", "old database file was not deleted");
                    }
                } else {
                    oldDatabase.close();
                    db = this.getWritableDatabase();
                }
            } else {
                db = this.getWritableDatabase();
            }
        } catch (Exception e) {
            // db is cleared before rethrowing, so the object keeps no handle from a half-finished
            // open.
            db = null;
            throw e;
        }
    }

    /**
     * The body performs no migration. Version changes are handled by
     * copyInfoFromOldDatabaseToNewDatabase, which replaces the file before the helper opens it.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

    /**
     * After the helper's own open handling, turns off write-ahead logging so the connection uses
     * SQLite's rollback journal.
     */
    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        db.disableWriteAheadLogging();
    }

    //Private Methods (To Provide Values & Build/Return Appropriate Objects!)
    @NonNull
    private ArrayList<TPExerciseMap> getExerciseMaps(@NonNull String tableName, @NonNull TPExerciseMap.MapType mapType) {
        // Loads every row of a filter table through buildExerciseMapFromFilter. Keyword tables
        // yield keyword labels; other tables yield a name plus a description.
        ArrayList<TPExerciseMap> filters = new ArrayList<>();
        try {
            Cursor mCursor = db.query(tableName, null, null, null, null, null, null);
            while (mCursor.moveToNext()) {
                TPExerciseMap exerciseMap = buildExerciseMapFromFilter(mCursor, mapType);
                filters.add(exerciseMap);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return filters;
    }

    /**
     * Loads one exercise's rows from a join table. The WHERE clause is built as Exercise_id=<id>,
     * and buildExerciseMapFromExercise picks the id column that matches mapType.
     */
    @NonNull
    private ArrayList<TPExerciseMap> getExerciseMaps(@NonNull String tableName, int exerciseId, @NonNull TPExerciseMap.MapType mapType) {
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        try {
            Cursor mCursor = db.query(tableName, null, "Exercise_id" + "=" + String.valueOf(exerciseId), null, null, null, null);
            while (mCursor.moveToNext()) {
                TPExerciseMap exerciseMap = buildExerciseMapFromExercise(mCursor, mapType);
                exerciseMaps.add(exerciseMap);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseMaps;
    }

    /**
     * Builds a TPExercise from the current row of an Exercise or CustomExercise cursor; the caller
     * supplies the maps already loaded for that row's local id. Unlike queryExercise, ownerId is
     * read from the row. Missing fetch dates become null without logging.
     */
    @NonNull
    private TPExercise buildExercise(@NonNull Cursor mCursor, @NonNull ArrayList<TPExerciseMap> exerciseMaps) {
        Integer exerciseId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
        Integer orderNumber = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOrderNumber)));
        // Same nine-column rule as queryExercise: such a cursor gets serverId -1 instead of a
        // read.
        Integer serverId = (mCursor.getColumnCount() == 9) ? -1 : validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableServerId)));
        String exerciseName = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
        String shortName = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseShortName)));
        String setUpString = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseSetup)));
        String instructionString = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseInstructions)));
        String commentString = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseComments)));
        String imageNameString = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseImageName)));
        int clientID = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOwnerId)));

        String lastImageFetchString = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableImageLastFetchDate)));
        Date lastImageFetchDate = convertStringToDateWithCrashlyticsLogError(lastImageFetchString, false);

        String gifImageLastFetchDateString = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableGifImageLastFetchDate)));
        Date gifImageLastFetchDate = convertStringToDateWithCrashlyticsLogError(gifImageLastFetchDateString, false);

        ArrayList<TPClientSet> setList = new ArrayList<>();

        return new TPExercise(exerciseId, serverId, exerciseName, shortName, setUpString, instructionString, commentString, orderNumber, clientID, imageNameString, exerciseMaps, setList, lastImageFetchDate, gifImageLastFetchDate);
    }

    /**
     * Both muscle types read Muscles_id, because the primary and supporting join tables share that
     * column name. A mapType outside the five cases would leave mapId at -1.
     */
    @NonNull
    private TPExerciseMap buildExerciseMapFromExercise(@NonNull Cursor mCursor, @NonNull TPExerciseMap.MapType mapType) {
        Integer mapId = -1;
        switch (mapType) {
            case environment:
                mapId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnEnvironmentId)));
                break;
            case medium:
                mapId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnEquipmentId)));
                break;
            case primaryMuscle:
                mapId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnMuscleId)));
                break;
            case supportingMuscle:
                mapId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnMuscleId)));
                break;
            case keywords:
                mapId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnKeywordsId)));
                break;
        }
        Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
        return new TPExerciseMap(mapId, mapType, TPExerciseMap.Category.fromInt(category));
    }

    /**
     * Filter tables differ by type. Keyword rows have a keyword column and no description; the
     * other tables have name and description.
     */
    @NonNull
    private TPExerciseMap buildExerciseMapFromFilter(@NonNull Cursor mCursor, @NonNull TPExerciseMap.MapType mapType) {
        Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableId)));
        Integer category = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableCategoryId)));
        String name, description;

        if (mapType == TPExerciseMap.MapType.keywords) {
            name = validateString(mCursor.getString(mCursor.getColumnIndex(columnKeyword)));
            description = "";
        } else {
            name = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
            description = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableDescription)));
        }
        return new TPExerciseMap(id, mapType, TPExerciseMap.Category.fromInt(category), name, description);
    }


    // CLIENT PROGRAM'S
    protected void deleteAllClientPrograms() {
        // Clears all four client program tables, children first: sets, then exercises, then
        // workouts, then programs. No transaction wraps the deletes, so if one throws, the later
        // tables are left untouched.
        db.delete(TableNameClientSet, null, null);
        db.delete(TableNameClientExercise, null, null);
        db.delete(TableNameClientWorkout, null, null);
        db.delete(TableNameClientProgram, null, null);
    }

    /**
     * Checks ClientProgram for a row whose idClientProgram equals the program's object id. Returns
     * true only when at least one row matches, and false when the query fails.
     */
    protected boolean isClientExist(TPClientProgram clientProgram) {
        boolean isExist = false;
        try {
            Cursor data = db.query(TableNameClientProgram, null, columnClientProgramId + "=" + clientProgram.getObjectId(), null, null, null, null);
            if (data != null && data.getCount() > 0) {
                isExist = true;
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return isExist;
    }

    /**
     * Returns the parsed lastUpdate of the program with that id. It returns null when the row is
     * missing or the stored string is empty, and the empty case is logged because
     * canLogIfStringIsEmpty is true for this call.
     */
    protected Date lastClientProgramUpdateFor(int clientProgramId) {
        String[] columns = new String[]{columnClientProgramLastUpdate};
        Date updateAt = null;
        try {
            Cursor mCursor = db.query(TableNameClientProgram, columns, columnClientProgramId + "=" + clientProgramId, null, null, null, null, String.valueOf(1));
            while (mCursor.moveToNext()) {
                String lastUpdateString = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientProgramLastUpdate)));
                updateAt = convertStringToDateWithCrashlyticsLogError(lastUpdateString, true);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return updateAt;
    }

    /**
     * The argument is matched against clientId, not against the program id. Rows are ordered by
     * lastUpdate text descending and limited to one, so the newest program comes back only if the
     * stored date strings sort in time order. Returns null when the client has no program.
     */
    protected TPClientProgram loadClientProgram(int id) {
        TPClientProgram clientProgram = null;
        try {
            Cursor mCursor = db.query(TableNameClientProgram, null, columnReusableClientId + "=" + id, null, null, null, columnClientProgramLastUpdate + " DESC", String.valueOf(1));
            while (mCursor.moveToNext()) {
                clientProgram = buildClientProgram(mCursor);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return clientProgram;
    }

    // CLIENT WORKOUT'S
    protected ArrayList<TPClientWorkout> loadLocalClientWorkouts(int clientProgramId, int clientProgramClientId) {
        // Loads one program's workouts and, for each one, its exercises, and through them the maps
        // and sets, with one query per level. ClientWorkout rows do not store the client id, so
        // the caller passes it in and it is stamped on every workout.
        ArrayList<TPClientWorkout> clientWorkouts = new ArrayList<>();
        try {
            Cursor mCursor = db.query(TableNameClientWorkout, null, columnClientProgramId + "=" + clientProgramId, null, null, null, null);
            while (mCursor.moveToNext()) {
                TPClientWorkout workout = buildClientWorkout(mCursor, clientProgramClientId);
                ArrayList<TPClientExercise> clientExerciseArrayList = loadLocalClientExercises(workout.getObjectId());
                workout.setExercises(clientExerciseArrayList);
                clientWorkouts.add(workout);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }

        return clientWorkouts;
    }

    // CLIENT EXERCISE'S
    @NonNull
    private ArrayList<TPClientExercise> loadLocalClientExercises(int clientWorkoutId) {
        // Reads the view rather than ClientExercise so that each exercise arrives with name and
        // shortName, ordered by orderNumber. Each exercise's maps come from the stock or custom
        // join tables according to isCustom(), and its sets are fetched by both exercise id and
        // workout id.
        ArrayList<TPClientExercise> clientExercises = new ArrayList<>();
        try {
            Cursor mCursor = db.rawQuery("SELECT * FROM " + ViewNameAllClientExercisesInfo + " WHERE " + columnClientWorkoutId + "=" + clientWorkoutId + " ORDER BY orderNumber", null);
            while (mCursor.moveToNext()) {
                TPClientExercise clientExercise = buildClientExercise(mCursor);
                ArrayList<TPExerciseMap> exerciseMapArrayList = mountExerciseMapFor(clientExercise.getExerciseId(), clientExercise.isCustom());
                clientExercise.setExerciseMap(exerciseMapArrayList);
                ArrayList<TPClientSet> clientSets = loadLocalClientSet(clientExercise.getObjectId(), clientWorkoutId);
                clientExercise.setExerciseSetList(clientSets);
                clientExercises.add(clientExercise);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return clientExercises;
    }

    //CLIENT SET'S
    @NonNull
    private ArrayList<TPClientSet> loadLocalClientSet(int clientExerciseId, int clientWorkoutId) {
        ArrayList<TPClientSet> clientSets = new ArrayList<>();
        try {
            // Sets are matched on both idClientExercise and idClientWorkout, mirroring how
            // saveClient stores each set with its exercise's and its workout's object ids. No
            // ORDER BY is given, so set order is whatever the query returns.
            Cursor mCursor = db.query(TableNameClientSet, null, columnClientExerciseId + "=" + String.valueOf(clientExerciseId) + " AND " + columnClientWorkoutId + "=" + String.valueOf(clientWorkoutId), null, null, null, null);
            while (mCursor.moveToNext()) {
                TPClientSet clientSet = buildClientSet(mCursor);
                clientSets.add(clientSet);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return clientSets;
    }

    /**
     * Overwrites a program's name, trainer, client and dates by object id and returns the number
     * of rows changed, which is 0 when the id is not stored. A null expiry date or lastUpdate is
     * written as an empty string, which buildClientProgram reads back as a null Date; a null
     * lastUpdate is also logged.
     */
    protected int updateClient(@NonNull TPClientProgram clientProgram) {
        ContentValues values = new ContentValues();
        values.put(columnReusableName, clientProgram.getName());
        values.put(columnReusableTrainerId, clientProgram.getTrainerId());
        values.put(columnReusableClientId, clientProgram.getClientId());
        Date expiryDate = clientProgram.getExpiryDate();
        String expiryDateString = expiryDate != null ? TPUtility.defaultDatabaseDateFormatter().format(clientProgram.getExpiryDate()) : "";
        String lastUpdateString = "";
        if (clientProgram.getLastUpdate() != null) {
            lastUpdateString = TPUtility.defaultDatabaseDateFormatter().format(clientProgram.getLastUpdate());
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Client Programn without last update date.");
        }
        values.put(columnClientProgramExpiryDate, expiryDateString);
        values.put(columnClientProgramLastUpdate, lastUpdateString);
        return db.update(TableNameClientProgram, values, columnClientProgramId + "=" + clientProgram.getObjectId(), null);
    }

    /**
     * Updates only name, order, trainer and trainer note. The program link and the workout's
     * exercises are left as they are. Returns the number of rows changed.
     */
    protected int updateClient(@NonNull TPClientWorkout clientWorkout) {
        ContentValues values = new ContentValues();
        values.put(columnReusableName, clientWorkout.getName());
        values.put(columnReusableOrderNumber, clientWorkout.getOrderNumber());
        values.put(columnReusableTrainerId, clientWorkout.getTrainerId());
        values.put(columnReusableTrainerNote, clientWorkout.getTrainerNotes());
        return db.update(TableNameClientWorkout, values, columnClientWorkoutId + "=" + clientWorkout.getObjectId(), null);
    }

    /**
     * Updates order, tempo, rest, superset (stored as 1 or 0) and trainer note of one client
     * exercise by object id. Returns the number of rows changed.
     */
    protected int updateClient(@NonNull TPClientExercise clientExercise) {
        ContentValues values = new ContentValues();
        values.put(columnReusableOrderNumber, clientExercise.getOrderNumber());
        values.put(columnReusableTempo, clientExercise.getTempo());
        values.put(columnReusableRestTime, clientExercise.getRestTime());
        values.put(columnReusableSuperset, clientExercise.isSuperSet() ? 1 : 0);
        values.put(columnReusableTrainerNote, clientExercise.getTrainerNotes());
        return db.update(TableNameClientExercise, values, columnClientExerciseId + "=" + clientExercise.getObjectId(), null);
    }

    /**
     * Updates the assigned reps, weight and time of one client set by object id. Details are not
     * touched. Returns the number of rows changed.
     */
    protected int updateClient(@NonNull TPClientSet clientSet) {
        ContentValues values = new ContentValues();
        values.put(columnReusableAssignedReps, clientSet.getAssignedReps());
        values.put(columnReusableAssignedWeight, clientSet.getAssignedWeight());
        values.put(columnReusableAssignedTime, clientSet.getAssignedTime());
        return db.update(TableNameClientSet, values, columnClientSetId + "=" + clientSet.getObjectId(), null);
    }

    /**
     * Inserts the program row and then walks its tree. Each workout is inserted with the program
     * id, each exercise with its workout id, and each set with both its exercise and workout ids,
     * so the load methods can find children by those columns. A null expiry date leaves the column
     * out of the insert, whereas updateClient writes an empty string.
     */
    protected void saveClient(@NonNull TPClientProgram clientProgram) {
        ContentValues values = new ContentValues();
        values.put(columnClientProgramId, clientProgram.getObjectId());
        values.put(columnReusableName, clientProgram.getName());
        values.put(columnReusableTrainerId, clientProgram.getTrainerId());
        values.put(columnReusableClientId, clientProgram.getClientId());
        if (clientProgram.getExpiryDate() != null) {
            values.put(columnClientProgramExpiryDate, TPUtility.defaultDatabaseDateFormatter().format(clientProgram.getExpiryDate()));
        }

        if (clientProgram.getLastUpdate() != null) {
            values.put(columnClientProgramLastUpdate, TPUtility.defaultDatabaseDateFormatter().format(clientProgram.getLastUpdate()));
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Client Programn without last update date.");
        }
        db.insert(TableNameClientProgram, null, values);

        ArrayList<TPClientWorkout> clientWorkouts = clientProgram.getWorkoutList();
        for (TPClientWorkout clientWorkout : clientWorkouts) {
            saveClient(clientWorkout, clientProgram.getObjectId());
            ArrayList<TPClientExercise> clientExercises = clientWorkout.getExercises();
            for (TPClientExercise clientExercise : clientExercises) {
                saveClient(clientExercise, clientWorkout.getObjectId());
                ArrayList<TPClientSet> clientSets = clientExercise.getSetList();
                for (TPClientSet clientSet : clientSets) {
                    saveClient(clientSet, clientExercise.getObjectId(), clientWorkout.getObjectId());
                }
            }
        }
    }

    /**
     * Inserts one workout row linked to clientProgramId. The workout's exercises are not written
     * here; saveClient(TPClientProgram) inserts them afterwards.
     */
    protected void saveClient(@NonNull TPClientWorkout clientWorkout, int clientProgramId) {
        ContentValues values = new ContentValues();
        values.put(columnClientWorkoutId, clientWorkout.getObjectId());
        values.put(columnClientProgramId, clientProgramId);
        values.put(columnReusableName, clientWorkout.getName());
        values.put(columnReusableOrderNumber, clientWorkout.getOrderNumber());
        values.put(columnReusableTrainerId, clientWorkout.getTrainerId());
        values.put(columnReusableTrainerNote, clientWorkout.getTrainerNotes());
        db.insert(TableNameClientWorkout, null, values);

    }

    /**
     * Inserts one client exercise under clientWorkoutId, with superset stored as 1 or 0 and the
     * assigned set count and weight taken from the exercise.
     */
    protected void saveClient(@NonNull TPClientExercise clientExercise, int clientWorkoutId) {
        ContentValues values = new ContentValues();
        values.put(columnClientExerciseId, clientExercise.getObjectId());
        values.put(columnClientWorkoutId, clientWorkoutId);
        values.put(columnReusableOwnerId, clientExercise.getOwnerId());
        values.put(columnReusableIdExercise, clientExercise.getExerciseId());
        values.put(columnReusableOrderNumber, clientExercise.getOrderNumber());
        values.put(columnReusableTempo, clientExercise.getTempo());
        values.put(columnReusableRestTime, clientExercise.getRestTime());
        values.put(columnReusableSuperset, clientExercise.isSuperSet() ? 1 : 0);
        values.put(columnReusableTrainerNote, clientExercise.getTrainerNotes());
        values.put(columnReusableTotalAssignedSets, clientExercise.getSets());
        values.put(columnClientExerciseTotalAssignedWeight, clientExercise.getWeight());
        db.insert(TableNameClientExercise, null, values);
    }

    /**
     * Inserts one set carrying both parent ids, which is the pair loadLocalClientSet filters on.
     */
    protected void saveClient(@NonNull TPClientSet clientSet, int clientExerciseId, int clientWorkoutId) {
        ContentValues values = new ContentValues();
        values.put(columnClientSetId, clientSet.getObjectId());
        values.put(columnClientExerciseId, clientExerciseId);
        values.put(columnClientWorkoutId, clientWorkoutId);
        values.put(columnReusableAssignedReps, clientSet.getAssignedReps());
        values.put(columnReusableAssignedWeight, clientSet.getAssignedWeight());
        values.put(columnReusableAssignedTime, clientSet.getAssignedTime());
        values.put(columnReusableDetails, clientSet.getDetails());
        db.insert(TableNameClientSet, null, values);
    }

    /**
     * Finds the client exercise in a given client workout that refers to a given exercise,
     * returning its id or -1. With LIMIT 1, an exercise that appears twice in one workout yields
     * only the first row the query returns.
     */
    protected int getClientExerciseIdThatMatches(int clientWorkoutId, int exerciseId) {
        int clientExerciseId = -1;
        try {
            Cursor cursor = db.query(TableNameClientExercise, null, columnClientWorkoutId + "=" + clientWorkoutId + " AND " + columnReusableIdExercise + "=" + exerciseId, null, null, null, null, String.valueOf(1));
            while (cursor.moveToNext()) {
                clientExerciseId = validateInteger(cursor.getInt(cursor.getColumnIndex(columnClientExerciseId)));
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return clientExerciseId;
    }

    /**
     * Joins the ids into a literal IN list: [4, 7] becomes idClientSet IN (4,7). An empty list
     * gives IN (), which SQLite accepts and which matches no rows.
     */
    protected void deleteClientBySets(ArrayList<Integer> setsIds) {
        String ids = TextUtils.join(",", setsIds);
        db.delete(TableNameClientSet, columnClientSetId + " IN (" + ids + ")", null);
    }

    /**
     * Same literal IN-list deletion for ClientExercise rows. Their sets are not removed here.
     */
    protected void deleteClientByExercises(ArrayList<Integer> exerciseIds) {
        String ids = TextUtils.join(",", exerciseIds);
        db.delete(TableNameClientExercise, columnClientExerciseId + " IN (" + ids + ")", null);
    }

    /**
     * Same literal IN-list deletion for ClientWorkout rows. Their exercises and sets are not
     * removed here.
     */
    protected void deleteClientByWorkouts(ArrayList<Integer> workoutIds) {
        String ids = TextUtils.join(",", workoutIds);
        db.delete(TableNameClientWorkout, columnClientWorkoutId + " IN (" + ids + ")", null);
    }

    /**
     * Loads a single client workout with its exercise tree, or returns null if the id is not
     * stored. As in loadLocalClientWorkouts, the client id comes from the caller.
     */
    protected TPClientWorkout loadClientWorkout(int clientWorkoutId, int clientId) {
        TPClientWorkout clientWorkout = null;
        try {
            Cursor mCursor = db.query(TableNameClientWorkout, null, columnClientWorkoutId + "=" + clientWorkoutId, null, null, null, null, String.valueOf(1));
            while (mCursor.moveToNext()) {
                clientWorkout = buildClientWorkout(mCursor, clientId);
                ArrayList<TPClientExercise> clientExerciseArrayList = loadLocalClientExercises(clientWorkout.getObjectId());
                clientWorkout.setExercises(clientExerciseArrayList);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return clientWorkout;
    }

    /**
     * Builds a program from the current ClientProgram row and eagerly loads its whole workout tree
     * through loadLocalClientWorkouts, passing the row's clientId down to each workout. trainerId
     * is read through columnClientTrainerId, which names the same trainerId column that saveClient
     * writes.
     */
    @NonNull
    private TPClientProgram buildClientProgram(@NonNull Cursor mCursor) {
        Integer clientProgramId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientProgramId)));
        String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
        Integer trainerId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientTrainerId)));
        Integer clientId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableClientId)));
        String expiryDateString = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientProgramExpiryDate)));
        Date expiryDate = convertStringToDateWithCrashlyticsLogError(expiryDateString, false);

        String lastUpdateString = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientProgramLastUpdate)));
        Date lastUpdate = convertStringToDateWithCrashlyticsLogError(lastUpdateString, false);
        ArrayList<TPClientWorkout> clientWorkouts = loadLocalClientWorkouts(clientProgramId, clientId);

        TPClientProgram clientProgram = new TPClientProgram(clientProgramId, name, trainerId, clientId, lastUpdate, expiryDate, clientWorkouts);
        return clientProgram;
    }

    /**
     * Client workouts store no client note, so an empty string is passed. Exercises start empty
     * and are attached by the caller.
     */
    @NonNull
    private TPClientWorkout buildClientWorkout(@NonNull Cursor mCursor, int clientId) {
        Integer clientWorkoutId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientWorkoutId)));
        String name = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
        Integer orderNumber = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOrderNumber)));
        Integer trainerId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableTrainerId)));
        String trainerNotes = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableTrainerNote)));

        TPClientWorkout clientWorkout = new TPClientWorkout(clientWorkoutId, name, orderNumber, trainerId, clientId, trainerNotes, "", new ArrayList<TPClientExercise>());
        return clientWorkout;
    }

    /**
     * Exercise maps and sets start empty; loadLocalClientExercises fills them after this returns.
     * Weight is read as a double from totalAssignedWeight.
     */
    @NonNull
    private TPClientExercise buildClientExercise(@NonNull Cursor mCursor) {
        Integer clientExerciseId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientExerciseId)));
        Integer exerciseId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableIdExercise)));
        Integer ownerId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOwnerId)));
        Integer orderNumber = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOrderNumber)));
        String tempo = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableTempo)));
        boolean isSuperset = validateBoolean(mCursor.getInt(mCursor.getColumnIndex(columnReusableSuperset)));
        String trainerNote = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableTrainerNote)));
        Integer restTime = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableRestTime)));
        double totalAssignedWeight = validateDouble(mCursor.getDouble(mCursor.getColumnIndex(columnClientExerciseTotalAssignedWeight)));
        String exerciseName = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
        String shortName = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseShortName)));

        TPClientExercise clientExercise = new TPClientExercise(clientExerciseId, exerciseId, ownerId, exerciseName, shortName, orderNumber, totalAssignedWeight, tempo, restTime, isSuperset, trainerNote, new ArrayList<TPExerciseMap>(), new ArrayList<TPClientSet>());
        return clientExercise;
    }

    /**
     * Reads assigned reps, weight, time and details. Completed values do not exist for client
     * sets.
     */
    @NonNull
    private TPClientSet buildClientSet(@NonNull Cursor mCursor) {
        Integer setId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientSetId)));
        Integer assignedReps = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableAssignedReps)));
        double assignedWeight = validateDouble(mCursor.getDouble(mCursor.getColumnIndex(columnReusableAssignedWeight)));
        long assignedTime = validateLong(mCursor.getLong(mCursor.getColumnIndex(columnReusableAssignedTime)));
        String details = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableDetails)));

        TPClientSet clientSet = new TPClientSet(setId, assignedReps, assignedWeight, assignedTime, details);
        return clientSet;
    }

    //CLIENT
    @NonNull
    protected ArrayList<TPClient> loadTrainerClientList() {
        // Returns every stored client ordered by idClient. On an error the clients read so far are
        // returned after logging.
        ArrayList<TPClient> trainerClientList = new ArrayList<>();
        try {
            Cursor mCursor = db.query(TableNameClient, null, null, null, null, null, columnReusableIdClient);
            while (mCursor.moveToNext()) {
                TPClient clients = buildClient(mCursor);
                trainerClientList.add(clients);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }

        return trainerClientList;
    }

    /**
     * Writes each client with REPLACE, so a client whose row conflicts with an existing key
     * supersedes it instead of adding a duplicate. REPLACE removes the old row before inserting,
     * so columns not set here, such as avatarLastFetch, revert to their defaults for that client.
     * Null dates are stored as empty strings.
     */
    protected void saveTrainer(@NonNull ArrayList<TPClient> clients) {
        for (TPClient client : clients) {
            ContentValues values = new ContentValues();
            values.put(columnReusableIdClient, client.getNumericID());
            values.put(columnClientUsername, client.getUsername());
            values.put(columnClientFirstName, client.getFirstName());
            values.put(columnClientLastName, client.getLastName());
            values.put(columnClientStatus, client.getStatus().getName());
            values.put(columnClientPhoto, client.getUserPhoto());
            values.put(columnClientCurrentProgram, client.getCurrentProgram());
            values.put(columnClientLastAssessmentName, client.getUserLastAssessmentName());
            values.put(columnClientGender, client.getUserGender().getServerValue());
            values.put(columnClientHeight, client.getUserHeight());
            values.put(columnClientWeight, client.getUserWeight());

            String dOB = client.getUserDob() != null ? TPUtility.defaultDatabaseDateFormatter().format(client.getUserDob()) : "";
            values.put(columnClientDOB, dOB);

            String clientLastCompleteWorkout = client.getUserLastCompletedWorkout() != null ? TPUtility.defaultDatabaseDateFormatter().format(client.getUserLastCompletedWorkout()) : "";
            String clientLastAssessmentDate = client.getUserLastAssessmentDate() != null ? TPUtility.defaultDatabaseDateFormatter().format(client.getUserLastAssessmentDate()) : "";
            String clientNextAssessmentDate = client.getUserNextAssessmentDate() != null ? TPUtility.defaultDatabaseDateFormatter().format(client.getUserNextAssessmentDate()) : "";

            String programExpiryDate = "";
            if (client.getUserCurrentProgramExpiryDate() != null) {
                programExpiryDate = TPUtility.defaultDatabaseDateFormatter().format(client.getUserCurrentProgramExpiryDate());
            }

            values.put(columnClientLastCompletedWorkoutDate, clientLastCompleteWorkout);
            values.put(columnClientLastAssessmentDate, clientLastAssessmentDate);
            values.put(columnClientNextAssessmentDate, clientNextAssessmentDate);
            // The Boolean is written as 1 or 0, and buildClient reads it back with getInt and
            // validateBoolean.
            values.put(columnClientIsTemporaryPassword, client.isTempPassword());
            values.put(columnClientTrainerName, client.getTrainerName());
            values.put(columnClientTrainerId, client.getTrainerId());
            values.put(columnClientCurrentProgramExpiryDate, programExpiryDate);
            db.replace(TableNameClient, null, values);
        }
    }

    protected void deleteTrainerClients() {
        db.delete(TableNameClient, null, null);
    }

    /**
     * Maps a Client row back to a TPClient. Several date columns are read without validateString,
     * but convertStringToDateWithCrashlyticsLogError applies it itself, so null and empty both
     * become a null Date without logging. Status and gender go through their enums' lookup
     * methods.
     */
    @NonNull
    private TPClient buildClient(@NonNull Cursor mCursor) {
        int userId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableIdClient)));
        String userUsername = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientUsername)));
        String userFirstName = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientFirstName)));
        String userLastName = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientLastName)));
        String userPhoto = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientPhoto)));

        String dateOfBirthString = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientDOB)));
        Date userDOB = convertStringToDateWithCrashlyticsLogError(dateOfBirthString, false);
        double userHeight = validateDouble(mCursor.getDouble(mCursor.getColumnIndex(columnClientHeight)));
        double userWeight = validateDouble(mCursor.getDouble(mCursor.getColumnIndex(columnClientWeight)));
        int userGenderFromDatabase = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientGender)));

        String clientsStatus = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientStatus)));
        ETPUserStatus userStatus = ETPUserStatus.getUserStatus(clientsStatus);

        String userCurrentProgram = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientCurrentProgram)));
        int trainerID = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnClientTrainerId)));
        String trainerName = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientTrainerName)));

        String userLastCompletedWorkoutDateString = mCursor.getString(mCursor.getColumnIndex(columnClientLastCompletedWorkoutDate));
        Date userLastCompletedWorkoutDate = convertStringToDateWithCrashlyticsLogError(userLastCompletedWorkoutDateString, false);

        String userLastAssessmentName = validateString(mCursor.getString(mCursor.getColumnIndex(columnClientLastAssessmentName)));

        String userLastAssessmentDateString = mCursor.getString(mCursor.getColumnIndex(columnClientLastAssessmentDate));
        Date userLastAssessmentDate = convertStringToDateWithCrashlyticsLogError(userLastAssessmentDateString, false);

        String userNextAssessmentDateString = mCursor.getString(mCursor.getColumnIndex(columnClientNextAssessmentDate));
        Date userNextAssessmentDate = convertStringToDateWithCrashlyticsLogError(userNextAssessmentDateString, false);

        boolean isTemporaryPassword = validateBoolean(mCursor.getInt(mCursor.getColumnIndex(columnClientIsTemporaryPassword)));

        String clientsProgramExpiryDateString = mCursor.getString(mCursor.getColumnIndex(columnClientCurrentProgramExpiryDate));
        Date clientProgramExpiryDate = convertStringToDateWithCrashlyticsLogError(clientsProgramExpiryDateString, false);

        String clientAvatarLastFetchDateString = mCursor.getString(mCursor.getColumnIndex(columnClientAvatarLastFetch));
        Date clientAvatarLastFetchDate = convertStringToDateWithCrashlyticsLogError(clientAvatarLastFetchDateString, false);

        TPClient client = new TPClient(userId, userUsername, userHeight, userWeight, TPAbstractUser.ETPUserGender.getUserGender(userGenderFromDatabase), userCurrentProgram, userFirstName, userLastName, userStatus, userPhoto, userDOB, isTemporaryPassword, userLastCompletedWorkoutDate, trainerID, trainerName, userLastAssessmentName, userLastAssessmentDate, userNextAssessmentDate, clientProgramExpiryDate, clientAvatarLastFetchDate);

        return client;
    }


    /**
     * Loads NotSyncedWorkout rows with the requested completed flag, newest createDate text first,
     * each with its exercises, maps and sets. A clientId of -1 or lower drops the client filter
     * and returns rows for every client.
     */
    protected ArrayList<TPCompletedWorkout> loadNotSyncedWorkouts(int clientId, boolean completed) {
        ArrayList<TPCompletedWorkout> completedWorkouts = new ArrayList<>();
        try {
            Cursor data;
            if (clientId > -1) {
                data = db.query(TableNameNotSyncedWorkout, null, columnReusableClientId + "=" + clientId + " AND " + columnNotSyncedWorkoutCompleted + "=" + (completed ? 1 : 0), null, null, null, columnReusableWorkoutCreateDate + " DESC");
            } else {
                data = db.query(TableNameNotSyncedWorkout, null, columnNotSyncedWorkoutCompleted + "=" + (completed ? 1 : 0), null, null, null, columnReusableWorkoutCreateDate + " DESC");
            }
            while (data.moveToNext()) {
                // Passing true sends buildCompletedWorkout to the NotSyncedWorkout columns: the id
                // comes from idClientWorkout and endSession is parsed. That id is then used to
                // find exercises by idNotSyncedWorkout, so children are found only when both ids
                // were saved with the same value.
                TPCompletedWorkout completedWorkout = buildCompletedWorkout(data, true);
                ArrayList<TPCompletedExercise> completedExerciseArrayList = loadLocalNotSyncedExercises(completedWorkout.getObjectId());
                completedWorkout.setExercises(completedExerciseArrayList);
                completedWorkouts.add(completedWorkout);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return completedWorkouts;
    }

    /**
     * Inserts a not-yet-synced workout together with its exercises and sets. A missing create date
     * is replaced by the current time and logged. Each exercise is linked to its client exercise
     * by looking up the workout's object id as a client workout id, and -1 is stored when nothing
     * matches.
     */
    protected void saveNotSynced(@NonNull TPCompletedWorkout workout, int clientWorkoutId) {
        ContentValues values = new ContentValues();
        values.put(columnNotSyncedWorkoutId, workout.getObjectId());
        values.put(columnClientWorkoutId, clientWorkoutId);
        values.put(columnReusableOwnerId, workout.getOwnerId());
        values.put(columnReusableClientId, workout.getClientId());
        values.put(columnReusableName, workout.getName());
        values.put(columnReusableWorkoutTotalDuration, workout.getTotalDuration());
        values.put(columnReusableWorkoutTotalVolume, workout.getTotalVolume());
        values.put(columnReusableWorkoutTotalSets, workout.getTotalSets());
        values.put(columnReusableOrderNumber, workout.getOrderNumber());
        values.put(columnReusableTrainerNote, workout.getTrainerNotes());
        values.put(columnReusableClientNote, workout.getClientNotes());
        String createDateString;
        if (workout.getCreateDate() != null) {
            createDateString = TPUtility.defaultDatabaseDateFormatter().format(workout.getCreateDate());
        } else {
            // Falls back to the current time so the row still has a createDate for the DESC
            // ordering in loadNotSyncedWorkouts.
            createDateString = TPUtility.defaultDatabaseDateFormatter().format(new Date());
            TPUtility.logErrorInCrashlytics("Bad app", "No create date for non-synced workout");
        }

        values.put(columnReusableWorkoutCreateDate, createDateString);
        db.insert(TableNameNotSyncedWorkout, null, values);

        for (TPCompletedExercise completedExercise : workout.getExercises()) {
            int clientExerciseId = getClientExerciseIdThatMatches(workout.getObjectId(), completedExercise.getExerciseId());
            saveNotSynced(completedExercise, workout.getObjectId(), clientExerciseId);
            for (TPCompletedSet completedSet : completedExercise.getSetList()) {
                saveNotSynced(completedSet, completedExercise.getObjectId(), workout.getObjectId());
            }
        }
    }

    /**
     * Removes a client's workouts that are still marked incomplete, with their exercises and sets.
     * It loads them first to learn which exercise ids to delete sets for, then removes exercises
     * per workout, then the workout rows in one statement. When there is nothing to delete it only
     * logs.
     */
    protected void deleteIncompleteWorkouts(int clientId) {
        //NotSyncedWorkout
        ArrayList<TPCompletedWorkout> notSyncedCompletedWorkouts = loadNotSyncedWorkouts(clientId, false);

        if (notSyncedCompletedWorkouts.size() > 0) {
            for (TPCompletedWorkout workout : notSyncedCompletedWorkouts) {

                // Sets are deleted per exercise, filtered by both the not-synced exercise id and
                // the workout id.
                for (TPCompletedExercise completedExercise : workout.getExercises()) {
                    //NotSyncedSet
                    db.delete(TableNameNotSyncedSet, columnNotSyncedExerciseId + "=" + completedExercise.getObjectId() + " AND " + columnNotSyncedWorkoutId + "=" + workout.getObjectId(), null);
                }
                //NotSyncedExercise
                db.delete(TableNameNotSyncedExercise, columnNotSyncedWorkoutId + "=" + workout.getObjectId(), null);
            }
            // The last delete filters by clientId and completed = 0 directly, rather than by the
            // workout ids loaded above.
            db.delete(TableNameNotSyncedWorkout, columnReusableClientId + "=" + clientId + " AND " + columnNotSyncedWorkoutCompleted + "=" + 0, null);

        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "No Incomplete workouts to delete");
        }
    }

    /**
     * Marks the matching not-synced workout completed and stores the given note, matching on
     * idClientWorkout and ownerId. Returns the number of rows changed, which is 0 if none match.
     */
    protected int completeLocalWorkout(@NonNull TPCompletedWorkout workout, @NonNull String clientNote) {
        ContentValues values = new ContentValues();
        values.put(columnReusableClientNote, clientNote);
        values.put(columnNotSyncedWorkoutCompleted, 1);
        return db.update(TableNameNotSyncedWorkout, values, columnClientWorkoutId + "=" + workout.getObjectId() + " AND " + columnReusableOwnerId + "=" + workout.getOwnerId(), null);
    }

    /**
     * Stamps the end-of-session time and the current total duration. Matching uses the same
     * idClientWorkout and ownerId pair as the other local workout updates.
     */
    protected int endSessionForLocal(@NonNull TPCompletedWorkout workout, @NonNull Date endSessionDate) {
        ContentValues values = new ContentValues();
        values.put(columnNotSyncedWorkoutEndSession, TPUtility.defaultDatabaseDateFormatter().format(endSessionDate));
        values.put(columnReusableWorkoutTotalDuration, workout.getTotalDuration());
        return db.update(TableNameNotSyncedWorkout, values, columnClientWorkoutId + "=" + workout.getObjectId() + " AND " + columnReusableOwnerId + "=" + workout.getOwnerId(), null);
    }

    /**
     * Refreshes the three running totals on the local workout row, with the same idClientWorkout
     * and ownerId match.
     */
    protected int updateTotalValuesForLocalWorkout(@NonNull TPCompletedWorkout workout) {
        ContentValues values = new ContentValues();
        values.put(columnReusableWorkoutTotalSets, workout.getTotalSets());
        values.put(columnReusableWorkoutTotalVolume, workout.getTotalVolume());
        values.put(columnReusableWorkoutTotalDuration, workout.getTotalDuration());
        return db.update(TableNameNotSyncedWorkout, values, columnClientWorkoutId + "=" + workout.getObjectId() + " AND " + columnReusableOwnerId + "=" + workout.getOwnerId(), null);
    }

    /**
     * Empties all three not-synced tables, regardless of client or completed flag.
     */
    protected void deleteNotSyncedWorkouts() {
        db.delete(TableNameNotSyncedWorkout, null, null);
        db.delete(TableNameNotSyncedExercise, null, null);
        db.delete(TableNameNotSyncedSet, null, null);
    }

    /**
     * True when at least one completed workout for any client waits in NotSyncedWorkout. Rows
     * still at completed = 0 are not counted.
     */
    protected boolean isNotSyncedWorkoutExist() {
        boolean isExist = false;
        Cursor data;
        try {
            data = db.query(TableNameNotSyncedWorkout, null, columnNotSyncedWorkoutCompleted + "=" + 1, null, null, null, null);
            if (data != null && data.getCount() > 0) {
                isExist = true;
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return isExist;
    }

    /**
     * True when the client has at least one NotSyncedWorkout row with completed = 0.
     */
    protected boolean isIncompleteWorkoutExist(int clientId) {
        boolean isExist = false;
        Cursor data;
        try {
            data = db.query(TableNameNotSyncedWorkout, null, columnNotSyncedWorkoutCompleted + "=" + 0 + " AND " + columnReusableClientId + "=" + clientId, null, null, null, null);
            if (data != null && data.getCount() > 0) {
                isExist = true;
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return isExist;
    }


    /**
     * Writes only the completed-set count, keyed by the not-synced exercise id. Returns the number
     * of rows changed.
     */
    protected int updateCompleted(@NonNull TPCompletedExercise completedExercise) {
        ContentValues values = new ContentValues();
        values.put(columnReusableExerciseTotalSets, completedExercise.getCompletedSets());
        return db.update(TableNameNotSyncedExercise, values, columnNotSyncedExerciseId + "=" + completedExercise.getObjectId(), null);
    }

    /**
     * This overload targets NotSyncedExercise. It stores the client note and the feedback's server
     * value on the row whose idNotSyncedExercise equals the exercise's object id.
     */
    protected int updateClient(@NonNull String clientNote, @NonNull ETPFeedback feedback, @NonNull TPAbstractExercise abstractExercise) {
        ContentValues values = new ContentValues();
        values.put(columnReusableClientNote, clientNote);
        values.put(columnReusableExerciseFeedback, feedback.serverValue());
        return db.update(TableNameNotSyncedExercise, values, columnNotSyncedExerciseId + "=" + abstractExercise.getObjectId(), null);
    }

    /**
     * Same update as the two-argument completeLocalWorkout, except the note is taken from the
     * workout itself.
     */
    protected int completeLocalWorkout(@NonNull TPCompletedWorkout workout) {
        ContentValues values = new ContentValues();
        values.put(columnReusableClientNote, workout.getClientNotes());
        values.put(columnNotSyncedWorkoutCompleted, 1);
        return db.update(TableNameNotSyncedWorkout, values, columnClientWorkoutId + "=" + workout.getObjectId() + " AND " + columnReusableOwnerId + "=" + workout.getOwnerId(), null);
    }

    /**
     * Deletes sets and exercises whose idNotSyncedWorkout equals the argument, then the workout
     * whose idClientWorkout equals it. Children go first.
     */
    protected void deleteCompletedWorkout(int clientWorkoutId) {
        db.delete(TableNameNotSyncedSet, columnNotSyncedWorkoutId + "=" + clientWorkoutId, null);
        db.delete(TableNameNotSyncedExercise, columnNotSyncedWorkoutId + "=" + clientWorkoutId, null);
        db.delete(TableNameNotSyncedWorkout, columnClientWorkoutId + "=" + clientWorkoutId, null);
    }

    /**
     * Uses REPLACE, so saving a set whose key conflicts with an existing row overwrites that row
     * instead of adding another. Exercises, by contrast, are written with a plain insert.
     */
    protected void saveNotSynced(@NonNull TPCompletedSet completedSet, int completedExerciseId, int completedWorkoutId) {
        ContentValues values = new ContentValues();
        values.put(columnNotSyncedSetId, completedSet.getObjectId());
        values.put(columnNotSyncedExerciseId, completedExerciseId);
        values.put(columnNotSyncedWorkoutId, completedWorkoutId);
        values.put(columnReusableAssignedReps, completedSet.getAssignedReps());
        values.put(columnReusableAssignedWeight, completedSet.getAssignedWeight());
        values.put(columnReusableAssignedTime, completedSet.getAssignedTime());
        values.put(columnReusableDetails, completedSet.getDetails());
        values.put(columnReusableSetReps, completedSet.getCompletedReps());
        values.put(columnReusableSetWeight, completedSet.getCompletedWeight());
        values.put(columnReusableSetTime, completedSet.getCompletedTime());
        values.put(columnNotSyncedSetIsComplete, completedSet.isComplete() ? 1 : 0);

        db.replace(TableNameNotSyncedSet, null, values);
    }

    /**
     * Turns a stored date string into a Date through TPUtility.readDate. Null, empty or blank
     * strings return null, and when canLogIfStringIsEmpty is true that case is also logged with
     * the raw value. A non-empty string is handed to readDate as it is.
     */
    private Date convertStringToDateWithCrashlyticsLogError(String stringValue, boolean canLogIfStringIsEmpty) {
        String validatedValue = validateString(stringValue).trim();
        Date newDate = null;
        if (!validatedValue.isEmpty()) {
            newDate = TPUtility.readDate(validatedValue);
        } else if (canLogIfStringIsEmpty) {
            HashMap<TPCrashlytics.CrashLyticsParameters, Object> crashLyticsParameters = new HashMap<>();
            crashLyticsParameters.put(TPCrashlytics.CrashLyticsParameters.dateToConvertFromStringValue, stringValue);
            TPUtility.logErrorInCrashlytics("Bad app", "stringValue is empty after validation.", crashLyticsParameters);
        }
        return newDate;
    }


    /**
     * Loads the completed not-synced workout for one client workout id, with its exercise tree. If
     * several rows match, the last one read wins; null is returned when none does.
     */
    private TPCompletedWorkout loadNotSyncedCompletedWorkout(int clientWorkoutId) {
        TPCompletedWorkout completedWorkout = null;
        try {
            Cursor data = db.query(TableNameNotSyncedWorkout, null, columnClientWorkoutId + "=" + clientWorkoutId + " AND " + columnNotSyncedWorkoutCompleted + "=" + 1, null, null, null, null);
            while (data.moveToNext()) {
                completedWorkout = buildCompletedWorkout(data, true);
                ArrayList<TPCompletedExercise> exerciseArrayList = loadLocalNotSyncedExercises(completedWorkout.getObjectId());
                completedWorkout.setExercises(exerciseArrayList);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return completedWorkout;
    }

    /**
     * Reads the not-synced exercise view for one workout, ordered by orderNumber, and gives each
     * exercise its maps and its sets. Passing true selects the NotSyncedExercise id column in
     * buildCompletedExercise.
     */
    @NonNull
    private ArrayList<TPCompletedExercise> loadLocalNotSyncedExercises(int completedWorkoutId) {
        ArrayList<TPCompletedExercise> exerciseList = new ArrayList<>();
        try {
            Cursor data = db.rawQuery("SELECT * FROM " + ViewNameAllNotSyncedExercisesInfo + " WHERE " + columnNotSyncedWorkoutId + "=" + completedWorkoutId + " ORDER BY orderNumber", null);
            while (data.moveToNext()) {
                TPCompletedExercise completedExercise = buildCompletedExercise(data, true);
                ArrayList<TPExerciseMap> exerciseMapArrayList = mountExerciseMapFor(completedExercise.getExerciseId(), completedExercise.isCustom());
                completedExercise.setExerciseMap(exerciseMapArrayList);
                ArrayList<TPCompletedSet> completedSetArrayList = loadLocalNotSyncedSet(completedExercise.getObjectId(), completedWorkoutId);
                completedExercise.setExerciseSetList(completedSetArrayList);
                exerciseList.add(completedExercise);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exerciseList;
    }

    /**
     * Inserts one not-synced exercise row, storing the feedback as its server string.
     * buildCompletedExercise turns an empty stored string back into NOFEEDBACK.
     */
    private void saveNotSynced(TPCompletedExercise completedExercise, int completedWorkoutId, int clientExerciseId) {
        ContentValues exerciseValues = new ContentValues();
        exerciseValues.put(columnNotSyncedExerciseId, completedExercise.getObjectId());
        exerciseValues.put(columnNotSyncedWorkoutId, completedWorkoutId);
        exerciseValues.put(columnReusableIdExercise, completedExercise.getExerciseId());
        exerciseValues.put(columnClientExerciseId, clientExerciseId);
        exerciseValues.put(columnReusableOwnerId, completedExercise.getOwnerId());
        exerciseValues.put(columnReusableOrderNumber, completedExercise.getOrderNumber());
        exerciseValues.put(columnReusableTempo, completedExercise.getTempo());
        exerciseValues.put(columnReusableRestTime, completedExercise.getRestTime());
        exerciseValues.put(columnReusableSuperset, completedExercise.isSuperSet() ? 1 : 0);
        exerciseValues.put(columnReusableClientNote, completedExercise.getClientNotes());
        exerciseValues.put(columnReusableTotalAssignedSets, completedExercise.getAssignedSets());
        exerciseValues.put(columnReusableExerciseTotalSets, completedExercise.getCompletedSets());
        exerciseValues.put(columnReusableExerciseFeedback, completedExercise.getFeedback().serverValue());
        db.insert(TableNameNotSyncedExercise, null, exerciseValues);
    }

    /**
     * Sets are ordered by idNotSyncedSet, so they come back in ascending id order rather than in
     * insert order.
     */
    @NonNull
    private ArrayList<TPCompletedSet> loadLocalNotSyncedSet(int notSyncedExerciseId, int notSyncedWorkoutId) {
        ArrayList<TPCompletedSet> completedSets = new ArrayList<>();
        try {
            Cursor data = db.query(TableNameNotSyncedSet, null, columnNotSyncedExerciseId + "=" + notSyncedExerciseId + " AND " + columnNotSyncedWorkoutId + "=" + notSyncedWorkoutId, null, null, null, columnNotSyncedSetId);
            while (data.moveToNext()) {
                TPCompletedSet completedSet = buildCompletedSet(data, true);
                completedSets.add(completedSet);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return completedSets;
    }


    /**
     * Empties the synced history tables: sets first, then exercises, then workouts.
     */
    protected void deleteAllPastResults() {
        db.delete(TableNameCompletedSet, null, null);
        db.delete(TableNameCompletedExercise, null, null);
        db.delete(TableNameCompletedWorkout, null, null);
    }

    /**
     * Loads a client's completed workouts, newest createDate text first, each with its exercises
     * and sets. Unlike the not-synced path, exercise maps are not loaded. An empty result is
     * logged and returns an empty list.
     */
    protected ArrayList<TPCompletedWorkout> loadCompletedWorkouts(int clientId) {
        ArrayList<TPCompletedWorkout> completedWorkouts = new ArrayList<>();
        try {
            Cursor data = db.query(TableNameCompletedWorkout, null, columnReusableClientId + "=" + clientId, null, null, null, columnReusableWorkoutCreateDate + " DESC");
            if (data != null && data.getCount() > 0) {
                while (data.moveToNext()) {
                    TPCompletedWorkout completedWorkout = buildCompletedWorkout(data, false);
                    ArrayList<TPCompletedExercise> completedExercises = loadLocalCompletedExercise(completedWorkout.getObjectId());
                    completedWorkout.setExercises(completedExercises);
                    completedWorkouts.add(completedWorkout);
                }
                data.close();
            } else {
                TPUtility.logErrorInCrashlytics("Bad app", "Cursor is null or cursor.getCount is less than 1.");
                if (data != null) {
                    data.close();
                }
            }
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return completedWorkouts;
    }

    /**
     * Completed exercises come from the completed-exercise view ordered by orderNumber. Their maps
     * stay empty because no mountExerciseMapFor call is made.
     */
    @NonNull
    private ArrayList<TPCompletedExercise> loadLocalCompletedExercise(int completedWorkoutId) {
        ArrayList<TPCompletedExercise> completedExercises = new ArrayList<>();
        try {
            Cursor data = db.rawQuery("SELECT * FROM " + ViewNameAllCompletedExercisesInfo + " WHERE " + columnCompletedWorkoutId + "=" + completedWorkoutId + " ORDER BY orderNumber", null);
            while (data.moveToNext()) {
                TPCompletedExercise completedExercise = buildCompletedExercise(data, false);
                ArrayList<TPCompletedSet> completedSetArrayList = loadLocalCompletedSet(completedExercise.getObjectId(), completedWorkoutId);
                completedExercise.setExerciseSetList(completedSetArrayList);
                completedExercises.add(completedExercise);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return completedExercises;
    }

    /**
     * Sets are filtered by both completed exercise id and completed workout id and ordered by
     * idCompletedSet.
     */
    @NonNull
    private ArrayList<TPCompletedSet> loadLocalCompletedSet(int completedExerciseId, int completedWorkoutId) {
        ArrayList<TPCompletedSet> completedSets = new ArrayList<>();
        try {
            Cursor data = db.query(TableNameCompletedSet, null, columnCompletedExerciseId + "=" + completedExerciseId + " AND " + columnCompletedWorkoutId + "=" + completedWorkoutId, null, null, null, columnCompletedSetId);
            while (data.moveToNext()) {
                TPCompletedSet completedSet = buildCompletedSet(data, false);
                completedSets.add(completedSet);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return completedSets;
    }

    /**
     * Writes a completed workout with REPLACE, and its exercises and sets the same way, so
     * re-saving a workout overwrites its rows. A missing create date is stored as an empty string;
     * it is logged here and again when buildCompletedWorkout reads it back.
     */
    protected void saveCompleted(@NonNull TPCompletedWorkout workout) {
        ContentValues values = new ContentValues();
        values.put(columnCompletedWorkoutId, workout.getObjectId());
        values.put(columnClientWorkoutId, workout.getClientWorkoutId());
        values.put(columnReusableOwnerId, workout.getOwnerId());
        values.put(columnReusableClientId, workout.getClientId());
        values.put(columnReusableName, workout.getName());
        values.put(columnReusableWorkoutTotalDuration, workout.getTotalDuration());
        values.put(columnReusableWorkoutTotalVolume, workout.getTotalVolume());
        values.put(columnReusableWorkoutTotalSets, workout.getTotalSets());
        values.put(columnReusableOrderNumber, workout.getOrderNumber());
        values.put(columnReusableTrainerNote, workout.getTrainerNotes());
        values.put(columnReusableClientNote, workout.getClientNotes());
        String createDateString;
        if (workout.getCreateDate() != null) {
            createDateString = TPUtility.defaultDatabaseDateFormatter().format(workout.getCreateDate());
        } else {
            createDateString = "";
            TPUtility.logErrorInCrashlytics("Bad app", "No create date for completed workouts");
        }
        values.put(columnReusableWorkoutCreateDate, createDateString);
        db.replace(TableNameCompletedWorkout, null, values);

        for (TPCompletedExercise completedExercise : workout.getExercises()) {
            // The workout's client workout id is used for the lookup, and -1 is stored when
            // nothing matches.
            int clientExerciseId = getClientExerciseIdThatMatches(workout.getClientWorkoutId(), completedExercise.getExerciseId());
            saveCompleted(completedExercise, workout.getObjectId(), clientExerciseId);

            for (TPCompletedSet completedSet : completedExercise.getSetList()) {
                saveCompleted(completedSet, completedExercise.getObjectId(), workout.getObjectId());
            }
        }
    }

    /**
     * True when CompletedWorkout has a row with that idCompletedWorkout.
     */
    protected boolean isCompletedWorkoutExist(int completedWorkoutId) {
        boolean isExist = false;
        try {
            Cursor completedWorkoutCursor = db.query(TableNameCompletedWorkout, null, columnCompletedWorkoutId + "=" + completedWorkoutId, null, null, null, null);
            if (completedWorkoutCursor != null && completedWorkoutCursor.getCount() > 0) {
                isExist = true;
            }
            completedWorkoutCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return isExist;
    }

    /**
     * REPLACE write of one completed set with both parent ids. No isComplete flag is written, and
     * buildCompletedSet treats every such set as complete.
     */
    protected void saveCompleted(@NonNull TPCompletedSet completedSet, int completedExerciseId, int completedWorkoutId) {
        ContentValues values = new ContentValues();
        values.put(columnCompletedSetId, completedSet.getObjectId());
        values.put(columnCompletedExerciseId, completedExerciseId);
        values.put(columnCompletedWorkoutId, completedWorkoutId);
        values.put(columnReusableAssignedReps, completedSet.getAssignedReps());
        values.put(columnReusableAssignedWeight, completedSet.getAssignedWeight());
        values.put(columnReusableAssignedTime, completedSet.getAssignedTime());
        values.put(columnReusableDetails, completedSet.getDetails());
        values.put(columnReusableSetReps, completedSet.getCompletedReps());
        values.put(columnReusableSetWeight, completedSet.getCompletedWeight());
        values.put(columnReusableSetTime, completedSet.getCompletedTime());
        db.replace(TableNameCompletedSet, null, values);
    }

    /**
     * When synced is true (the NotSyncedWorkout loaders), the id is read from idClientWorkout and
     * endSession is parsed. Otherwise (CompletedWorkout rows), the id is idCompletedWorkout and
     * the end-session date stays null. clientWorkoutId is read from idClientWorkout in both cases,
     * so for not-synced rows it equals the id. An empty createDate is logged.
     */
    @NonNull
    private TPCompletedWorkout buildCompletedWorkout(@NonNull Cursor data, boolean synced) {
        Integer id;
        Date endSessionDate = null;
        if (synced) {
            id = validateInteger(data.getInt(data.getColumnIndex(columnClientWorkoutId)));
            String endSession = validateString(data.getString(data.getColumnIndex(columnNotSyncedWorkoutEndSession)));
            endSessionDate = convertStringToDateWithCrashlyticsLogError(endSession, false);
        } else {
            id = validateInteger(data.getInt(data.getColumnIndex(columnCompletedWorkoutId)));
        }

        String name = validateString(data.getString(data.getColumnIndex(columnReusableName)));
        Integer ownerUserId = validateInteger(data.getInt(data.getColumnIndex(columnReusableOwnerId)));
        Integer clientId = validateInteger(data.getInt(data.getColumnIndex(columnReusableClientId)));

        Integer totalDuration = validateInteger(data.getInt(data.getColumnIndex(columnReusableWorkoutTotalDuration)));
        double totalValue = validateDouble(data.getDouble(data.getColumnIndex(columnReusableWorkoutTotalVolume)));

        Integer totalSets = validateInteger(data.getInt(data.getColumnIndex(columnReusableWorkoutTotalSets)));
        Integer orderNumber = validateInteger(data.getInt(data.getColumnIndex(columnReusableOrderNumber)));
        String trainerNote = validateString(data.getString(data.getColumnIndex(columnReusableTrainerNote)));
        String clientNote = validateString(data.getString(data.getColumnIndex(columnReusableClientNote)));
        Integer clientWorkoutId = validateInteger(data.getInt(data.getColumnIndex(columnClientWorkoutId)));

        String createDateString = validateString(data.getString(data.getColumnIndex(columnReusableWorkoutCreateDate)));
        Date createDate = convertStringToDateWithCrashlyticsLogError(createDateString, true);

        ArrayList<TPCompletedExercise> exercises = new ArrayList<>();
        return new TPCompletedWorkout(id, name, orderNumber, clientWorkoutId, ownerUserId, clientId, totalDuration, totalSets, totalValue, trainerNote, clientNote, exercises, createDate, endSessionDate);
    }

    /**
     * synced true picks idNotSyncedExercise as the id, and false picks idCompletedExercise. An
     * empty feedback string becomes NOFEEDBACK; anything else goes through
     * ETPFeedback.getFeedback.
     */
    @NonNull
    private TPCompletedExercise buildCompletedExercise(@NonNull Cursor data, boolean synced) {
        Integer id = -1;
        if (synced) {
            id = validateInteger(data.getInt(data.getColumnIndex(columnNotSyncedExerciseId)));
        } else {
            id = validateInteger(data.getInt(data.getColumnIndex(columnCompletedExerciseId)));
        }

        Integer exerciseId = validateInteger(data.getInt(data.getColumnIndex(columnReusableIdExercise)));
        Integer ownerId = validateInteger(data.getInt(data.getColumnIndex(columnReusableOwnerId)));
        String exerciseName = validateString(data.getString(data.getColumnIndex(columnReusableName)));
        String exerciseShortName = validateString(data.getString(data.getColumnIndex(columnExerciseShortName)));
        Integer orderNumber = validateInteger(data.getInt(data.getColumnIndex(columnReusableOrderNumber)));
        boolean isSuperSet = validateBoolean(data.getInt(data.getColumnIndex(columnReusableSuperset)));
        Integer totalSets = validateInteger(data.getInt(data.getColumnIndex(columnReusableExerciseTotalSets)));
        String tempo = validateString(data.getString(data.getColumnIndex(columnReusableTempo)));
        String clientNote = validateString(data.getString(data.getColumnIndex(columnReusableClientNote)));
        Integer restTime = validateInteger(data.getInt(data.getColumnIndex(columnReusableRestTime)));

        String feedbackString = validateString(data.getString(data.getColumnIndex(columnReusableExerciseFeedback)));
        ETPFeedback feedback = feedbackString.isEmpty() ? ETPFeedback.NOFEEDBACK : ETPFeedback.getFeedback(feedbackString);

        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        ArrayList<TPCompletedSet> setList = new ArrayList<>();

        return new TPCompletedExercise(id, exerciseId, ownerId, exerciseName, exerciseShortName, orderNumber, isSuperSet, tempo, restTime, feedback, totalSets, clientNote, exerciseMaps, setList);
    }

    /**
     * notSynced true reads the id from idNotSyncedSet along with the isComplete flag. false reads
     * idCompletedSet and leaves isComplete true, since saveCompleted writes no such flag.
     */
    @NonNull
    private TPCompletedSet buildCompletedSet(@NonNull Cursor data, boolean notSynced) {
        Integer id = -1;
        boolean isComplete = true;

        if (notSynced) {
            id = validateInteger(data.getInt(data.getColumnIndex(columnNotSyncedSetId)));
            isComplete = validateBoolean(data.getInt(data.getColumnIndex(columnNotSyncedSetIsComplete)));
        } else {
            id = validateInteger(data.getInt(data.getColumnIndex(columnCompletedSetId)));
        }

        Integer assignedReps = validateInteger(data.getInt(data.getColumnIndex(columnReusableAssignedReps)));
        double assignedWeight = validateDouble(data.getDouble(data.getColumnIndex(columnReusableAssignedWeight)));
        long assignedTime = validateLong(data.getLong(data.getColumnIndex(columnReusableAssignedTime)));
        String detail = validateString(data.getString(data.getColumnIndex(columnReusableDetails)));
        Integer completedReps = validateInteger(data.getInt(data.getColumnIndex(columnReusableSetReps)));
        double completedWeight = validateDouble(data.getDouble(data.getColumnIndex(columnReusableSetWeight)));
        long completedTime = validateLong(data.getLong(data.getColumnIndex(columnReusableSetTime)));

        return new TPCompletedSet(id, assignedReps, assignedWeight, assignedTime, detail, completedReps, completedWeight, completedTime, isComplete);
    }

    /**
     * REPLACE write of one completed exercise, storing its feedback as a server string and the
     * client exercise id found by saveCompleted, or -1.
     */
    private void saveCompleted(@NonNull TPCompletedExercise completedExercise, int completedWorkoutId, int clientExerciseId) {
        ContentValues exerciseValues = new ContentValues();
        exerciseValues.put(columnCompletedExerciseId, completedExercise.getObjectId());
        exerciseValues.put(columnCompletedWorkoutId, completedWorkoutId);
        exerciseValues.put(columnReusableIdExercise, completedExercise.getExerciseId());
        exerciseValues.put(columnReusableOwnerId, completedExercise.getOwnerId());
        exerciseValues.put(columnClientExerciseId, clientExerciseId);
        exerciseValues.put(columnReusableOrderNumber, completedExercise.getOrderNumber());
        exerciseValues.put(columnReusableTempo, completedExercise.getTempo());
        exerciseValues.put(columnReusableRestTime, completedExercise.getRestTime());
        exerciseValues.put(columnReusableSuperset, completedExercise.isSuperSet() ? 1 : 0);
        exerciseValues.put(columnReusableClientNote, completedExercise.getClientNotes());
        exerciseValues.put(columnReusableTotalAssignedSets, completedExercise.getAssignedSets());
        exerciseValues.put(columnReusableExerciseTotalSets, completedExercise.getCompletedSets());
        exerciseValues.put(columnReusableExerciseFeedback, completedExercise.getFeedback().serverValue());
        db.replace(TableNameCompletedExercise, null, exerciseValues);
    }

    /**
     * Sets both image fetch dates to NULL on every row of the stock or custom table. Each exercise
     * then reads back with null dates until updateLastImageFetch stores new ones.
     */
    protected void clearFetchDatesFor(boolean isCustom) {
        String table = isCustom ? TableNameCustomExercise : TableNameExercise;
        ContentValues values = new ContentValues();
        values.putNull(columnReusableImageLastFetchDate);
        values.putNull(columnReusableGifImageLastFetchDate);
        db.update(table, values, null, null);
    }

    /**
     * Stores a jpeg or gif fetch date, chosen by isGif, on the exercise with that serverId in the
     * stock or custom table. Returns the number of rows changed. A null date is stored as an empty
     * string and logged, and it reads back as null.
     */
    protected int updateLastImageFetch(Date lastImageFetchDate, int serverId, boolean isCustom, boolean isGif) {
        String table = isCustom ? TableNameCustomExercise : TableNameExercise;
        String columnName = isGif ? columnReusableGifImageLastFetchDate : columnReusableImageLastFetchDate;

        ContentValues values = new ContentValues();
        String lastFetchDateString = "";
        if (lastImageFetchDate != null) {
            lastFetchDateString = TPUtility.defaultDatabaseDateFormatter().format(lastImageFetchDate);
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "last image fetch date is null");
        }
        values.put(columnName, lastFetchDateString);
        return db.update(table, values, columnReusableServerId + "=" + serverId, null);
    }

    /**
     * Stores one client's avatar fetch date and reports success only when exactly one row changed,
     * so an unknown client gives false.
     */
    protected boolean updateLastImageFetch(Date lastImageFetchDate, int clientId) {
        ContentValues values = new ContentValues();
        String lastFetchDateString = "";
        if (lastImageFetchDate != null) {
            lastFetchDateString = TPUtility.defaultDatabaseDateFormatter().format(lastImageFetchDate);
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "last image fetch date for client avatar is null");
        }
        values.put(columnClientAvatarLastFetch, lastFetchDateString);
        return db.update(TableNameClient, values, columnReusableIdClient + "=" + clientId, null) == 1;
    }

    /**
     * Works in two steps. First it collects the distinct idExercise values used by template
     * exercises; then it loads the stock exercises whose serverId is in that set, ordered by
     * orderNumber, each with maps from its local id. The view's idExercise is therefore compared
     * against exercise serverIds. With no template exercises the second query is skipped, an error
     * is logged, and the list is empty.
     */
    @NonNull
    protected ArrayList<TPExercise> getNHFDExercises() {
        ArrayList<TPExercise> exercises = new ArrayList<>();
        ArrayList<Integer> exerciseIds = new ArrayList<>();

        try {
            String rawQuery = "SELECT DISTINCT " + columnReusableIdExercise + " FROM " + ViewNameAllTemplateExercisesInfo + " ORDER BY orderNumber";
            Cursor data = db.rawQuery(rawQuery, null);
            while (data.moveToNext()) {
                Integer exerciseId = validateInteger(data.getInt(data.getColumnIndex(columnReusableIdExercise)));
                exerciseIds.add(exerciseId);
            }
            data.close();

            // Ids are converted to strings for binding; for example [12, 40] becomes {"12","40"},
            // bound to IN (?,?).
            String[] exerciseIdsInString = new String[exerciseIds.size()];
            for (int i = 0; i < exerciseIds.size(); i++) {
                exerciseIdsInString[i] = String.valueOf(exerciseIds.get(i));
            }

            if (exerciseIdsInString.length > 0) {
                String sqlString = "SELECT * FROM " + TableNameExercise + " WHERE " + columnReusableServerId + " IN (" + prepareQueryArrayParams(exerciseIdsInString.length) + " ) " + " ORDER BY orderNumber";
                data = db.rawQuery(sqlString, exerciseIdsInString);
                while (data.moveToNext()) {
                    int id = validateInteger(data.getInt(data.getColumnIndex(columnReusableId)));
                    ArrayList<TPExerciseMap> exerciseMaps = mountExerciseMapFor(id, false);
                    exercises.add(buildExercise(data, exerciseMaps));
                }
            } else {
                TPUtility.logErrorInCrashlytics("Bad app", "exerciseIdsInString length is less than 0, no idExercise found in " + ViewNameAllTemplateExercisesInfo);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exercises;
    }

    /**
     * Clears the five custom join tables and then CustomExercise itself. Stock exercises and their
     * maps are untouched.
     */
    protected void deleteAllCustomExerciseData() {
        db.delete(TableNameCustomExerciseHasKeywords, null, null);
        db.delete(TableNameCustomExerciseHasEnvironment, null, null);
        db.delete(TableNameCustomExerciseHasEquipment, null, null);
        db.delete(TableNameCustomExerciseHasSupportingMuscles, null, null);
        db.delete(TableNameCustomExerciseHasPrimaryMuscles, null, null);
        db.delete(TableNameCustomExercise, null, null);
    }

    /**
     * Stock-table shortcut for getExercise(id, false); id is a serverId.
     */
    protected TPExercise getExercise(int id) {
        return getExercise(id, false);
    }

    /**
     * Custom-table shortcut for getExercise(id, true); id is a serverId.
     */
    protected TPExercise getCustomExercise(int id) {
        return getExercise(id, true);
    }

    /**
     * id is a serverId, not the local row id; the local id read from the matching row keys the map
     * lookup. Returns null when no row matches, or the last row read if several do.
     */
    protected TPExercise getExercise(int id, boolean isCustom) {
        TPExercise exercise = null;
        try {
            String tableName = isCustom ? TableNameCustomExercise : TableNameExercise;
            Cursor data = db.query(tableName, null, columnReusableServerId + "=" + id, null, null, null, null);
            while (data.moveToNext()) {
                int exerciseId = validateInteger(data.getInt(data.getColumnIndex(columnReusableId)));
                ArrayList<TPExerciseMap> exerciseMaps = mountExerciseMapFor(exerciseId, isCustom);
                exercise = buildExercise(data, exerciseMaps);
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exercise;
    }

    /**
     * Picks the stock or custom family of join tables and concatenates maps in the order
     * environment, primary muscles, supporting muscles, equipment (medium), keywords. exerciseId
     * must be the local id that saveExercise used for the join rows, not a serverId.
     */
    @NonNull
    private ArrayList<TPExerciseMap> mountExerciseMapFor(int exerciseId, boolean isCustom) {
        ArrayList<TPExerciseMap> exerciseMaps = new ArrayList<>();
        String tableNameForHasEnvironment, tableNameForHasPrimaryMuscles, tableNameForHasSecondaryMuscles, tableNameForHasEquipment, tableNameForHasKeywords;
        if (isCustom) {
            tableNameForHasEnvironment = TableNameCustomExerciseHasEnvironment;
            tableNameForHasPrimaryMuscles = TableNameCustomExerciseHasPrimaryMuscles;
            tableNameForHasSecondaryMuscles = TableNameCustomExerciseHasSupportingMuscles;
            tableNameForHasEquipment = TableNameCustomExerciseHasEquipment;
            tableNameForHasKeywords = TableNameCustomExerciseHasKeywords;
        } else {
            tableNameForHasEnvironment = TableNameExerciseHasEnvironment;
            tableNameForHasPrimaryMuscles = TableNameExerciseHasPrimaryMuscles;
            tableNameForHasSecondaryMuscles = TableNameExerciseHasSupportingMuscles;
            tableNameForHasEquipment = TableNameExerciseHasEquipment;
            tableNameForHasKeywords = TableNameExerciseHasKeywords;
        }

        exerciseMaps.addAll(getExerciseMaps(tableNameForHasEnvironment, exerciseId, TPExerciseMap.MapType.environment));
        exerciseMaps.addAll(getExerciseMaps(tableNameForHasPrimaryMuscles, exerciseId, TPExerciseMap.MapType.primaryMuscle));
        exerciseMaps.addAll(getExerciseMaps(tableNameForHasSecondaryMuscles, exerciseId, TPExerciseMap.MapType.supportingMuscle));
        exerciseMaps.addAll(getExerciseMaps(tableNameForHasEquipment, exerciseId, TPExerciseMap.MapType.medium));
        exerciseMaps.addAll(getExerciseMaps(tableNameForHasKeywords, exerciseId, TPExerciseMap.MapType.keywords));

        return exerciseMaps;
    }

    /**
     * Inserts the exercise into the stock or custom table, storing its object id as serverId, then
     * uses the row id returned by insert as the key for its map rows. If the insert fails, insert
     * returns -1 and the maps are still written with -1 as their exercise id.
     */
    protected void saveExercise(@NonNull TPExercise exercise) {
        ContentValues values = new ContentValues();
        values.put(columnReusableServerId, exercise.getObjectId());
        values.put(columnReusableOwnerId, exercise.getOwnerId());
        values.put(columnReusableName, exercise.getName());
        values.put(columnExerciseShortName, exercise.getShortName());
        values.put(columnReusableOrderNumber, exercise.getOrderNumber());
        values.put(columnExerciseSetup, exercise.getSetup());
        values.put(columnExerciseInstructions, exercise.getInstructions());
        values.put(columnExerciseComments, exercise.getComments());
        values.put(columnExerciseImageName, exercise.getImageName());

        String tableName = exercise.isCustom() ? TableNameCustomExercise : TableNameExercise;
        long exerciseId = db.insert(tableName, null, values);
        saveExercise(exercise.getExerciseMaps(), exerciseId, exercise.isCustom());
    }

    /**
     * Each map goes to the join table of its type in the chosen family, with its category value
     * and map id. Primary and supporting muscles share the Muscles_id column but go to different
     * tables.
     */
    private void saveExercise(@NonNull ArrayList<TPExerciseMap> maps, long id, boolean isCustom) {
        for (TPExerciseMap map : maps) {
            ContentValues mapValues = new ContentValues();
            mapValues.put(columnReusableExerciseId, id);
            mapValues.put(columnReusableCategoryId, map.getCategory().getValue());

            String tableName;
            switch (map.getMapType()) {
                case environment:
                    mapValues.put(columnEnvironmentId, map.getMapId());
                    tableName = isCustom ? TableNameCustomExerciseHasEnvironment : TableNameExerciseHasEnvironment;
                    db.insert(tableName, null, mapValues);
                    break;
                case primaryMuscle:
                    mapValues.put(columnMuscleId, map.getMapId());
                    tableName = isCustom ? TableNameCustomExerciseHasPrimaryMuscles : TableNameExerciseHasPrimaryMuscles;
                    db.insert(tableName, null, mapValues);
                    break;
                case supportingMuscle:
                    mapValues.put(columnMuscleId, map.getMapId());
                    tableName = isCustom ? TableNameCustomExerciseHasSupportingMuscles : TableNameExerciseHasSupportingMuscles;
                    db.insert(tableName, null, mapValues);
                    break;
                case medium:
                    mapValues.put(columnEquipmentId, map.getMapId());
                    tableName = isCustom ? TableNameCustomExerciseHasEquipment : TableNameExerciseHasEquipment;
                    db.insert(tableName, null, mapValues);
                    break;
                case keywords:
                    mapValues.put(columnKeywordsId, map.getMapId());
                    tableName = isCustom ? TableNameCustomExerciseHasKeywords : TableNameExerciseHasKeywords;
                    db.insert(tableName, null, mapValues);
                    break;
            }
        }
    }

    /**
     * True when CustomExercise holds a row with that serverId.
     */
    protected boolean customExerciseExist(int id) {
        boolean isExist = false;
        try {
            Cursor data = db.query(TableNameCustomExercise, null, columnReusableServerId + "=" + id, null, null, null, null);
            if (data != null && data.getCount() > 0) {
                isExist = true;
            }
            data.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return isExist;
    }

    /**
     * Reads only the serverId column with no ORDER BY and takes the last row the cursor returns.
     * Returns -1 when the table is empty.
     */
    protected int getLastExerciseServerId() {
        int id = -1;
        try {
            String[] column = new String[]{columnReusableServerId};
            Cursor cursor = db.query(TableNameExercise, column, null, null, null, null, null, null);
            if (cursor.moveToLast()) {
                id = validateInteger(cursor.getInt(cursor.getColumnIndex(columnReusableServerId)));
            }
            cursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }

        return id;
    }

    /**
     * Returns the description of the library tag category with that value, or an empty string when
     * none matches. If several match, the last one read wins.
     */
    protected String getWorkoutDescriptionBy(TPWorkoutTag.TagCategory category) {
        String description = "";
        String[] column = new String[]{columnReusableDescription};
        try {
            Cursor mCursor = db.query(TableNameLibraryTagCategory, column, columnReusableLibraryTagCategoryId + "=" + category.getValue(), null, null, null, null);
            while (mCursor.moveToNext()) {
                description = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableDescription)));
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }

        return description;
    }

    /**
     * Same as the two-argument overload with nothing excluded.
     */
    @NonNull
    protected ArrayList<TPWorkoutTag> getWorkoutTagsBy(@NonNull TPWorkoutTag.TagCategory tagCategory) {
        return getWorkoutTagsBy(tagCategory, null);
    }

    /**
     * Loads a category's tags ordered by orderNumber, optionally leaving out the tag ids in used,
     * which are bound as parameters. For example, used {2, 5} gives idLibraryTag NOT IN (?,?) with
     * args "2","5". A non-null but empty used array makes prepareQueryArrayParams throw, and
     * nothing here catches it. An empty result is logged.
     */
    @NonNull
    protected ArrayList<TPWorkoutTag> getWorkoutTagsBy(@NonNull TPWorkoutTag.TagCategory tagCategory, @Nullable int[] used) {
        Cursor data;
        if (used != null) {
            String notInString = " NOT IN (" + prepareQueryArrayParams(used.length) + ")";
            String[] usedStrings = new String[used.length];
            for (int i = 0; i < used.length; i++) {
                usedStrings[i] = String.valueOf(used[i]);
            }
            data = db.query(TableNameLibraryTag, null, columnReusableLibraryTagCategoryId + "=" + tagCategory.getValue() + " AND " + columnReusableLibraryTagId + notInString, usedStrings, null, null, columnReusableOrderNumber);
        } else {
            data = db.query(TableNameLibraryTag, null, columnReusableLibraryTagCategoryId + "=" + tagCategory.getValue(), null, null, null, columnReusableOrderNumber);
        }

        ArrayList<TPWorkoutTag> workoutTags = new ArrayList<>();
        if (data != null && data.getCount() > 0) {
            while (data.moveToNext()) {
                TPWorkoutTag tag = buildWorkoutTag(data);
                workoutTags.add(tag);
            }
            data.close();
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Cursor is null or cursor.getCount is less than 1.");
            if (data != null) {
                data.close();
            }
        }
        return workoutTags;
    }

    /**
     * Loads the tags with that id. An empty result is logged and gives an empty list; no try/catch
     * surrounds the query.
     */
    @NonNull
    protected ArrayList<TPWorkoutTag> getWorkoutTagsById(int workoutTagId) {
        Cursor data = db.query(TableNameLibraryTag, null, columnReusableLibraryTagId + "=" + String.valueOf(workoutTagId), null, null, null, null);
        ArrayList<TPWorkoutTag> workoutTags = new ArrayList<>();
        if (data != null && data.getCount() > 0) {
            while (data.moveToNext()) {
                TPWorkoutTag workoutTag = buildWorkoutTag(data);
                workoutTags.add(workoutTag);
            }
            data.close();
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Cursor is null or cursor.getCount is less than 1.");
            if (data != null) {
                data.close();
            }
        }
        return workoutTags;
    }

    /**
     * Builds a tag from a LibraryTag row or a joined row. A category integer for which fromInt
     * returns null falls back to TagCategory.none.
     */
    @NonNull
    private TPWorkoutTag buildWorkoutTag(@NonNull Cursor data) {
        Integer id = validateInteger(data.getInt(data.getColumnIndex(columnReusableLibraryTagId)));
        Integer categoryId = validateInteger(data.getInt(data.getColumnIndex(columnReusableLibraryTagCategoryId)));
        String name = validateString(data.getString(data.getColumnIndex(columnReusableName)));
        String description = validateString(data.getString(data.getColumnIndex(columnReusableDescription)));
        Integer ownerId = validateInteger(data.getInt(data.getColumnIndex(columnReusableOwnerId)));
        Integer orderNumber = validateInteger(data.getInt(data.getColumnIndex(columnReusableOrderNumber)));
        TPWorkoutTag.TagCategory none = TPWorkoutTag.TagCategory.none;
        TPWorkoutTag.TagCategory category = TPWorkoutTag.TagCategory.fromInt(categoryId);
        return new TPWorkoutTag(id, category != null ? category : none, name, description, ownerId, orderNumber);
    }

    /**
     * Inserts the template workout, then its exercises and sets keyed by the workout's serverId,
     * then its tag links keyed by the local row id that insert returned. loadWorkouts reads them
     * back the same two ways. Everything runs inside one try with no transaction, so an exception
     * part-way leaves the earlier rows written and is only logged.
     */
    protected void save(@NonNull TPWorkout workout) {
        try {
            ContentValues values = new ContentValues();
            values.put(columnReusableServerId, workout.getServerId());
            values.put(columnReusableName, workout.getName());
            values.put(columnReusableOrderNumber, workout.getOrderNumber());
            values.put(columnReusableOwnerId, workout.getOwnerId());
            values.put(columnReusableTrainerNote, workout.getTrainerNotes());
            // insert returns the new row id, or -1 on failure; that value becomes the workout key
            // for the tag links.
            Long workoutId = db.insert(TableNameWorkout, null, values);
            ArrayList<TPTemplateExercise> exercises = workout.getExercises();

            for (TPTemplateExercise exercise : exercises) {
                // Template exercises are keyed by the workout's serverId; their sets also take the
                // template exercise's object id.
                saveTemplateExercise(exercise, workout.getServerId());
                ArrayList<TPTemplateSet> templateSets = exercise.getSetList();
                for (TPTemplateSet set : templateSets) {
                    saveTemplateSet(set, exercise.getObjectId(), workout.getServerId());
                }
            }
            ArrayList<TPWorkoutTag> tags = workout.getWorkoutTags();
            saveWorkoutTags(tags, workoutId.intValue());
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
    }

    /**
     * Inserts one template set keyed by template exercise id and workout serverId, the pair
     * loadLocalTemplateSet filters on.
     */
    private void saveTemplateSet(@NonNull TPTemplateSet set, int templateExerciseId, int workoutId) {
        ContentValues setValues = new ContentValues();
        setValues.put(columnTemplateSetId, set.getObjectId());
        setValues.put(columnTemplateExerciseId, templateExerciseId);
        setValues.put(columnReusableWorkoutId, workoutId);
        setValues.put(columnReusableAssignedReps, set.getAssignedReps());
        setValues.put(columnReusableAssignedWeight, set.getAssignedWeight());
        setValues.put(columnReusableAssignedTime, set.getAssignedTime());
        db.insert(TableNameTemplateSet, null, setValues);
    }

    /**
     * Inserts one template exercise under the workout serverId, with superset stored as 1 or 0.
     */
    private void saveTemplateExercise(@NonNull TPTemplateExercise templateExercise, int workoutId) {
        ContentValues exerciseValues = new ContentValues();
        exerciseValues.put(columnTemplateExerciseId, templateExercise.getObjectId());
        exerciseValues.put(columnReusableWorkoutId, workoutId);
        exerciseValues.put(columnReusableIdExercise, templateExercise.getExerciseId());
        exerciseValues.put(columnReusableOwnerId, templateExercise.getOwnerId());
        exerciseValues.put(columnReusableOrderNumber, templateExercise.getOrderNumber());
        exerciseValues.put(columnReusableTempo, templateExercise.getTempo());
        exerciseValues.put(columnReusableRestTime, templateExercise.getRestTime());
        exerciseValues.put(columnReusableSuperset, templateExercise.isSuperSet() ? 1 : 0);
        exerciseValues.put(columnReusableTrainerNote, templateExercise.getTrainerNotes());
        exerciseValues.put(columnReusableTotalAssignedSets, templateExercise.getTotalAssignedSets());
        exerciseValues.put(columnClientExerciseTotalAssignedWeight, templateExercise.getTotalAssignedWeight());
        db.insert(TableNameTemplateExercise, null, exerciseValues);
    }

    /**
     * One ContentValues is reused across tags, and every key is overwritten on each pass, so
     * nothing carries over from the previous tag. A tag without a category is stored with category
     * -1 and logged.
     */
    private void saveWorkoutTags(@NonNull ArrayList<TPWorkoutTag> tags, int workoutId) {
        ContentValues tagValues = new ContentValues();
        try {
            for (TPWorkoutTag tag : tags) {
                tagValues.put(columnReusableWorkoutId, workoutId);
                tagValues.put(columnReusableLibraryTagId, tag.getTagId());
                if (tag.getCategory() != null) {
                    tagValues.put(columnReusableLibraryTagCategoryId, tag.getCategory().getValue());
                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", "Category is null for Workout Tag Id:" + tag.getTagId());
                    tagValues.put(columnReusableLibraryTagCategoryId, -1);
                }
                db.insert(TableNameWorkoutHasLibraryTag, null, tagValues);
            }
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
    }

    /**
     * Adds new filter rows by type. Environment, primary muscle and equipment maps go to their
     * filter tables by name and category, keywords go to Keywords under the keyword column, and
     * supporting-muscle maps are not written. The map's own id is not part of any insert.
     */
    protected void saveLocalNewMaps(@NonNull ArrayList<TPExerciseMap> newMaps) {
        for (TPExerciseMap map : newMaps) {
            switch (map.getMapType()) {
                case environment:
                    saveIntoMapTypeTable(map, TableNameEnvironment);
                    break;
                case primaryMuscle:
                    saveIntoMapTypeTable(map, TableNameMuscles);
                    break;
                case supportingMuscle:
                    break;
                case medium:
                    saveIntoMapTypeTable(map, TableNameEquipment);
                    break;
                case keywords:
                    ContentValues values = new ContentValues();
                    values.put(columnKeyword, map.getName());
                    values.put(columnReusableCategoryId, map.getCategory().getValue());
                    db.insert(TableNameKeywords, null, values);
                    break;
            }

        }
    }

    /**
     * Inserts a name and a category value into the given filter table.
     */
    private void saveIntoMapTypeTable(@NonNull TPExerciseMap map, @NonNull String tableName) {
        ContentValues values = new ContentValues();
        values.put(columnReusableName, map.getName());
        values.put(columnReusableCategoryId, map.getCategory().getValue());
        db.insert(tableName, null, values);
    }

    /**
     * Loads every template workout. Exercises are fetched by the workout's serverId and tags by
     * its object id (the idWorkout column), matching how save stores them.
     */
    protected ArrayList<TPWorkout> loadWorkouts() {
        ArrayList<TPWorkout> templateWorkouts = new ArrayList<>();
        try {
            Cursor mCursor = db.query(TableNameWorkout, null, null, null, null, null, null, null);
            while (mCursor.moveToNext()) {
                TPWorkout workout = buildTemplateWorkout(mCursor);
                ArrayList<TPTemplateExercise> exerciseArrayList = loadLocalTemplateExercises(workout.getServerId());
                workout.setExercises(exerciseArrayList);
                ArrayList<TPWorkoutTag> tags = loadLocalWorkoutTags(workout.getObjectId());
                workout.setTags(tags);
                templateWorkouts.add(workout);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return templateWorkouts;
    }

    /**
     * Reads the template exercise view for one workout serverId with no ORDER BY, so exercise
     * order is whatever the view yields. Each exercise gets its maps through mountExerciseMapFor
     * and its sets through loadLocalTemplateSet.
     */
    @NonNull
    private ArrayList<TPTemplateExercise> loadLocalTemplateExercises(int workoutServerId) {
        ArrayList<TPTemplateExercise> exercises = new ArrayList<>();
        try {
            Cursor mCursor = db.rawQuery("SELECT * FROM " + ViewNameAllTemplateExercisesInfo + " WHERE " + columnReusableWorkoutId + "=" + workoutServerId, null);
            exercises = new ArrayList<>();
            while (mCursor.moveToNext()) {
                TPTemplateExercise exercise = buildTemplateExercise(mCursor);
                ArrayList<TPExerciseMap> maps = mountExerciseMapFor(exercise.getExerciseId(), exercise.isCustom());
                exercise.setMaps(maps);
                ArrayList<TPTemplateSet> arrayListSets = loadLocalTemplateSet(exercise.getObjectId(), workoutServerId);
                exercise.setSetList(arrayListSets);
                exercises.add(exercise);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return exercises;
    }

    /**
     * Sets are matched on both template exercise id and workout serverId, as saveTemplateSet
     * stores them.
     */
    @NonNull
    private ArrayList<TPTemplateSet> loadLocalTemplateSet(int templateExerciseId, int workoutServerId) {
        ArrayList<TPTemplateSet> templateSets = new ArrayList<>();
        try {
            Cursor mCursor = db.query(TableNameTemplateSet, null, columnTemplateExerciseId + "=" + String.valueOf(templateExerciseId) + " AND " + columnReusableWorkoutId + "=" + String.valueOf(workoutServerId), null, null, null, null);
            while (mCursor.moveToNext()) {
                TPTemplateSet set = buildTemplateSet(mCursor);
                templateSets.add(set);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return templateSets;
    }

    /**
     * saveTemplateSet writes no notes and none are read, so notes are always empty.
     */
    @NonNull
    private TPTemplateSet buildTemplateSet(@NonNull Cursor mCursor) {
        Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnTemplateSetId)));
        Integer assignedReps = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableAssignedReps)));
        double assignedWeight = validateDouble(mCursor.getDouble(mCursor.getColumnIndex(columnReusableAssignedWeight)));
        long assignedTime = validateLong(mCursor.getLong(mCursor.getColumnIndex(columnReusableAssignedTime)));
        String notes = "";
        return new TPTemplateSet(id, assignedReps, assignedWeight, assignedTime, notes);
    }

    /**
     * Clears template sets, exercises and workouts, children first.
     */
    protected void cleanAllTemplateWorkouts() {
        db.delete(TableNameTemplateSet, null, null);
        db.delete(TableNameTemplateExercise, null, null);
        db.delete(TableNameWorkout, null, null);
    }

    /**
     * Keeps both ids: wId from idWorkout becomes the object id used for tags, and serverId keys
     * the exercises.
     */
    @NonNull
    private TPWorkout buildTemplateWorkout(@NonNull Cursor mCursor) {
        Integer wId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableWorkoutId)));
        Integer serverId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableServerId)));
        String wName = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
        Integer orderNum = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOrderNumber)));
        Integer ownerId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOwnerId)));
        String trainerNotes = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableTrainerNote)));
        return new TPWorkout(wId, serverId, wName, orderNum, ownerId, trainerNotes, "", new ArrayList<TPTemplateExercise>(), new ArrayList<TPWorkoutTag>());
    }

    /**
     * Reads the view row into a template exercise, including the name and shortName the view
     * supplies. Maps and sets start empty and are filled by loadLocalTemplateExercises.
     */
    @NonNull
    private TPTemplateExercise buildTemplateExercise(@NonNull Cursor mCursor) {
        Integer id = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnTemplateExerciseId)));
        Integer exerciseId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableIdExercise)));
        Integer ownerId = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOwnerId)));
        Integer orderNum = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableOrderNumber)));
        String tempo = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableTempo)));
        Boolean isSuperset = validateBoolean(mCursor.getInt(mCursor.getColumnIndex(columnReusableSuperset)));
        String trainerNote = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableTrainerNote)));
        Integer restTime = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableRestTime)));
        Integer exerciseTotalAssignedSets = validateInteger(mCursor.getInt(mCursor.getColumnIndex(columnReusableTotalAssignedSets)));
        double totalAssignedWeight = validateDouble(mCursor.getDouble(mCursor.getColumnIndex(columnClientExerciseTotalAssignedWeight)));
        String exerciseName = validateString(mCursor.getString(mCursor.getColumnIndex(columnReusableName)));
        String shortName = validateString(mCursor.getString(mCursor.getColumnIndex(columnExerciseShortName)));

        return new TPTemplateExercise(id, exerciseId, ownerId, exerciseName, shortName, orderNum, exerciseTotalAssignedSets, totalAssignedWeight, tempo, restTime, isSuperset, trainerNote, new ArrayList<TPExerciseMap>(), new ArrayList<TPTemplateSet>());
    }

    /**
     * Joins LibraryTag to Workout_has_LibraryTag and keeps the links for one workout. Both tables
     * have an idLibraryTag column, but the join condition makes them equal, so buildWorkoutTag
     * reads the same id whichever column getColumnIndex resolves to.
     */
    @NonNull
    private ArrayList<TPWorkoutTag> loadLocalWorkoutTags(int workoutObjectId) {
        ArrayList<TPWorkoutTag> workoutTags = new ArrayList<>();
        try {
            String stringQuery = "SELECT * FROM " + TableNameLibraryTag + " INNER JOIN " + TableNameWorkoutHasLibraryTag + " ON " + TableNameLibraryTag + "." + columnReusableLibraryTagId + " = " + TableNameWorkoutHasLibraryTag + "." + columnReusableLibraryTagId + " WHERE " + columnReusableWorkoutId + " = " + workoutObjectId;
            Cursor mCursor = db.rawQuery(stringQuery, null);
            while (mCursor.moveToNext()) {
                TPWorkoutTag tag = buildWorkoutTag(mCursor);
                workoutTags.add(tag);
            }
            mCursor.close();
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return workoutTags;
    }

    /**
     * Returns the most recent completed workout, by highest createDate text, for a client and
     * client workout, with its exercises and sets. Returns null when none exists, and that case is
     * also logged.
     */
    @Nullable
    protected TPCompletedWorkout loadPreviousCompletedWorkout(int clientObjectId, int clientWorkoutId) {
        try {
            Cursor previousCompletedWorkoutCursor = db.query(TableNameCompletedWorkout, null, columnReusableClientId + "=" + clientObjectId + " AND " + columnClientWorkoutId + "=" + clientWorkoutId, null, null, null, columnReusableWorkoutCreateDate + " DESC", String.valueOf(1));

            if (previousCompletedWorkoutCursor != null && previousCompletedWorkoutCursor.getCount() > 0) {

                TPCompletedWorkout previousCompletedWorkout = null;
                while (previousCompletedWorkoutCursor.moveToNext()) {
                    previousCompletedWorkout = buildCompletedWorkout(previousCompletedWorkoutCursor, false);
                    ArrayList<TPCompletedExercise> completedExercises = loadLocalCompletedExercise(previousCompletedWorkout.getObjectId());
                    previousCompletedWorkout.setExercises(completedExercises);
                }
                previousCompletedWorkoutCursor.close();
                return previousCompletedWorkout;

            } else {
                TPUtility.logErrorInCrashlytics("Bad app", "Cursor is null or cursor.getCount is less than 1.");
                if (previousCompletedWorkoutCursor != null) {
                    previousCompletedWorkoutCursor.close();
                }
            }
        } catch (Exception e) {
            TPUtility.logErrorInCrashlytics(e);
        }
        return null;
    }
}

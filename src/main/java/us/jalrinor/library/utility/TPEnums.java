/*
 * Groups the library's enums: error kinds whose toString yields a message, partner companies with
 * an id, display name, contact email, exercise maps and workout tag, and filter categories for
 * exercises and workouts. Many error messages are format templates with %s or %d placeholders and
 * must be filled in, for example with String.format, before they read as sentences. The numeric
 * lookups PartnerCompany.fromValue and FilterOptions.fromInt both scan values() in order but
 * differ on a miss: the first falls back to a default constant, the second returns null.
 */
package us.jalrinor.library.utility;

import android.util.Log;

import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.model.TPWorkoutTag;

public class TPEnums
{
    /**
     * Enum constants are single shared instances, so the two fields below are process-wide state:
     * a message or exception stored on a constant stays there for every later use of that constant
     * until it is set again.
     */
    public enum TPErrors
    {
        nullData, emailNotValid, parameterMissing, genericError, companyIdWrong, emailAlreadyExist, unknown, clientIsInactive, noFileChangeSinceLastFetch, noFileFound,
        jsonException, emptyNetworkResponse, clientAlreadyExist, emptyUserToken, loginInvalidData;

        /**
         * Stays null until setUnknownException is called on unknown.
         */
        Exception unknownException;
        String genericErrorMessage;

        /**
         * Stores the exception only on unknown and ignores the call on any other constant; passing
         * null clears it, so toString falls back to the plain text.
         */
        public void setUnknownException(Exception exception)
        {
            if (this == unknown)
            {
                unknownException = exception;
            }
        }

        /**
         * Only stored on genericError and clientIsInactive. The call does nothing on any other
         * constant.
         */
        public void setGenericErrorMessage(String errorMessage)
        {
            if (this == genericError || this == clientIsInactive)
            {
                genericErrorMessage = errorMessage;
            }
        }

        /**
         * genericError and clientIsInactive return whatever setGenericErrorMessage last stored,
         * which is null if it was never called. noFileChangeSinceLastFetch and noFileFound have no
         * case and return an empty string.
         */
        @Override
        public String toString()
        {
            String errorMessage;
            switch (this)
            {
                case unknown:
                    if (unknownException != null)
                    {
                        // For example, an exception with message "timeout" gives "Unknown error
                        // happened\ntimeout"; a null getMessage() is appended as the text "null".
                        errorMessage = "Unknown error happened\n" + unknownException.getMessage();
                    }
                    else
                    {
                        errorMessage = "Unknown error happened";
                    }
                    break;
                case loginInvalidData:
                    errorMessage = "Invalid user or password to do login.";
                    break;
                case emptyUserToken:
                    errorMessage = "User token is empty";
                    break;
                case emptyNetworkResponse:
                    errorMessage = "Empty Network Response Data";
                    break;
                case jsonException:
                    errorMessage = "Bad format json.";
                    break;
                case parameterMissing:
                    errorMessage = "Parameter missing on request.";
                    break;
                case nullData:
                    errorMessage = "Data received is null.";
                    break;
                case clientAlreadyExist:
                    errorMessage = "You are trying to invite a client that is already on Trainer+, please try another email or contact support@fitness-app.example.";
                    break;
                case emailNotValid:
                    errorMessage = "The email provided is not valid.";
                    break;
                case clientIsInactive:
                case genericError:
                    errorMessage = genericErrorMessage;
                    break;
                case companyIdWrong:
                    errorMessage = "Company ID is wrong.\nDon't worry Trainer+ was notified about this error.\nThank you for your patience.";
                    break;
                case emailAlreadyExist:
                    errorMessage = "The email address you have entered is already registered";
                    break;
                default:
                    errorMessage = "";
                    break;
            }
            return errorMessage;
        }
    }

    /**
     * The %s templates take a string such as an exercise name or server message and the %d
     * templates an integer id; passing the wrong argument type to String.format throws
     * IllegalFormatConversionException.
     */
    public enum TPExerciseControllerErrors
    {

        exerciseNotFound, exerciseWithNoImageName, exerciseImageJpegDownloadFail, saveDownloadedImage, saveUploadedImage, exerciseNotFoundInExerciseList, exerciseImageGifDownloadFail, noNetworkConnection,
        objectNotConverted,clientProgramFetch,clientAssessmentTemplatesFetch,saveTemplateWorkout;

        @Override
        public String toString()
        {
            String errorMessage;
            switch (this)
            {
                // The same-named constant in TPExerciseErrors uses %d, so the two need different
                // argument types.
                case exerciseImageJpegDownloadFail:
                    errorMessage = "Exercise %s failed to download the JPEG image from server.";
                    break;
                case exerciseImageGifDownloadFail:
                    errorMessage = "Exercise %s failed to download the GIF image from server.";
                    break;
                case exerciseWithNoImageName:
                    errorMessage = "Exercise %d has no image name on mobile database.";
                    break;
                case saveUploadedImage:
                    errorMessage = "Failed in save uploaded image.\nServer message: %s";
                    break;
                case saveDownloadedImage:
                    errorMessage = "Failed in save downloaded image.\nServer message: %s";
                    break;
                case exerciseNotFound:
                    errorMessage = "Exercise id %d not found on exercise list.";
                    break;
                case exerciseNotFoundInExerciseList:
                    errorMessage = "Exercise %d NOT found.";
                    break;
                case noNetworkConnection:
                    // Has no placeholder and can be shown as is.
                    errorMessage = "No network connection -- will use any available cached data.";
                    break;
                case objectNotConverted:
                    errorMessage = "Not able to convert TPAbstractExercise into one of 3 exercise object.\nExercise Id: %d";
                    break;
                case clientProgramFetch:
                    errorMessage = "Client Program fetch error.\nServer Message: %s";
                    break;
                case clientAssessmentTemplatesFetch:
                    errorMessage="Client Assessment Templates fetch error.\nServer Message: %s";
                    break;
                // saveTemplateWorkout is the only constant without a case and returns its declared
                // name through Enum.toString; calling super avoids recursing into this method.
                default:
                    errorMessage = super.toString();
            }
            return errorMessage;
        }
    }

    /**
     * Every constant has a case here, so unlike TPExerciseControllerErrors the empty-string
     * default is reached only by a constant added without one.
     */
    public enum TPExerciseErrors
    {
        exerciseImageJpegDownloadFail, noFileChangeSinceLastImageFetch, getExerciseById, fetchCustomExercise, fetchExerciseDetail, customExerciseExist, saveExercise, deleteAllCustomExercise,
        checkLatestExerciseAddition, fetchNewExercises,listWorkouts,fetchNewTags,saveNewTags;

        @Override
        public String toString()
        {
            String errorMessage;
            switch (this)
            {
                case exerciseImageJpegDownloadFail:
                    // Takes an integer id through %d.
                    errorMessage = "Exercise %d failed to download the JPEG image from server.";
                    break;
                case noFileChangeSinceLastImageFetch:
                    // Has no placeholder.
                    errorMessage = "No file change since last fetch";
                    break;
                case getExerciseById:
                    errorMessage = "Get exercise by ID error.\nServer Message: %s";
                    break;
                case saveExercise:
                    errorMessage = "Save Exercise error.\nServer Message: %s";
                    break;
                case fetchCustomExercise:
                    errorMessage = "Fetch Custom Exercises error.\nServer Message: %s";
                    break;
                case customExerciseExist:
                    errorMessage = "Custom Exercise Exist error.\nServer Message: %s";
                    break;
                case fetchExerciseDetail:
                    errorMessage = "Fetch Exercise Detail error.\nServer Message: %s";
                    break;
                case deleteAllCustomExercise:
                    errorMessage = "Delete all Custom Exercise Data error.\nServer Message: %s";
                    break;
                case checkLatestExerciseAddition:
                    errorMessage = "Check latest exercise addition error.\nServer message: %s";
                    break;
                case fetchNewExercises:
                    errorMessage = "Fetch new exercises error.\nServer message: %s";
                    break;
                case listWorkouts:
                    errorMessage="List Workouts error.\nServer message: %s";
                    break;
                case fetchNewTags:
                    errorMessage = "Fetch new tags error.\nServer message: %s";
                    break;
                case saveNewTags:
                    errorMessage="Fetch new maps error.\nServer message: %s";
                    break;
                default:
                    errorMessage = "";
                    break;
            }
            return errorMessage;
        }
    }

    /**
     * value is the numeric id matched by fromValue and name is the display label returned by
     * getName; Enum.name() still returns the identifier, e.g. none gives "None" from getName but
     * "none" from name().
     */
    public enum PartnerCompany
    {
        none(-1, "None"), medcan(1, "Medcan"), totum(2, "Totum"), managerTest(3, "Manager Test"), unchainedAthletics(4, "Unchained Athletics"),
        myWellnessCenter(5, "My Wellness Center"), trackFitness(6, "Track Fitness"), fitnessPlans(7, "FitnessPlans.ca"), eMbodyFitness(8, "eMbody Fitness"),
        trainerPlus(9, "Trainer Plus"), machina(10, "Machina"),nationalHealthFitnessDay(11,"National Health & Fitness Day");

        private final int value;
        private final String name;

        PartnerCompany(int value, String name)
        {
            this.value = value;
            this.name = name;
        }

        /**
         * An id that matches no constant, e.g. 0 or 12, returns trainerPlus instead of null, so
         * callers cannot tell a miss from id 9; -1 returns none.
         */
        public static PartnerCompany fromValue(int val)
        {
            PartnerCompany[] items = PartnerCompany.values();
            for (PartnerCompany item : items)
            {
                if (item.getValue() == val)
                {
                    return item;
                }
            }
            return trainerPlus;
        }

        /**
         * One constant has its own address and every other constant shares the default.
         */
        public String email()
        {
            String email;
            switch (this)
            {
                case totum:
                    email = "studio@partner-clinic.example";
                    break;
                default:
                    email = "support@fitness-app.example";
            }
            return email;
        }

        /**
         * Only totum gets a map, keyword id 222 in the organization category; every other constant
         * logs at info level and returns null, so callers must null-check the result.
         */
        public TPExerciseMap organizationMap()
        {
            TPExerciseMap map;
            switch (this)
            {
                case totum:
                    map = new TPExerciseMap(222, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.organization);
                    break;
                case medcan:
                    Log.i("Error", "Trainer+ still does not have an keyword id for Medcan.");
                    map = null;
                    break;
                default:
                    Log.i("Error", "Trainer+ does not have an ExerciseMap object.");
                    map = null;
                    break;
            }
            return map;
        }

        /**
         * Never returns null: keyword id 294 for totum and 291 for all others, both in the
         * miscellaneous category, built as a new object on each call.
         */
        public TPExerciseMap freeMap()
        {
            TPExerciseMap map;
            switch (this)
            {
                case totum:
                    map = new TPExerciseMap(294, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.miscellaneous);
                    break;
                default:
                    map = new TPExerciseMap(291, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.miscellaneous);
            }
            return map;
        }

        /**
         * Every constant is listed, so each call returns a new tag with id 48 in the miscellaneous
         * category; null comes back only for a constant added later without a case.
         */
        public TPWorkoutTag freeWorkoutTag()
        {
            TPWorkoutTag tag;
            switch (this)
            {
                case none:
                case medcan:
                case totum:
                case managerTest:
                case unchainedAthletics:
                case myWellnessCenter:
                case trackFitness:
                case fitnessPlans:
                case eMbodyFitness:
                case trainerPlus:
                case machina:
                case nationalHealthFitnessDay:
                    tag=new TPWorkoutTag(48,TPWorkoutTag.TagCategory.miscellaneous);
                    break;
                default:
                    tag=null;
            }
            return tag;
        }

        public int getValue()
        {
            return value;
        }

        public String getName()
        {
            return name;
        }
    }

    /**
     * Values run 0 to 7 in declaration order.
     */
    public enum FilterOptions
    {
        focus(0), force(1), muscle(2), equipment(3), environment(4), coreMovement(5), fms(6), miscellaneous(7);

        private final int value;

        /**
         * Returns null for any number outside 0 to 7, e.g. 8 or -1, so callers must check before
         * using the result.
         */
        public static FilterOptions fromInt(int val)
        {
            FilterOptions[] filterOptions = FilterOptions.values();
            for (FilterOptions filterOption : filterOptions)
            {
                if (filterOption.getValue() == val)
                {
                    return filterOption;
                }
            }
            return null;
        }

        FilterOptions(int val)
        {
            this.value = val;
        }

        public int getValue()
        {
            return value;
        }

        /**
         * Two labels differ from their identifiers: coreMovement shows "Movement" and fms shows
         * "Corrective". The "*" default cannot be reached with the current constants.
         */
        public String getName()
        {
            String filterName;
            switch (this)
            {

                case focus:
                    filterName = "Focus";
                    break;
                case force:
                    filterName = "Force";
                    break;
                case muscle:
                    filterName = "Muscle";
                    break;
                case equipment:
                    filterName = "Equipment";
                    break;
                case environment:
                    filterName = "Environment";
                    break;
                case coreMovement:
                    filterName = "Movement";
                    break;
                case fms:
                    filterName = "Corrective";
                    break;
                case miscellaneous:
                    filterName = "Miscellaneous";
                    break;
                default:
                    filterName = "*";
                    break;
            }
            return filterName;
        }
    }

    public enum FilterType
    {
        FAVOURITE, NORMAL;

        /**
         * NORMAL and the default share "Normal", so any constant added later without a case also
         * reads as "Normal".
         */
        @Override
        public String toString()
        {
            String stringValue;
            switch (this)
            {

                case FAVOURITE:
                    stringValue="Favourite";
                    break;
                case NORMAL:
                default:
                    stringValue="Normal";
                    break;
            }
            return stringValue;
        }
    }

    /**
     * These constants carry no numeric value, so ordinal() is their only number, and reordering
     * them changes it.
     */
    public enum WorkoutFilterOptions{

        goal,fitnessLevel,equipment,facilities,workoutTime,workoutType,miscellaneous;


        /**
         * The label for workoutTime carries its unit, "(min)". The empty-string default cannot be
         * reached with the current constants.
         */
        @Override
        public String toString()
        {
            String stringValue;
            switch (this)
            {

                case fitnessLevel:
                    stringValue="Fitness Level";
                    break;
                case goal:
                    stringValue="Goal";
                    break;
                case equipment:
                    stringValue="Equipment";
                    break;
                case facilities:
                    stringValue="Facilities";
                    break;
                case workoutTime:
                    stringValue="Workout Time (min)";
                    break;
                case workoutType:
                    stringValue="Workout Type";
                    break;
                case miscellaneous:
                    stringValue="Miscellaneous";
                    break;
                default:
                    stringValue = "";
                    break;
            }
            return stringValue;
        }

    }
}

package us.jalrinor.library.utility;

/**
 * Class that contains all the constants that represent all the fields in JSON models.
 */
public class ModelJsonConstants {

    /**
     * Key constant for a empty value.
     */
    public static final String kEMPTY = "";

    /**
     * Key constants for the authentication process
     */
    public static final String kTOKEN = "token";
    public static final String kNEW_PASSWORD = "new_password";
    public static final String kPASSWORD = "password";
    /**
     * Same string as kID. Which one applies depends on the object being read, not on the key.
     */
    public static final String kORG_ID = "id";

    /**
     * Key to save value in headers.
     */
    public static final String kAUTHORIZATION = "Authorization";

    /**
     * Key constants for error messages.
     */
    public static final String kERROR_MSG = "errorMsg";

    /**
     * Key constant for the primitive fields in JSON models.
     */
    public static final String kID = "id";
    /**
     * JSON keys are matched case-sensitively. Each value must equal the server's field name
     * character for character. This key is read for both workout names and tag names.
     */
    public static final String kNAME = "name";
    public static final String kIS_TEMP_PASS = "is_temp_pass";

    /**
     * Read by TPWorkout. When absent, the workout gets order number 999999.
     */
    public static final String kORDER_NUM = "order_num";

    /**
     * Key constants for exercise status (active or not).
     */
    public static final String kACTIVE = "active";

    /**
     * Key constants for device registration.
     */
    public static final String kDEVICE_ID = "device_id";
    public static final String kDEVICE_PLATFORM = "device_platform";
    public static final String kDEVICE_NAME = "device_name";
    public static final String kDEVICE_REG_ID = "device_reg_id";

    /**
     * Key constants for unit types.
     */
    public static final String kUNIT_TYPE = "unit_type";
    public static final String kUNITS = "units";
    public static final String kSTATUS = "status";

    /**
     * Key constants for image fields in the JSON.
     */
    public static final String kIMAGE = "image";
    /**
     * kDATA and kDATA_FIELD hold the same key under two names. Editing one does not change the
     * other.
     */
    public static final String kDATA = "data";
    public static final String kDATA_FIELD = "data";

    /**
     * Key constants for exercise general information
     */

    public static final String kPREMIUM = "premium";

    /**
     * Key constants for the Arrays that represent the workouts
     */
    public static final String kSET_LIST = "set_list";
    public static final String kCOMPLETED_SET_LIST = "completed_set_list";

    public static final String kCOMPLETED_WEIGHT = "completed_weight";
    public static final String kCOMPLETED_REP = "completed_rep";
    public static final String kCOMPLETED_TIME = "completed_time";
    public static final String kCOMPLETED_SETS = "completed_sets";

    public static final String kASSIGNED_WEIGHT = "assigned_weight";
    public static final String kASSIGNED_REP = "assigned_rep";
    public static final String kASSIGNED_TIME = "assigned_time";
    /**
     * The key is this exact string, spelling included. Altering it changes which field is sent or
     * read.
     */
    public static final String kASSINGED_SETS = "assinged_sets";
    /**
     * Key constant for fields in JSON.
     */
    public static final String kLAST_COMPLETED_WORKOUT = "last_completed_workout";

    /**
     * Key constants for exercise creation inside a lot of different models.
     */
    public static final String kMAP_ID = "map_id";
    public static final String kMAP_TYPE_ID = "map_type_id";
    public static final String kEXERCISE_ID = "exercise_id";
    public static final String kSETS = "sets";
    public static final String kINSTRUCTIONS = "instructions";
    public static final String kREPS = "reps";
    /**
     * "rep" and "reps" are different keys and are not interchangeable.
     */
    public static final String kREP = "rep";
    public static final String kTIME = "time";
    public static final String kVALUES = "values";
    public static final String kREST_TIME = "rest_time";
    public static final String kTEMPO = "tempo";
    public static final String kNOTES = "notes";
    public static final String kINDICATOR = "indicator";
    public static final String kCATEGORY_ID = "category_id";

    /**
     * Key constant for the profile information in the JSON model
     */

    public static final String kFIRST_NAME = "first_name";
    public static final String kLAST_NAME = "last_name";
    public static final String kEMAIL = "email";
    public static final String kDOB = "dob";
    public static final String kGENDER = "gender";
    public static final String kHEIGHT = "height";
    public static final String kWEIGHT = "weight";
    public static final String kUSERNAME = "username";
    public static final String kPHOTO_URL = "photo";
    public static final String kPROMOTION_UPDATES = "promotion_updates";
    public static final String kFEATURE_UPDATES = "feature_updates";
    public static final String kWEEKLY_UPDATES = "weekly_updates";
    public static final String kEMAIL_PROMOTIONS = "email_promotions";
    public static final String kEMAIL_REPORTS = "email_reports";
    public static final String kEMAIL_MISCELLANEOUS = "email_miscellaneous";

    /**
     * Key constant for the category of the exercise
     */
    public static final String kCATEGORY = "category";

    /**
     * Key constant for the image type in the app.
     */
    public static final String kCOMMENTS = "comments";
    public static final String kORG_LOGO = "org_logo";
    public static final String kORG = "org";

    public static final String kNEXT_ASSESSMENT_DATE = "next_assessment_date";

    /**
     * Key Constants for the app settings in the JSON model.
     */
    public static final String kPROFILE = "profile";
    public static final String kSETTINGS = "settings";
    public static final String kCLIENTS_CAN_DO = "clients_can_do";

    public static final String kCREATE_DATE = "create_date";
    public static final String kPLAN = "plan";
    public static final String kPERCENT_OFF = "percent_off";
    public static final String kSETUP = "setup";

    public static final String kIS_ORG = "is_org";
    public static final String kIS_INDEPENDENT = "is_independent";
    public static final String kTRAINER_INDEPENDENT = "trainer_independent";
    public static final String kPAYMENT_INFO_ENTERED = "payment_info_entered";
    public static final String kINVITE_FIRST_CLIENT = "invite_first_client";
    public static final String kPROGRAM_SAVED = "program_saved";
    public static final String kWORKOUT_SAVED = "workout_saved";
    public static final String kASSESSMENT_TEMPLATE_SAVED = "assessment_template_saved";
    public static final String kASSESSMENT_PROTOCOL_GROUP_ID = "assessment_protocol_group_id";
    public static final String kINVITE_THIRD_CLIENT = "invite_third_client";
    public static final String kUPDATE_PROGRAM_CLIENT = "update_program_client";
    public static final String kASSIGN_PROGRAM_CLIENT = "assign_program_client";
    public static final String kCOMPLETE_WORKOUT_CLIENT = "complete_workout_client";
    public static final String kCLIENT_ASSESSMENT_SAVED = "client_assessment_saved";
    public static final String kONBOARDING = "onboarding";
    public static final String kEXPIRY_DATE = "expiry_date";

    public static final String kTRAINER_NAME = "trainer_name";

    /**
     * Key constants for the Assessment URL parameters.
     */
    public static final String kDATA_TYPE = "data_type";
    public static final String kMAX_VALUE = "max_value";
    public static final String kMIN_VALUE = "min_value";
    public static final String kSTEP_VALUE = "step_value";
    public static final String kDEFAULT_VALUE = "default_value";
    public static final String kDEFAULT_SOURCE = "default_source";
    public static final String kPROTOCOLS = "protocols";
    public static final String kPROTOCOL_ID = "protocol_id";
    /**
     * Key constants for Exerciser Programs
     */
    public static final String kEXERCISE_LIST = "exercise_list";

    public static final String kSUPERSET = "superset";
    public static final String kDETAILS = "details";
    public static final String kPHASE_1 = "phase_1";
    public static final String kPHASE_2 = "phase_2";
    public static final String kPHASE_3 = "phase_3";
    public static final String kDURATION_IN_MONTHS = "duration_in_months";
    public static final String kDURATION = "duration";
    /**
     * Different from kTRAINER_WORKOUT_NOTE. TPWorkout reads trainer notes only from that key.
     */
    public static final String kTRAINER_NOTES = "trainer_notes";
    /**
     * Array key required in workout JSON. Its entries are tag objects.
     */
    public static final String kTAGS = "tags";
    /**
     * The id inside each tag object, read as an int. It is not the same key as kTAGS.
     */
    public static final String kTAG = "tag";
    public static final String kCONSULT = "consult";

    /**
     * Key constants for the Exercise tags
     */
    public static final String kGROUP_NAME = "group_name";
    public static final String kGROUP_DESCRIPTION = "group_description";

    /**
     * Key constants for the exercise group tags
     */
    public static final String kEXERCISE_MAPS = "exercise_maps";

    /**
     * Key constants for the authentication process
     */
    public static final String kUSER_TYPE = "user_type";

    public static final String kCOMPLETED_CLIENT_EXERCISE_LIST = "completed_client_exercise_list";

    /*Keys for labels*/
    public static final String kCLIENT_WORKOUT_LIST = "client_workout_list";
    public static final String kCLIENT_EXERCISE_LIST = "client_exercise_list";
    /**
     * TPWorkout's JSON constructor does not read this key, so clientNotes stays null there.
     */
    public static final String kCLIENT_WORKOUT_NOTE = "client_workout_note";

    /*Public for Client workout*/
    public static final String kCLIENT_WORKOUT_ID = "client_workout_id";

    public static final String kCURRENT_ROUTINE = "current_routine";

    public static final String kCURRENT_PROGRAM_START_DATE = "current_program_start_date";
    public static final String kCURRENT_PROGRAM_EXPIRY_DATE = "current_program_expiry_date";

    /**
     * Same string as TPConstants.KEY_CLIENT_ID. The two are kept separately, so a change must be
     * made in both.
     */
    public static final String kCLIENT_ID = "client_id";

    /**
     * Optional in workout JSON. When absent, trainerNotes becomes "".
     */
    public static final String kTRAINER_WORKOUT_NOTE = "trainer_workout_note";
    public static final String kCLIENT_STATUS = "client_status";

    public static final String kLAST_ASSESSMENT_DATE = "last_assessment_date";
    public static final String kLAST_ASSESSMENT_NAME = "last_assessment_name";
    public static final String kASSESSMENT_DATE = "assessment_date";

    public static final String kTOTAL_SETS = "total_sets";
    public static final String kTOTAL_DURATION = "total_duration";

    public static final String kTOTAL_VOLUME = "total_volume";

    public static final String kLAST_UPDATED = "last_updated";

    /**
     * Key device constants for a device.
     */
    public static final String kSHORT_NAME = "short_name";

    /**
     * Keys constants to fetch exercise by category.
     */
    public static final String kDESCRIPTION = "description";
    /**
     * Key constants for workout templates
     */
    public static final String kTEMPLATE_NAME = "template_name";
    public static final String kTEMPLATE_DESCRIPTION = "template_description";
    public static final String kTRAINER_ID = "trainer_id";
    public static final String kTEMPLATE_ID = "template_id";
    /**
     * Optional in workout JSON. When absent, ownerId becomes -1.
     */
    public static final String kOWNER_ID = "owner_id";
}

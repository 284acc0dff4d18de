/*
 * Gathers app-wide constants: broadcast and notification action names, error messages, server and
 * form URLs, analytics event and property names, HTTP header and request keys, and media folder
 * paths. Every member is static final and there is no instance state. String and int literals are
 * compile-time constants that the compiler copies into each caller, so changing one needs those
 * callers rebuilt. The two values read from System.getProperty are instead fixed once, when the
 * class is initialized, so setting the property later has no effect.
 */
package us.jalrinor.library.utility;

/**
 * Only static members, so nothing here depends on an instance.
 */
public class TPConstants {

    /**
     * Constants to broadcast FetchExercisesService.
     */
    public static final String BROADCAST_RECEIVER_NEW_TAG_FETCHED_MAP_TYPE = "newTagFetchedMapType";
    /**
     * Broadcast action strings must match exactly on the sending and receiving sides.
     */
    public static final String BROADCAST_RECEIVER_EXERCISE_FETCH_IMG_FAILED = "exerciseFetchedFailed";
    public static final String BROADCAST_RECEIVER_EXERCISE_FETCH_IMG = "newFetchedImage";
    /**
     * Shares the value "exercise" with NOTIFY_EXERCISE, so a receiver that compares only the
     * string cannot tell the two apart.
     */
    public static final String BROADCAST_RECEIVER_EXTRA_EXERCISE_INFO = "exercise";

    /**
     * Constants from push notifications
     */
    public static final String BROADCAST_RECEIVER_CLIENT_INFO = "clientObj";

    /**
     * Constants to fetch client avatar
     */
    public static final String BROADCAST_RECEIVER_CLIENT_FETCH_AVATAR = "newClientAvatar";

    /**
     * Constant to fetch exercises continuously
     */
    public static final String BROADCAST_PROGRESS_FETCH_NEW_EXERCISES = "fetchNewExerciseProgress";

    /**
     * Constant to notify start to fetch all new exercises.
     */
    public static final String NOTIFY_START_FETCH_NEW_EXERCISES = "startFetchNewExercisesNotification";

    /**
     * Constant to update the max number of exercises has been fetched and will be download.
     */
    public static final String BROADCAST_PROGRESS_FETCH_NEW_EXERCISES_MAX = "fetchNewExerciseProgressMax";

    /**
     * Constant to update the progress...
     */

    public static final String NOTIFY_UPDATE_FETCHING_NEW_EXERCISES = "updateFetchNewExercisesNotification";

    /**
     * Constant to notify the end of new exercises fetch
     */
    public static final String NOTIFY_END_FETCH_NEW_EXERCISES = "endFetchNewExercisesNotification";

    /**
     * Declared long so they fit long-typed parameters without a cast; no unit is fixed here.
     */
    public static final long FAVORITE_TIMER_INTERVAL = 1;
    public static final long FAVORITE_TIMER = 10;

    /**
     * Constant for removed  favorite exercise
     */
    public static final String NOTIFY_FAVORITE = "favorite";

    /**
     * Constant to notify new exercise fetched.
     */
    public static final String NOTIFY_EXERCISE = "exercise";

    /**
     * Constant to notify new request exercise fetched.
     */
    public static final String NOTIFY_REQUEST = "request";

    /**
     * Constant to notify to refresh the tag filter adapter with the new fetched tag.
     */
    public static final String NOTIFY_NEW_TAG_FETCHED = "newTagFetched";

    /*****************
     * Error constants
     ***************/
    public static final String CRITICAL_TAG = "Critical error";
    /**
     * Tag strings for logging, used alongside CRITICAL_TAG.
     */
    public static final String ERROR_TAG = "Bad app";

    /**
     * Plain human-readable messages; any code that compares text must use these exact strings,
     * punctuation included.
     */
    public static final String ERROR_PARAMETER_MISSING = "Parameter missing on request.";
    public static final String ERROR_INVALID_LOGIN_DATA = "Invalid user or password to do login.";
    public static final String ERROR_JSON_EXCEPTION = "Bad format json.";
    public static final String ERROR_NULL_DATA = "Data received is null.";
    public static final String ERROR_EMPTY_USER_TOKEN = "User token is empty";
    public static final String ERROR_EMPTY_NETWORK_RESPONSE = "Empty Network Response Data";
    public static final String ERROR_UNKNOWN_ERROR = "Unknown error happened";
    /**
     * The embedded \n characters split this message into three lines when shown.
     */
    public static final String ERROR_WRONG_COMPANY_ID = "Company ID is wrong.\nDon't worry FitCoach was notified about this error.\nThank you for your patience.";

    /**
     * Error constant to split sign up error messages for the registration flow.
     */
    public static final String ERROR_EMAIL_NOT_VALID = "The email provided is not valid.";
    /**
     * Unlike its neighbours, this text has no closing period, which matters to any exact-match
     * comparison.
     */
    public static final String ERROR_EMAIL_ALREADY_EXIST = "The email address you have entered is already registered";
    public static final String ERROR_CLIENT_ALREADY_EXIST = "You are trying to invite a client that is already on FitCoach, please try another email or contact support@fitcoach.example.";
    public static final String ERROR_CLIENT_INACTIVE = "You have been marked as inactive client. Please talk with your Trainer to change your status.";
    /**************************
     * Networking constants...
     **************************/
   public static final String TP_SERVER_BASE_URL = System.getProperty("exerguide.server", "https://backend.example"); // the system property overrides it
    /**
     * Unlike TP_SERVER_BASE_URL and CUSTOM_IMAGE_URL, the two form URLs cannot be overridden by a
     * system property.
     */
    public static final String TP_NEED_TRAINER_FORM_URL = "https://docs.google.com/a/fitcoach.example/forms/d/NEED_TRAINER_FORM_ID/formResponse";
    public static final String TP_HAVE_TRAINER_FORM_URL = "https://docs.google.com/a/fitcoach.example/forms/d/HAVE_TRAINER_FORM_ID/formResponse";
    public static final int TP_COMPANY_ID = 0;
    /**
     * No trailing slash, while each folder constant starts with one. Joining base +
     * "/custom_jpgs/" + "12" + ".jpg" therefore gives exactly one slash before the folder name.
     * The system property "exerguide.media" overrides it.
     */
    public static final String CUSTOM_IMAGE_URL = System.getProperty("exerguide.media", "https://s3.amazonaws.com/example-media-bucket");


    /**********************
     * Analytics constants
     **********************/
    public static final String MP_PROPERTY_EXERCISE_NAME = "Exercise Name";
    /**
     * Property names attached to analytics events; the values contain spaces and capitals, so they
     * must be sent exactly as written.
     */
    public static final String MP_PROPERTY_EXERCISE_ID = "Exercise ID";
    public static final String MP_PROPERTY_FILTER = "Filter";
    /**
     * Event names come in add/remove pairs, so tracking both actions needs both strings.
     */
    public static final String MP_TRACK_ADD_FAV_ACTION = "Add Favourite";
    public static final String MP_TRACK_REMOVE_FAV_ACTION = "Remove Favourite";
    public static final String MP_TRACK_ADD_REQUEST_ACTION = "Add Request";
    public static final String MP_TRACK_REMOVE_REQUEST_ACTION = "Remove Request";
    public static final String MP_TRACK_FILTER = "Search";
    public static final String MP_TRACK_REMOVE_SEARCH_FILTERS = "Remove Search Filter";
    public static final String MP_TRACK_FAVOURITE_FILTER = "Favourite Filter";
    public static final String MP_TRACK_REMOVE_FAVOURITE_FILTER = "Remove Favourite Filter";
    public static final String MP_TRACK_CLEAN_FILTERS = "Clean Filters";
    public static final String MP_TRACK_CLEAN_FAVOURITE_FILTERS = "Clean Favourite Filter";
    public static final String MP_TRACK_EXERCISE_DETAIL = "Exercise Detail";

    /**
     * Opened/closed and start/stop pairs mark the two ends of one timed span.
     */
    public static final String MP_TIME_OPENED = "Time Opened";
    public static final String MP_TIME_CLOSED = "Time Closed";
    public static final String MP_TIME_START_SCROLL_EXERCISE_LIST = "Start Time Scrolling Exercise List";
    public static final String MP_TIME_STOP_SCROLL_EXERCISE_LIST = "Stop Time Scrolling Exercise List";

    /* API keys */
    public static final String KEY_CONTENT_TYPE = "Content-Type";
    /**
     * Same header name as ModelJsonConstants.kAUTHORIZATION.
     */
    public static final String KEY_AUTHORIZATION = "Authorization";
    /**
     * The trailing space lets a plain join build the header value: "token " + "abc123" gives
     * "token abc123".
     */
    public static final String KEY_TOKEN = "token ";
    /**
     * Values for the Content-Type header named by KEY_CONTENT_TYPE.
     */
    public static final String KEY_MULTIPART_FORMDATA = "multipart/form-data";
    public static final String KEY_APPLICATION_JSON = "application/json";
    public static final String KEY_REQUEST = "requests";
    public static final String KEY_RESPONSE = "response";
    public static final String KEY_ERROR_CODE = "errorCode";
    public static final String KEY_BODY = "body";
    public static final String KEY_PASSWORD = "password";
    public static final String KEY_EMAIL = "email";
    public static final String KEY_USERNAME = "username";
    public static final String KEY_IS_INDEPENDENT = "is_independent";
    /**
     * These keys are camelCase, unlike the snake_case KEY_IS_INDEPENDENT and KEY_CLIENT_ID, so
     * each key must be spelled exactly as defined.
     */
    public static final String KEY_FIRST_NAME = "firstName";
    public static final String KEY_LAST_NAME = "lastName";
    public static final String KEY_COMPANY_ID = "companyID";
    public static final String KEY_PLAN_ID = "plan_id";
    public static final String KEY_ID = "id";
    public static final String KEY_CLIENT_ID = "client_id";
    /**
     * Differs from ModelJsonConstants.kDEVICE_ID ("device_id"); the two are separate keys.
     */
    public static final String KEY_DEVICE_ID = "deviceID";
    public static final String KEY_EXERCISES = "exercises";
    public static final String KEY_COUPON = "coupon";
    public static final String KEY_EXIST = "exist";
    /**
     * Hyphenated, unlike the other keys.
     */
    public static final String KEY_OFFLINE_CONTENT = "offline-content";
    public static final String KEY_TRAINER_EMAIL = "trainerEmail";
    public static final String KEY_PLAN = "plan";
    public static final String KEY_IS_DEVICE_REGISTERED_FOR_NOTIFICATION = "isDeviceRegistered";
    public static final String KEY_ACCEPT = "Accept";
    public static final String KEY_ACTUAL_SCREEN = "actual_screen";
    public static final String KEY_TERMS_OF_SERVICE_SCREEN_SHOWN = "TermsOfServiceShown";
    /**
     * The stored key text is "ranOnce", not the constant's name.
     */
    public static final String KEY_RUN_ONCE = "ranOnce";
    public static final String KEY_DATABASE_VERSION = "DatabaseVersion";



    /**
     * Constants for saving media files
     */
    public static final String CLIENT_AVATAR_DIR_NAME = "/clients/";
    /**
     * Each folder starts and ends with a slash, so base + "/mobile_gifs/" + "7" + GIF_EXTENSION
     * gives base/mobile_gifs/7.gif with no doubled or missing separator.
     */
    public static final String CUSTOM_JPEG_FOLDER = "/custom_jpgs/";
    public static final String CUSTOM_GIF_FOLDER = "/custom_gifs/";
    public static final String MOBILE_JPEG_FOLDER = "/mobile_jpgs/";
    public static final String MOBILE_GIF_FOLDER = "/mobile_gifs/";
    /**
     * These snake_case keys have the same values as ModelJsonConstants.kFIRST_NAME and kLAST_NAME,
     * while KEY_FIRST_NAME and KEY_LAST_NAME are camelCase.
     */
    public static final String TRAINER_EMAIL_KEY = "trainer_email";
    public static final String FIRST_NAME_KEY ="first_name" ;
    public static final String LAST_NAME_KEY ="last_name" ;
    /**
     * Extensions include their leading dot, so they are appended directly after the file ID.
     */
    public static final String JPEG_EXTENSION = ".jpg";
    public static final String GIF_EXTENSION = ".gif";
    public static final String PRIVATE_KEY = "exerciseKiosk";
}

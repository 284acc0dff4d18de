package us.jalrinor.exerguide.View.Utility;

/**
 * Texts shown by the app's dialogs and filter screens.
 */
public final class ExerGuideConstants {

    /**
     * Title of the premium dialog, in HTML.
     */
    public static final String kPREMIUM_TITLE = "<b>Premium</b> exercise";
    public static final String kPREMIUM_MESSAGE = "This exercise is part of the premium library. Sign in to use it, or ask us for premium access.";
    public static final String kPREMIUM_MESSAGE_SIGNED_IN = "This exercise is part of the premium library. Ask us to add premium access to your account.";
    public static final String kPREMIUM_EMAIL_SUBJECT = "Premium access request";
    /**
     * Body of the premium request e-mail; %s is the company name.
     */
    public static final String kPREMIUM_EMAIL_BODY = "Hello, I would like premium access to the %s exercise library.";
    public static final String kNO_MAIL_SERVICE_MSG = "No e-mail app was found on this device to send the request.";

    public static final String kCANCEL_SUBSCRIPTION_TITLE = "Cancel subscription";
    /**
     * Question asked before a subscription is cancelled; %s is the plan, "monthly", "annual" or "".
     */
    public static final String kCANCEL_SUBSCRIPTION_MESSAGE = "Do you want to cancel your %s subscription?";
    public static final String kCANCEL_SUBSCRIPTION_ERROR_MESSAGE = "Sorry, we were not able to cancel your subscription at this time. Please try again later.";

    /**
     * Descriptions shown above the filters of each exercise filter section.
     */
    public static final String kFILTERS_TYPE = "Choose the types of exercise to show.";
    public static final String kFILTERS_MUSCLE = "Choose the muscles the exercises work.";
    public static final String kFILTERS_EQUIPMENT = "Choose the equipment the exercises use.";
    public static final String kFILTERS_ENVIRONMENT = "Choose where the exercises are done.";
    public static final String kFILTERS_MOVEMENT = "Choose the core movements of the exercises.";
    public static final String kFILTERS_FMS = "Choose the Functional Movement Screen patterns the exercises train.";

    private ExerGuideConstants() {

    }
}

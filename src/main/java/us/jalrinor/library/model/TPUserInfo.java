package us.jalrinor.library.model;

/**
 * The user's contact details kept for workout requests: the TPUser fields without a device id,
 * which the request adds itself.
 */
public class TPUserInfo extends TPUser
{
    /**
     * @param firstName    first name
     * @param lastName     last name, "" when not known
     * @param email        the user's email
     * @param trainerEmail the trainer's email, "" when not known
     */
    public TPUserInfo(String firstName, String lastName, String email, String trainerEmail)
    {
        super(null, firstName, lastName, email, trainerEmail);
    }
}

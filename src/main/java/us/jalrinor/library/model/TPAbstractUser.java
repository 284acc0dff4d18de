package us.jalrinor.library.model;

import us.jalrinor.library.utility.TPUtility;

/**
 * <p>
 * The abstract user class defines the basic data a user require. The subclass
 * differentiates between a Client, a Trainer or a normal User.
 */
public abstract class TPAbstractUser {

    /**
     * Defines the Genders.
     * '1' MALE, '0' FEMALE, '-1' UNDECLARED
     * Text is capitalized.
     *
     */
    public enum ETPUserGender {
        /**
         * male gender
         */
        male(1),
        /**
         * female gender.
         */
        female(0),
        /**
         * undeclared gender.
         */
        undeclared(-1);

        /**
         * This is the integer stored on the server: 1 male, 0 female, -1 undeclared.
         */
        private int serverValue;

        ETPUserGender(int value) {
            this.serverValue = value;
        }

        @Override
        public String toString() {
            // getUserGender(String) matches against this text, so changing a label changes which
            // strings parse.
            String s;
            switch (this) {
                case male:
                    s = "Male";
                    break;
                case female:
                    s = "Female";
                    break;
                default:
                    s = "Undeclared";
            }
            return s;
        }

        /**
         * value on Server
         * @return int
         */
        public int getServerValue() {
            return this.serverValue;
        }

        /**
         * Returns a gender for a value on server.
         * @param value int
         * @return ETPUserGender male, female or undeclared
         */
        public static ETPUserGender getUserGender(int value) {
            // An unknown server value, for example 2, gives undeclared.
            for (ETPUserGender g : ETPUserGender.values()) {
                if (g.getServerValue() == value) return g;
            }
            return ETPUserGender.undeclared;
        }

        /**
         * Returns a gender for its text, ignoring case.
         * @param value String
         * @return ETPUserGender male, female or undeclared
         */
        public static ETPUserGender getUserGender(String value) {
            for (ETPUserGender g : ETPUserGender.values()) {
                // This compares against toString rather than the constant name, ignoring case, so
                // "MALE" matches male. Null matches nothing and gives undeclared.
                if (g.toString().equalsIgnoreCase(value)) return g;
            }
            return ETPUserGender.undeclared;
        }

    }

    private int numericID;
    private String email;
    private String username;
    private String firstName;
    private String userPhoto;
    private ETPUserStatus status;
    private String lastName;

    /**
     * Default constructor for children classes
     */
    protected TPAbstractUser() {
    }


    /**
     * constructor of the abstract user, for the basic data
     *
     * @param iD        ID of user
     * @param email     email address
     * @param firstName first name
     * @param lastName  last name
     * @param status    {@link us.jalrinor.library.model.ETPUserStatus ETPUserStatus}
     * @param userPhoto user photo file name
     */
    public TPAbstractUser(int iD, String email,
                          String firstName, String lastName,
                          ETPUserStatus status, String userPhoto) {
        // No null checks are made on email, names or status.
        this.numericID = iD;
        this.email = email;
        // The username always starts equal to the email, and neither has a setter.
        this.username = email;
        this.firstName = firstName;
        this.lastName = lastName;
        this.status = status;
        // userPhoto must be non-null. A non-empty name is replaced by element 1 of
        // TPUtility.splitFilename's result. If that element is "default" in any case, the stored
        // photo is empty.
        if (!userPhoto.isEmpty()) {
            // remove default
            String tempName = TPUtility.splitFilename(userPhoto)[1];
            if (!tempName.toLowerCase().equals("default")) {
                this.userPhoto = tempName;
            } else {
                this.userPhoto = "";
            }
        } else {
            this.userPhoto = userPhoto;
        }
    }

    /**
     * Sets Firstname
     *
     * @param firstName String
     */
    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    /**
     * Sets Lastname
     *
     * @param lastName String
     */
    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * Sets user Photo name
     *
     * @param userPhoto String
     */
    public void setUserPhoto(String userPhoto) {
        // This stores the value as given and skips the "default" filtering done by the
        // constructor.
        this.userPhoto = userPhoto;
    }

    /**
     * User id. Returns numericID
     *
     * @return int - userID
     */
    public int getNumericID() {
        return numericID;
    }

    /**
     * User Id. Sets the user id.
     *
     * @param userID int
     */
    public void setNumericID(int userID) {
        this.numericID = userID;
    }


    /**
     * get email. returns email
     *
     * @return String email address
     *
     */
    public String getEmail() {
        return email;
    }


    /**
     * Username used for this account. returns the username, same as email
     *
     * @return String - username
     */
    public String getUsername() {
        return username;
    }


    /**
     * get firstname. returns the first name of the user.
     *
     * @return String - first name
     */
    public String getFirstName() {
        return firstName;
    }


    /**
     * get lastname. returns the last name of the user
     *
     * @return String - last name
     */
    public String getLastName() {
        return lastName;
    }

    /**
     * Returns the Status of a user. Possible values Active, Archive, Potential, Deleted
     *
     * @return ETPUserStatus
     */
    public ETPUserStatus getStatus() {
        return status;
    }

    /**
     * returns the user photo
     *
     * @return String user photo name
     */
    public String getUserPhoto() {
        return userPhoto;
    }

    /**
     * Object as string. Returns all data for this object.
     *
     * @return String as combination of the objects attributes.
     */
    @Override
    public String toString() {
        String s = "Id: " + getNumericID();
        s += "\nFirstName: " + getFirstName();
        s += "\nLastName: " + getLastName();
        s += "\nEmail: " + getEmail();
        s += "\nUserName: " + getUsername();
        s += "\nUserStatus: " + getStatus();
        s += "\nUserPhoto: " + getUserPhoto();
        return s;
    }
}

package us.jalrinor.library.model;

/**
 * Enum Defines the status of a user. Values are the same as on server. Use getName() to return a String,
 * Use getUserStatus(String s) to return the Enum
 *
 */
public enum ETPUserStatus {
    /**
     * user account is active
     */
    ACTIVE("active"),
    /**
     * account has been archived
     */
    ARCHIVE("archived"),
    POTENTIAL("potential"),
    /**
     * account has been deleted.
     */
    DELETED("deleted");

    /**
     * This holds the server string. getName returns it and getUserStatus maps it back, so both
     * must change together.
     */
    final String NAME;

    ETPUserStatus(String name) {
        NAME = name;
    }

    /**
     * Returns the String representation of the user status
     *
     * @return String current string representation of user status
     */
    public String getName() {
        return this.NAME;
    }

    /**
     * Returns the Enum value for a giving String, ACTIVE if the String is unknown
     *
     * @param s status name as on server
     * @return ETPUserStatus
     */
    public static ETPUserStatus getUserStatus(String s) {
        // Unknown text falls back to ACTIVE rather than failing, so an unrecognized server status
        // looks the same as a real active one. A null argument throws.
        switch (s.toLowerCase().trim()) {
            case "active":
                return ACTIVE;
            case "archived":
                return ARCHIVE;
            case "potential":
                return POTENTIAL;
            case "deleted":
                return DELETED;
            default:
                return ACTIVE;
        }
    }
}

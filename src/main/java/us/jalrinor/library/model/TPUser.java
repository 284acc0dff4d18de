/*
 * Holds a user's device id, names, email and trainer email. Equality, hashing and ordering are
 * keyed on the device id, with a null device id handled explicitly in each.
 */
package us.jalrinor.library.model;

public class TPUser implements Comparable<TPUser>
{
    private String deviceID, firstName, lastName, email, trainerEmail;

    public TPUser(String deviceID,
                  String firstName,
                  String lastName,
                  String email,
                  String trainerEmail)
    {
        this.deviceID = deviceID;
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.trainerEmail = trainerEmail;
    }

    public String getFullName()
    {
        // Joins the names with one space. A null name appears as the text "null" through string
        // concatenation.
        return firstName + " " + lastName;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getEmail()
    {
        return email;
    }

    public String getTrainerEmail()
    {
        return trainerEmail;
    }


    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof TPUser)
        {
            TPUser obj = (TPUser) object;
            // Two null device ids are equal, which matches the 0 returned by hashCode for null.
            result = deviceID == null ? obj.deviceID == null : deviceID.equals(obj.deviceID);
        }

        return result;
    }

    @Override
    public int hashCode()
    {
        return deviceID == null ? 0 : deviceID.hashCode();
    }

    @Override
    public int compareTo(TPUser another)
    {
        // A null device id sorts before any non-null one, and two nulls compare as 0.
        if (deviceID == null)
            return another.deviceID == null ? 0 : -1;
        return another.deviceID == null ? 1 : deviceID.compareTo(another.deviceID);
    }
}

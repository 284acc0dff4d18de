package us.jalrinor.library.model;

/**
 * Base Class for Exercises, either predefined or custom exercises defines the object ID, Name, Short name, an order number,
 * Owner Id, Image file name and if the exercise is a custom one.
 *
 */
public abstract class TPAbstractExercise {
    /**
     * Type of exercise
     */
    public enum ETPExerciseType {
        normal,
        time,
        cardio
    }

    private int objectId;
    private String name;
    private String shortName;
    private String displayName;
    private int orderNumber;
    private int ownerId;
    private String imageName;


    /**
     * Default constructor for Child objects.
     */
    protected TPAbstractExercise() {
    }


    /**
     * Constructor for Abstract Exercise.
     *
     * @param iD          Object ID
     * @param oId         Owner ID
     * @param name        Exercise Name
     * @param shortname   Short Name
     * @param orderNumber Exercise Order Number
     */
    public TPAbstractExercise(int iD, int oId, String name, String shortname, int orderNumber) {
        this.objectId = iD;
        this.ownerId = oId;
        // Both name and shortname must be non-null because they are trimmed here.
        this.name = name.trim();
        this.shortName = shortname.trim();
        this.orderNumber = orderNumber;
        // This must run after the trim, so " NULL " also counts as no short name.
        this.shortName = (this.shortName.equalsIgnoreCase("null")) ? "" : this.shortName;

        // The display name is fixed here and has no setter. Name "Bench Press" with short name
        // "BP" gives "BP"; with an empty short name it gives "Bench Press".
        this.displayName = (this.shortName.isEmpty()) ? this.name : this.shortName;
    }

    /**
     * Returns Object ID
     *
     * @return int
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     * Returns the Exercise Name
     *
     * @return String name
     */
    public String getName() {
        return this.name;
    }

    /**
     * Return the Short name, which might be empty
     *
     * @return String shortName
     */
    public String getShortName() {
        return this.shortName;
    }

    /**
     * Returns the Order Number for this exercise.
     *
     * @return int orderNumber.
     */
    public int getOrderNumber() {
        return this.orderNumber;
    }

    /**
     * Returns the image name for this exercise.
     *
     * @return String image name.
     */
    public String getImageName() {
        return this.imageName;
    }

    /**
     * Returns the display name for this exercise.
     *
     * @return String Display name. If short name is available it's returned, otherwise name
     */
    public String getDisplayName() {
        return this.displayName;
    }

    /**
     * Returns if this exercise is custom or predefined.
     *
     * @return bool true if custom, false if predefined
     */
    public boolean isCustom() {
        // Only a positive owner ID marks a custom exercise; 0 or a negative ID means predefined.
        return (this.ownerId > 0);
    }

    /**
     * Returns the Owner ID, if set
     *
     * @return int Owner ID
     */
    public int getOwnerId() {
        return this.ownerId;
    }

    /**
     * Sets a new Image name, trimmed
     *
     * @param imageName @NotNull String
     */
    public void setImageName(String imageName) {
        // A null image name throws here.
        this.imageName = imageName.trim();
    }

    /**
     * Object as String
     *
     * @return String
     */
    @Override
    public String toString() {
        String s = "Id: " + this.objectId;
        s += "\nOwnerId: " + this.ownerId;
        // This prints the display name, which may be the short name rather than the full name.
        s += "\nName: " + this.displayName;
        s += "\nImageName: " + this.imageName;
        s += "\nOrderNumber: " + this.orderNumber;
        return s;
    }
}

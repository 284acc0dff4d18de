package us.jalrinor.library.model;

/**
 * The basic set class, defines the base material for a set.
 *
 */
public abstract class TPAbstractSet {
    /**
     * A subclass using the no-argument constructor leaves these at 0, 0.0 and null, so getDetails
     * may return null.
     */
    private int objectId;
    private int assignedReps;
    private double assignedTime;
    private double assignedWeight;
    private String details;


    /**
     * Default constructor for children classes
     */
    protected TPAbstractSet() {
    }


    /**
     * constructor of Abstract set.
     * @param iD Object ID
     * @param reps Numbers of reps
     * @param weight Weight
     * @param time Amount of Time
     * @param details Details
     */
    public TPAbstractSet(int iD, int reps, double weight, double time, String details) {
        this.objectId = iD;
        this.assignedReps = reps;
        this.assignedWeight = weight;
        this.assignedTime = time;
        // details must be non-null. Reps, weight and time are stored as given, with no range
        // checks.
        this.details = details.trim();
    }

    /**
     * Returns the Set Id
     * @return int Set ID
     */
    public int getObjectId() {
        return objectId;
    }

    /**
     * Returns the number of reps assigned.
     * @return int number of reps a user is assigned to perform
     */
    public int getAssignedReps() {
        return assignedReps;
    }

    /**
     * Returns the assigned weight to lift
     * @return Double assigned weight
     */
    public Double getAssignedWeight() {
        // The primitive field is boxed here, so the result is never null.
        return assignedWeight;
    }

    /**
     * returns the assigned time to perform the exercise.
     * @return assigned time
     */
    public double getAssignedTime() {
        return assignedTime;
    }

    /**
     * Return the details as defined by the user
     * @return String Details
     */
    public String getDetails() {
        return details;
    }

    /**
     * Sets the assigned time.
     * @param assignedTime Time
     */
    public void setAssignedTime(double assignedTime) {
        // Only the assigned time can be changed after construction.
        this.assignedTime = assignedTime;
    }

    /**
     * Object as string. Return details of object
     * @return String details assembled as a String
     */
    @Override
    public String toString() {
        String s = "Id: " + getObjectId();
        s += "\nAssignedReps: " + getAssignedReps();
        s += "\nAssignedTime: " + getAssignedTime();
        s += "\nAssignedWeight: " + getAssignedWeight();
        s += "\nDetails: " + getDetails();
        return s;
    }
}

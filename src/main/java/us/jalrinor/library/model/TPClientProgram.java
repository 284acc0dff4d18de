/*
 * Holds one client program: its ID, name, trainer, client, last update time, expiry date and its
 * list of workouts. It is built either from plain values or from JSON. The JSON constructor turns
 * each entry of "client_workout_list" into a TPClientWorkout, keeping the array order. equals,
 * hashCode and compareTo all use the same three fields (objectId, clientId and lastUpdate), so
 * name, trainer, expiry and workouts never affect identity or sort order.
 */
package us.jalrinor.library.model;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPClientProgram implements Comparable<TPClientProgram> {
    private int objectId;
    private String name;
    private Date expiryDate;
    private int trainerId;
    private int clientId;
    private Date lastUpdate;

    /**
     * The list passed to the constructor is stored as-is, and getWorkoutList returns that same
     * list, so changes made through either reference show in both.
     */
    private ArrayList<TPClientWorkout> workouts;

    /// Default constructor
    private TPClientProgram() {}

    /**
     * Constructor for a TPClientProgram
     *
     * @param objectId    Program ID
     * @param name        Name of the program
     * @param trainerId   ID of the trainer associated to the program
     * @param clientId    ID of the client associated to the program
     * @param lastUpdate  Date the program was last updated
     * @param expiryDate  Date the program expires
     * @param workouts    List of workouts contained in the program
     */
    public TPClientProgram(int objectId, String name, int trainerId, int clientId, Date lastUpdate, Date expiryDate, ArrayList<TPClientWorkout> workouts) {
        this.objectId = objectId;
        this.name = name;
        this.trainerId = trainerId;
        this.clientId = clientId;
        this.lastUpdate = lastUpdate;
        this.expiryDate = expiryDate;
        this.workouts = workouts;
    }

    /**
     * Constructor for a TPClientProgram
     *
     * @param source is a JSONObject in the following format:
     *               {
     *               "id":29,
     *               "name":"Program Default",
     *               "trainer_id":0,
     *               "client_id":0,
     *               "last_updated":"08-28-2016 13:36",
     *               "client_workout_list":[
     *               {
     *               "id":957,
     *               "name":"Day 4",
     *               "order_num":0,
     *               "client_exercise_list": [
     *               ]
     *               },
     *               {
     *               "id":958,
     *               "name":"Day 2",
     *               "order_num":0,
     *               "client_exercise_list":[
     *               ]
     *               },
     *               {
     *               "id":959,
     *               "name":"Day 5",
     *               "order_num":0,
     *               "client_exercise_list":[
     *               ]
     *               },
     *               {
     *               "id":960,
     *               "name":"Day 1",
     *               "order_num":0,
     *               "client_exercise_list":[
     *               ]
     *               },
     *               {
     *               "id":961,
     *               "name":"Day 3",
     *               "order_num":0,
     *               "client_exercise_list":[
     *               ]
     *               }
     *               ],
     *               "expiry_date":"09-27-2016 13:36"
     *               }
     * @throws JSONException
     */
    public TPClientProgram(JSONObject source) throws JSONException, ParseException {
        // A missing or null "id" gives -1, while a missing trainer or client ID gives 0.
        objectId = (!TPUtility.checkJSONObjectForNull(source, "id") ? source.getInt("id") : -1);
        name = (!TPUtility.checkJSONObjectForNull(source, "name") ? source.getString("name").trim() : "");
        trainerId = (!TPUtility.checkJSONObjectForNull(source, "trainer_id") ? source.getInt("trainer_id") : 0);
        clientId = (!TPUtility.checkJSONObjectForNull(source, "client_id") ? source.getInt("client_id") : 0);
        lastUpdate = TPUtility.readDate(!TPUtility.checkJSONObjectForNull(source, "last_updated") ? source.getString("last_updated").trim() : null);

        workouts = new ArrayList<TPClientWorkout>();
        // "client_workout_list" is read with no null check, so a JSONException is thrown if it is
        // absent. Entries are added in array order and are not sorted by "order_num".
        JSONArray workoutArray = source.getJSONArray("client_workout_list");
        for (int i = 0; i < workoutArray.length(); i++) {
            JSONObject workoutJson = workoutArray.getJSONObject(i);
            workouts.add(new TPClientWorkout(workoutJson));
        }

        expiryDate = TPUtility.readDate(!TPUtility.checkJSONObjectForNull(source, "expiry_date") ? source.getString("expiry_date").trim() : null);
    }

    @Override
    public int compareTo(TPClientProgram p) {
        // Compares objectId first, then clientId, then lastUpdate. For example, programs (29,
        // client 3) and (29, client 7) order by client and give -1.
        if (objectId != p.objectId) return objectId < p.objectId ? -1 : 1;
        if (clientId != p.clientId) return clientId < p.clientId ? -1 : 1;
        // A null lastUpdate sorts before any date, and two null dates compare as equal, so this
        // method never calls compareTo on null.
        if (lastUpdate == null) return p.lastUpdate == null ? 0 : -1;
        if (p.lastUpdate == null) return 1;
        return lastUpdate.compareTo(p.lastUpdate);
    }

    @Override
    public boolean equals(Object p) {

        // Matches compareTo: equal only when objectId, clientId and lastUpdate all match, with two
        // null dates counting as equal.
        return (p instanceof TPClientProgram) ? (objectId == ((TPClientProgram) p).objectId
                && clientId == ((TPClientProgram) p).clientId
                && (lastUpdate == null ? ((TPClientProgram) p).lastUpdate == null : lastUpdate.equals(((TPClientProgram) p).lastUpdate)) ? true : false) : false;
    }

    @Override
    public int hashCode() {
        // Combines the same fields that equals uses. For example, objectId 29, clientId 0 and a
        // null lastUpdate give 31 × (31 × 29 + 0) + 0 = 27869.
        int h = 31 * objectId + clientId;
        return 31 * h + (lastUpdate == null ? 0 : lastUpdate.hashCode());
    }

    public ArrayList<TPClientWorkout> getWorkoutList() {
        return workouts;
    }

    public String getProgramName() {
        // Returns the same value as getName.
        return (name);
    }

    public int getObjectId() {
        return objectId;
    }

    public String getName() {
        return name;
    }

    public int getTrainerId() {
        return trainerId;
    }

    public int getClientId() {
        return clientId;
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    @Override
    public String toString() {
        StringBuilder n = new StringBuilder();

        n.append("Id: " + objectId);
        n.append("\nName: " + name);
        n.append("\nClientId: " + clientId);
        n.append("\nTrainerId: " + trainerId);
        n.append("\nLastUpdate: " + lastUpdate);
        n.append("\nExpiryDate: " + expiryDate);

        // Each workout is added on its own tab-indented line, using the workout's own toString.
        n.append("\nClientWorkoutLists: ");
        for ( TPClientWorkout w : workouts ) {
            n.append("\n\t" + w);
        }

        return n.toString();
    }
}

/*
 * Represents a workout a trainer assigned to a client, with a name, an order number, notes from
 * each side and a list of client exercises. It is built either from values or from a JSON object
 * whose exercise array is parsed in order into TPClientExercise entries. Workouts sort by order
 * number, then object id, then trainer id. Equality and hash both use object id and trainer id
 * together, so two workouts from different trainers with the same id stay distinct.
 */
package us.jalrinor.library.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPClientWorkout implements Comparable<TPClientWorkout> {
    private int objectId;
    private String name;
    private int orderNumber;
    /**
     * Holds the trainer id, which is read from "trainer_id" and returned by getTrainerId.
     */
    private int ownerId;
    private int clientId;
    private String trainerNotes;
    private String clientNotes;
    private ArrayList<TPClientExercise> exercises;

    private TPClientWorkout() {
    }

    /**
     * The exercise list is stored as given, so later changes through setExercises affect the
     * caller's list too.
     */
    public TPClientWorkout(int objectId, String name, int orderNumber, int ownerId, int clientId, String trainerNotes, String clientNotes, ArrayList<TPClientExercise> exercises) {
        this.objectId = objectId;
        this.name = name;
        this.orderNumber = orderNumber;
        this.ownerId = ownerId;
        this.clientId = clientId;
        this.trainerNotes = trainerNotes;
        this.clientNotes = clientNotes;
        this.exercises = exercises;
    }

    public TPClientWorkout(JSONObject object) throws JSONException {
        objectId = TPUtility.checkJSONObjectForNull(object, "id") ? -1 : object.getInt("id");
        // The name and both notes keys are required, because getString throws JSONException when a
        // key is absent.
        name = object.getString("name").trim();
        // A missing order_num becomes 999999, so in compareTo such a workout sorts after any with
        // a smaller real order number.
        orderNumber = TPUtility.checkJSONObjectForNull(object, "order_num") ? 999999 : object.getInt("order_num");
        ownerId = TPUtility.checkJSONObjectForNull(object, "trainer_id") ? -1 : object.getInt("trainer_id");
        clientId = TPUtility.checkJSONObjectForNull(object, "client_id") ? -1 : object.getInt("client_id");
        trainerNotes = object.getString("trainer_workout_note").trim();
        clientNotes = object.getString("client_workout_note").trim();
        exercises = new ArrayList<>();

        // The exercise array is required; each element becomes one TPClientExercise in array
        // order.
        JSONArray jsonArray = object.getJSONArray("client_exercise_list");
        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            exercises.add(new TPClientExercise(jsonObject));
        }
    }

    @Override
    public int compareTo(TPClientWorkout entry) {
        // Ties fall through to the next key. For example, workouts (order 2, id 9) and (order 2,
        // id 4) compare by id, and the second sorts first.
        int result = Integer.compare(orderNumber, entry.orderNumber);
        if (result == 0) result = Integer.compare(objectId, entry.objectId);
        if (result == 0) result = Integer.compare(ownerId, entry.ownerId);
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TPClientWorkout) {
            TPClientWorkout workout = (TPClientWorkout) obj;
            return (objectId == workout.objectId) && (ownerId == workout.ownerId);
        } else return false;
    }

    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal workouts share a hash. For example,
        // objectId 5 and trainer 3 give 31*5+3 = 158.
        return 31 * objectId + ownerId;
    }

    /**
     * Appends to the current list rather than replacing it. The list must already exist, which
     * holds after the JSON constructor, or after the value constructor when it was given a
     * non-null list.
     */
    public void setExercises(ArrayList<TPClientExercise> evaluationExercises) {
        for(TPClientExercise exercise : evaluationExercises) {
            exercises.add(exercise);
        }
    }

    public String getName() {
        return name;
    }

    public ArrayList<TPClientExercise> getExercises() {
        return exercises;
    }

    public int getObjectId() {
        return objectId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public int getTrainerId() {
        return ownerId;
    }

    public int getClientId() {
        return clientId;
    }

    public String getTrainerNotes() {
        return trainerNotes;
    }

    public String getClientNotes() {
        return clientNotes;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Id: " + objectId);
        stringBuilder.append("\nClientId: " + clientId);
        stringBuilder.append("\nOwnerId: " + ownerId);
        stringBuilder.append("\nName: " + name);
        stringBuilder.append("\nOrderNumber: " + orderNumber);
        stringBuilder.append("\nClientNotes: " + clientNotes);
        stringBuilder.append("\nTrainerNotes: " + trainerNotes);

        stringBuilder.append("\nExercises:");
        // Each exercise goes on its own tab-indented line under the "Exercises:" header.
        for (TPClientExercise exercise : exercises) {
            stringBuilder.append("\n\t" + exercise);
        }

        return stringBuilder.toString();
    }
}

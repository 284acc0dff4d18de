/*
 * Holds one performed workout: identity and name copied from the assigned workout, totals for
 * duration, sets and volume, trainer and client notes, and a list of TPCompletedExercise entries.
 * It is built from an assigned TPClientWorkout, with each assigned exercise turned into a
 * completed one, from explicit values, or from JSON, and convertToJSON writes it back as a nested
 * object. Callers reach exercises through getExerciseFor and replace them through
 * updateExerciseOnExerciseList. getElapsedTime and getTotalCountedSets derive values from the
 * dates and the exercise list. Equality and compareTo go by object id only.
 */
package us.jalrinor.library.model;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPCompletedWorkout implements Comparable<TPCompletedWorkout>, Serializable {
	private int objectId;
	private int ownerId;
	private String name;
	private int orderNumber;
	private int clientWorkoutId;
	private long elapsedTime;
	private long totalDuration;
	private double totalVolume;
	private int totalSets;

	private String trainerNotes;
	private String clientNotes;
	private int clientId;

	private ArrayList<TPCompletedExercise> exercises;
	private Date createDate;

	/**
	 * Stays null until a session end is supplied; while it is null, getElapsedTime reports 0.
	 */
	private Date latestEndSession;

	private TPCompletedWorkout() {
	}

	/**
	 * Stores every value as given and keeps the passed exercise list itself rather than a copy.
	 * The name and both notes are trimmed, so none of them may be null.
	 */
	public TPCompletedWorkout(int id, String name, int orderNum, int clientWorkoutId, int ownerId, int clientId,
			long totalDuration, int totalSets, double totalVolume, String trainerNotes,
			String clientNotes, ArrayList<TPCompletedExercise> allExercises, Date createDate,
			Date latestEndSession) {
		this.objectId = id;
		this.name = name.trim();
		this.orderNumber = orderNum;
		this.ownerId = ownerId;
		this.clientId = clientId;
		this.totalDuration = totalDuration;
		this.totalSets = totalSets;
		this.totalVolume = totalVolume;
		this.trainerNotes = trainerNotes.trim();
		this.clientNotes = clientNotes.trim();
		this.exercises = allExercises;
		this.createDate = createDate;
		this.latestEndSession = latestEndSession;
		this.clientWorkoutId = clientWorkoutId;
	}

	/**
	 * objectId and clientWorkoutId both take the assigned workout's id, and the totals start at 0.
	 * The exercise list gets one TPCompletedExercise per assigned exercise, in the order the
	 * assigned workout returns them.
	 */
	public TPCompletedWorkout(TPClientWorkout theAssignedWorkout, Date createDate) {
		objectId = theAssignedWorkout.getObjectId();
		name = theAssignedWorkout.getName().trim();
		orderNumber = theAssignedWorkout.getOrderNumber();
		ownerId = theAssignedWorkout.getTrainerId();
		clientId = theAssignedWorkout.getClientId();
		totalDuration = 0;
		totalSets = 0;
		totalVolume = 0;
		trainerNotes = theAssignedWorkout.getTrainerNotes().trim();
		clientNotes = theAssignedWorkout.getClientNotes().trim();
		clientWorkoutId = theAssignedWorkout.getObjectId();
		exercises = new ArrayList<TPCompletedExercise>();

		// convert each of the assigned exercises to completed exercises
		for (TPClientExercise assigned : theAssignedWorkout.getExercises()) {
			exercises.add(new TPCompletedExercise(assigned));
		}
		this.createDate = createDate;

		// no end session yet, so the elapsed time is zero
		this.latestEndSession = null;
	}

	/**
	 * Missing ids and total_sets default to -1, a missing order_num to 999999, a missing volume to
	 * 0 and missing strings to empty. The exercise array is required, since getJSONArray throws
	 * JSONException when its key is absent.
	 */
	public TPCompletedWorkout(JSONObject obj) throws JSONException, ParseException {
		objectId = TPUtility.checkJSONObjectForNull(obj, "id") ? -1 : obj.getInt("id");
		totalSets = TPUtility.checkJSONObjectForNull(obj, "total_sets") ? -1 : obj.getInt("total_sets");
		ownerId = TPUtility.checkJSONObjectForNull(obj, "trainer_id") ? -1 : obj.getInt("trainer_id");
		clientId = TPUtility.checkJSONObjectForNull(obj, "client_id") ? -1 : obj.getInt("client_id");
		orderNumber = TPUtility.checkJSONObjectForNull(obj, "order_num") ? 999999 : obj.getInt("order_num");
		totalVolume = TPUtility.checkJSONObjectForNull(obj, "total_volume") ? 0 : obj.getDouble("total_volume");

		// source stays null when create_date is absent, and TPUtility.readDate decides what that
		// becomes.
		String source = null;
		if (!TPUtility.checkJSONObjectForNull(obj, "create_date")) {
			source = obj.getString("create_date");
		}
		createDate = TPUtility.readDate(source);

		name = TPUtility.checkJSONObjectForNull(obj, "name") ? "" : obj.getString("name").trim();
		// total_duration arrives as a string and is multiplied by 60 before truncation to long, so
		// "1.5" becomes 90 and a missing value becomes -60. convertToJSON divides by 60 again.
		totalDuration = (long) (60 * (TPUtility.checkJSONObjectForNull(obj, "total_duration") ? -1 : Double
				.valueOf(obj.getString("total_duration").trim())));
		clientNotes = TPUtility.checkJSONObjectForNull(obj, "client_workout_note") ? "" : obj.getString(
				"client_workout_note").trim();

		trainerNotes = !TPUtility.checkJSONObjectForNull(obj, "trainer_workout_note") ? obj.getString(
				"trainer_workout_note").trim() : "";

		clientWorkoutId = !TPUtility.checkJSONObjectForNull(obj, "client_workout_id") ? obj
				.getInt("client_workout_id") : -1;
		exercises = new ArrayList<TPCompletedExercise>();
		JSONArray jsonExercisesArray = obj.getJSONArray("completed_client_exercise_list");
		JSONObject jsonExercise;

		// Each array element becomes a TPCompletedExercise, kept in array order.
		for (int i = 0; i < jsonExercisesArray.length(); i++) {
			jsonExercise = jsonExercisesArray.getJSONObject(i);

			exercises.add(new TPCompletedExercise(jsonExercise));
		}
	}

	/**
	 * Only objectId is compared, so two workouts with the same id are equal even if their
	 * exercises or totals differ.
	 */
	@Override
	public boolean equals(Object object) {
		boolean success = false;
		if (object instanceof TPCompletedWorkout) {
			TPCompletedWorkout comparison = (TPCompletedWorkout) object;
			success = this.objectId == comparison.objectId;
		}
		return success;
	}

	/**
	 * Returns 0 for equal ids and 1 otherwise, never negative, so it tests equality rather than
	 * ordering.
	 */
	@Override
	public int compareTo(TPCompletedWorkout another) {
		return this.equals(another) ? 0 : 1;
	}

	public void setObjectId(int id) {
		this.objectId = id;
	}

	/**
	 * Gets the order number
	 * 
	 * @return The order of execution
	 */
	public int getOrderNumber() {
		return orderNumber;
	}

	/**
	 * Gets the owner id
	 * 
	 * @return The owner id
	 */
	public int getOwnerId() {
		return ownerId;
	}

	/**
	 * Gets trainer notes
	 * 
	 * @return The trainer notes
	 */
	public String getTrainerNotes() {
		return trainerNotes;
	}

	/**
	 * Gets the id for this workout
	 * 
	 * @return The id
	 */
	public int getObjectId() {
		return objectId;
	}

	public int getClientId() {
		return clientId;
	}

	/**
	 * Gets the name of this workout
	 * 
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public long getTotalDuration() {
		return totalDuration;
	}

	public void setTotalDuration(long totalDuration) {
		this.totalDuration = totalDuration;
	}

	public double getTotalVolume() {
		return totalVolume;
	}

	public void setTotalVolume(Double totalVolume) {
		this.totalVolume = totalVolume;
	}

	public int getTotalSets() {
		return totalSets;
	}

	public void setTotalSets(int totalSets) {
		this.totalSets = totalSets;
	}

	public String getClientNotes() {
		return clientNotes;
	}

	public void setClientNotes(String clientNotes) {
		this.clientNotes = clientNotes;
	}

	public ArrayList<TPCompletedExercise> getExercises() {
		return exercises;
	}

	public int getClientWorkoutId() {
		return clientWorkoutId;
	}

	public void setExercises(ArrayList<TPCompletedExercise> exercises) {
		this.exercises = exercises;
	}

	/**
	 * A linear scan returns the first completed exercise whose exercise id matches theExercise, or
	 * null when none does, so callers must handle null.
	 */
	public TPCompletedExercise getExerciseFor(TPClientExercise theExercise) {
		TPCompletedExercise temp = null;
		for (TPCompletedExercise theCheck : exercises) {
			if (theCheck.getExerciseId() == theExercise.getExerciseId()) {
				temp = theCheck;
				break;
			}
		}

		return temp;
	}

	/**
	 * Returns whole seconds between createDate and latestEndSession, truncated by integer
	 * division, so an end 90,500 ms after creation gives 90. An end equal to createDate gives 0
	 * quietly, while a null end logs an error through TPUtility and also gives 0.
	 */
	public long getElapsedTime() {
		if (latestEndSession != null && !latestEndSession.equals(createDate)) {
			return (latestEndSession.getTime() - createDate.getTime()) / 1000;
		} else if (latestEndSession == null) {
			TPUtility.logErrorInCrashlytics("Bad app", "Latest end session is null.");
		}

		return 0;
	}

	/**
	 * indexOf finds the entry through TPCompletedExercise's equals, and the match is replaced in
	 * place, so list order and size are kept. With no match the list is left unchanged and an
	 * error is logged instead of the exercise being added.
	 */
	public void updateExerciseOnExerciseList(TPCompletedExercise completedExercise) {
		int index = exercises.indexOf(completedExercise);
		if (index > -1) {
			exercises.set(index, completedExercise);
		} else {
			TPUtility.logErrorInCrashlytics("Bad app", "Cannot find completed exercise: " + completedExercise);
		}
	}

	/**
	 * Top-level keys hold the totals, create date and notes, with total_duration divided by 60 (90
	 * becomes 1.5). The identity fields and the exercises, under client_exercise_list, go into a
	 * nested client_workout object. Both client_workout_id and the nested id carry objectId.
	 */
	public JSONObject convertToJSON() throws JSONException {
		JSONObject reference = new JSONObject();

		reference.put("client_workout_id", this.objectId);
		reference.put("total_duration", Double.valueOf(this.totalDuration) / 60);
		reference.put("total_volume", this.totalVolume);
		reference.put("total_sets", this.totalSets);
		reference.put("create_date", TPUtility.convertDateToString(this.createDate));
		reference.put("trainer_workout_note", this.trainerNotes);
		reference.put("client_workout_note", this.clientNotes);

		JSONObject clientWorkout = new JSONObject();
		clientWorkout.put("id", this.objectId);
		clientWorkout.put("name", this.name);
		clientWorkout.put("order_num", this.orderNumber);
		clientWorkout.put("client_id", this.clientId);
		clientWorkout.put("trainer_id", this.ownerId);

		JSONArray clientExerciseList = new JSONArray();
		// add the json form of each exercise to the workout
		for (TPCompletedExercise anExercise : exercises) {
			clientExerciseList.put(anExercise.convertToJSON());
		}

		clientWorkout.put("client_exercise_list", clientExerciseList);

		reference.put("client_workout", clientWorkout);

		return reference;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Id: " + this.objectId);
		builder.append("\nClientId: " + this.clientId);
		builder.append("\nOwnerId: " + this.ownerId);
		builder.append("\nName: " + this.name);
		builder.append("\nOrderNumber: " + this.orderNumber);
		builder.append("\nClientNotes: " + this.clientNotes);
		builder.append("\nTrainerNotes: " + this.trainerNotes);
		builder.append("\nCreateDate: " + this.createDate);
		// getElapsedTime is called only when the end session is non-null, so printing never
		// triggers its error log.
		builder.append("\nElapsedTime: " + (this.latestEndSession != null ? getElapsedTime() : 0));
		builder.append("\nTotalDuration: " + this.totalDuration);
		builder.append("\nTotalSets: " + this.totalSets);
		builder.append("\nTotalVolume: " + this.totalVolume);
		builder.append("\nLatestEndSession: " + this.latestEndSession);

		builder.append("\nExercises:");
		for (TPCompletedExercise anExercise : exercises) {
			builder.append("\n\t" + anExercise);
		}

		return builder.toString();
	}

	/**
	 * Sums getTotalSets over every exercise except cardio ones. For example, exercises with 3 and
	 * 4 sets plus a cardio exercise with 2 give 7.
	 */
	public int getTotalCountedSets() {
		int count = 0;
		for (TPCompletedExercise exercise : exercises) {
			if (exercise.getExerciseType() != TPAbstractExercise.ETPExerciseType.cardio) {
				count += exercise.getTotalSets();
			}
		}
		return count;
	}
}

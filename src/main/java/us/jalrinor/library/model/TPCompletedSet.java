/*
 * Records one exercise set as performed, pairing the assigned reps, weight and time kept by
 * TPAbstractSet with the completed values and a completion flag. Instances are built from explicit
 * values, from an assigned TPClientSet with the completed values zeroed, or from a JSON object.
 * convertToJSON writes them back to JSON. Identity for equals and compareTo rests on the object id
 * alone.
 */
package us.jalrinor.library.model;

import java.io.Serializable;
import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPCompletedSet extends TPAbstractSet implements Comparable<TPCompletedSet>, Serializable {
	private int completedReps;
	private double completedWeight;
	private double completedTime;
	private boolean isComplete;

	private TPCompletedSet() {
	}

	/**
	 * Every other constructor funnels into this one. Details are trimmed before they reach the
	 * superclass, so a null details string throws NullPointerException.
	 */
	public TPCompletedSet(int id, int assignedReps, double assignedWeight, double assignedTime, String details,
			int completedRep, double completedWeight, double completedTime, boolean isComplete) {
		super(id, assignedReps, assignedWeight, assignedTime, details.trim());
		this.completedReps = completedRep;
		this.completedWeight = completedWeight;
		this.completedTime = completedTime;
		this.isComplete = isComplete;
	}

	/**
	 * Starts a set from its assignment, with completed reps, weight and time at 0 and isComplete
	 * false. The assigned weight is unboxed through doubleValue, so the TPClientSet must return a
	 * non-null weight.
	 */
	public TPCompletedSet(TPClientSet assignedSet) {
		this(assignedSet.getObjectId(), assignedSet.getAssignedReps(), assignedSet.getAssignedWeight()
				.doubleValue(), assignedSet.getAssignedTime(), assignedSet.getDetails().trim(), 0, 0,
				0, false);
	}

	/**
	 * Keeps the id and assigned values from clientSet but takes details and the completed values
	 * from the arguments, so progress can be recorded without touching the assignment.
	 */
	public TPCompletedSet(TPClientSet clientSet, String details, int completedReps, double completedWeight,
			double completedTime, boolean isComplete) {
		this(clientSet.getObjectId(), clientSet.getAssignedReps(), clientSet.getAssignedWeight().doubleValue(),
				clientSet.getAssignedTime(), details.trim(), completedReps, completedWeight, completedTime,
				isComplete);
	}

	/**
	 * Each key that TPUtility reports as null gets a default: -1 for id, 0 for the numbers and an
	 * empty string for details. No key is read for completion, so isComplete is always false. For
	 * example {"id":5,"completed_rep":8} yields id 5, 8 completed reps and every other number 0.
	 */
	public TPCompletedSet(JSONObject sourceJSON) throws JSONException, ParseException {
		this(TPUtility.checkJSONObjectForNull(sourceJSON, "id") ? -1 : sourceJSON.getInt("id"),
				TPUtility.checkJSONObjectForNull(sourceJSON, "assigned_rep") ? 0 : sourceJSON
						.getInt("assigned_rep"), TPUtility.checkJSONObjectForNull(sourceJSON,
						"assigned_weight") ? 0 : sourceJSON.getDouble("assigned_weight"),
				TPUtility.checkJSONObjectForNull(sourceJSON, "assigned_time") ? 0 : sourceJSON
						.getDouble("assigned_time"), TPUtility.checkJSONObjectForNull(sourceJSON, "details") ? ""
						: sourceJSON.getString("details").trim(), TPUtility.checkJSONObjectForNull(sourceJSON,
						"completed_rep") ? 0 : sourceJSON.getInt("completed_rep"), TPUtility.checkJSONObjectForNull(
						sourceJSON, "completed_weight") ? 0 : sourceJSON.getDouble("completed_weight"), TPUtility
						.checkJSONObjectForNull(sourceJSON, "completed_time") ? 0 : sourceJSON
						.getDouble("completed_time"), false);
	}

	/**
	 * Two sets are equal when their object ids match, whatever their reps, weights or completion.
	 * Any object that is not a TPCompletedSet, null included, gives false.
	 */
	@Override
	public boolean equals(Object object) {
		boolean success = false;
		if (object instanceof TPCompletedSet) {
			TPCompletedSet comparison = (TPCompletedSet) object;
			success = this.getObjectId() == comparison.getObjectId();
		}
		return success;
	}

	/**
	 * Returns 0 for equal ids and 1 otherwise, never a negative value, so the result tells
	 * equality rather than an order.
	 */
	@Override
	public int compareTo(TPCompletedSet another) {
		return this.equals(another) ? 0 : 1;
	}

	public boolean isComplete() {
		return isComplete;
	}

	public double getCompletedTime() {
		return this.completedTime;
	}

	public int getCompletedReps() {
		return this.completedReps;
	}

	/**
	 * The primitive field is boxed on return.
	 */
	public Double getCompletedWeight() {
		return completedWeight;
	}

	public void setCompletedReps(int completedReps) {
		this.completedReps = completedReps;
	}

	/**
	 * The argument is unboxed, so passing null throws NullPointerException.
	 */
	public void setCompletedWeight(Double completedWeight) {
		this.completedWeight = completedWeight;
	}

	public void setCompletedTime(double time) {
		this.completedTime = time;
	}

	public void setComplete(boolean isComplete) {
		this.isComplete = isComplete;
	}

	/**
	 * Writes the id, the assigned values, completed reps and weight, and details. The completed
	 * time goes under the key "time". isComplete is not written, so reading the result back
	 * through the JSON constructor gives an incomplete set.
	 */
	public JSONObject convertToJSON() throws JSONException {
		JSONObject temp = new JSONObject();

		temp.put("id", getObjectId());
		temp.put("assigned_rep", this.getAssignedReps());
		temp.put("assigned_weight", this.getAssignedWeight());
		temp.put("assigned_time", this.getAssignedTime());
		temp.put("completed_rep", this.completedReps);
		temp.put("completed_weight", this.completedWeight);
		temp.put("time", this.completedTime);
		temp.put("details", this.getDetails());

		return temp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Id: " + this.getObjectId());
		builder.append("\nAssignedReps: " + this.getAssignedReps());
		builder.append("\nAssignedTime: " + this.getAssignedTime());
		builder.append("\nAssignedWeight: " + this.getAssignedWeight());
		builder.append("\nCompletedReps: " + this.completedReps);
		builder.append("\nCompletedTime: " + this.completedTime);
		builder.append("\nCompletedWeight: " + this.completedWeight);
		builder.append("\nIsComplete: " + this.isComplete);

		return builder.toString();
	}
}

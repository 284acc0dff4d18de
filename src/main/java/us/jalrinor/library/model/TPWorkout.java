package us.jalrinor.library.model;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.ModelJsonConstants;
import us.jalrinor.library.utility.TPUtility;

/**
 A workout, such as "Day1"
 */
public class TPWorkout implements Comparable<TPWorkout>
{
	/**
	 * Required in JSON and trimmed there, so " Day1 " is stored as "Day1". The nine-argument
	 * constructor keeps it untrimmed.
	 */
	private String name;
	private String trainerNotes;
	/**
	 A String containing notes belonging to the client
	 */
	private String clientNotes;
	private ArrayList<TPTemplateExercise> exercises;
	
	/**
	 The internal ID of the workout
	 */
	private int objectId;
	/**
	 The server ID of the workout
	 */
	private int serverId;
	private int orderNumber;
	/**
	 The ID of the creator of the template
	 */
	private int ownerId;

	private ArrayList<TPWorkoutTag> tags;

	/**
	 * Both lists are stored by reference, so later changes the caller makes to them also show in
	 * this workout. This constructor is the only one that sets objectId and clientNotes.
	 */
	public TPWorkout(int objectId, int serverId, String name, int orderNumber, int ownerId, String trainerNotes,
					 String clientNotes, ArrayList<TPTemplateExercise> exercises, ArrayList<TPWorkoutTag> tags) {
		this.objectId = objectId;
		this.serverId = serverId;
		this.name = name;
		this.orderNumber = orderNumber;
		this.ownerId = ownerId;
		this.trainerNotes = trainerNotes;
		this.clientNotes = clientNotes;
		this.exercises = exercises;
		this.tags = tags;
	}

	/**
	 * Keys name, exercise_list and tags must be present or JSONException is thrown. The id,
	 * order_num, owner_id and trainer_workout_note keys are optional. On this path objectId stays
	 * 0 and clientNotes stays null.
	 */
	public TPWorkout(JSONObject workoutObject) throws JSONException
	{
		// A missing or null id becomes -1.
		serverId = TPUtility.checkJSONObjectForNull(workoutObject, ModelJsonConstants.kID) ?
				-1 : workoutObject.getInt(ModelJsonConstants.kID);

		name = workoutObject.getString(ModelJsonConstants.kNAME).trim();

		// A missing order_num becomes 999999, which places the workout after normally numbered
		// ones when sorted by ascending order number.
		orderNumber = TPUtility.checkJSONObjectForNull(workoutObject, ModelJsonConstants.kORDER_NUM) ? 999999 : workoutObject.getInt(ModelJsonConstants.kORDER_NUM);

		ownerId = !TPUtility.checkJSONObjectForNull(workoutObject, ModelJsonConstants.kOWNER_ID) ?
				workoutObject.getInt(ModelJsonConstants.kOWNER_ID) : -1;

		// A missing note becomes "" instead of null, so callers can use the value without a null
		// check.
		trainerNotes = TPUtility.checkJSONObjectForNull(workoutObject, ModelJsonConstants.kTRAINER_WORKOUT_NOTE) ?
                "" : workoutObject.getString(ModelJsonConstants.kTRAINER_WORKOUT_NOTE);

		exercises = new ArrayList<TPTemplateExercise>();
		// An empty array gives an empty list. Any entry that is not an object throws
		// JSONException.
		JSONArray exercisesArray = workoutObject.getJSONArray(ModelJsonConstants.kEXERCISE_LIST);
		for(int i = 0; i < exercisesArray.length(); i++)
		{
			JSONObject exerciseObj = exercisesArray.getJSONObject(i);
			exercises.add(new TPTemplateExercise(exerciseObj));
		}

		tags = new ArrayList<TPWorkoutTag>();
		// Required like exercise_list. Each entry is parsed by TPWorkoutTag's JSON constructor.
		JSONArray tagArray = workoutObject.getJSONArray(ModelJsonConstants.kTAGS);
		for(int i=0;i < tagArray.length();i++){
			JSONObject tagObj = tagArray.getJSONObject(i);
			tags.add(new TPWorkoutTag(tagObj));
		}
	}
	public ArrayList<TPWorkoutTag> getWorkoutTags(){
		return tags;
	}
	/**
	 * Get the name of the workout
	 * @return the name of the workout
	 */
	public String getName()
	{
		return name;
	}
	/**
	 * Get the Trainer's notes for this workout
	 * @return a String containing notes belonging to the trainer
	 */
	public String getTrainerNotes()
	{
		return trainerNotes;
	}
	
	/**
	 * Get an ArrayList of TPTemplateExercises
	 * @return exercises
	 */
	public ArrayList<TPTemplateExercise> getExercises()
	{
		return exercises;
	}
	
	public void setExercises(ArrayList<TPTemplateExercise> exercises)
	{
		this.exercises = exercises;
	}
	
	/**
	 * Get the internal ID
	 * @return the internal ID
	 */
	public int getObjectId()
	{
		return objectId;
	}
	/**
	 * The order in which the workout should be displayed
	 * @return the order number
	 */
	public int getOrderNumber()
	{
		return orderNumber;
	}
	/**
	 * Get the ID of the owner
	 * @return the owner's ID
	 */
	public int getOwnerId()
	{
		return ownerId;
	}
	
	/**
	 * Get the server's ID
	 * @return the server's ID
	 */
	public int getServerId()
	{
		return serverId;
	}

	/**
	 * Returns a Tags array to be displayed in cells
	 * @return tags array
	 */
	public ArrayList<TPWorkoutTag> getTags() {
		return tags;
	}

	public void setTags(ArrayList<TPWorkoutTag> tags) {
		this.tags = tags;
	}
	/**
	 * Returns true if one of the workout's tags has a free access tag (48)
	 * @return  true if tag 48 belongs to tags
	 */
	public boolean isFreeAccess(){
		// The probe tag has no name. It still matches, because TPWorkoutTag.equals compares only
		// tagId and category. Throws NullPointerException if tags was set to null.
		TPWorkoutTag tagToFind = new TPWorkoutTag(48, TPWorkoutTag.TagCategory.miscellaneous);
		if(tags.contains(tagToFind)){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * Both ids must match. Every workout built from JSON has objectId 0, so two of them are equal
	 * exactly when their server ids match.
	 */
	@Override
	public boolean equals(Object o){
		boolean retval = false;
		if(o instanceof TPWorkout){
			TPWorkout tagObj = (TPWorkout) o;
			if(this.objectId == tagObj.objectId && this.serverId == tagObj.serverId){
				retval = true;
			}
		}
		return retval;
	}

	@Override
	public int compareTo(TPWorkout workout) {
		return (this.orderNumber < workout.orderNumber) ? -1 : ((this.orderNumber == workout.orderNumber) ? 0 : 1);
	}
}

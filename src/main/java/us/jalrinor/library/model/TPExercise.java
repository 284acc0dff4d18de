/*
 * Describes a library exercise: setup, instruction and comment text, an image name, the
 * TPExerciseMap tags attached to it and, when built from values, a list of assigned sets. The tags
 * drive the derived answers, since getExerciseType, the free-access checks and getOwner each test
 * the map list for one specific TPExerciseMap. That test relies on TPExerciseMap.equals comparing
 * only map id, map type and category. Exercises compare and sort by object id.
 */
package us.jalrinor.library.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPEnums;
import us.jalrinor.library.utility.TPUtility;

public class TPExercise extends TPAbstractExercise implements Comparable<TPExercise>, Serializable {
	private String setup;
	private String instructions;
	private String comments;
	private ArrayList<TPExerciseMap> maps;
	private ArrayList<TPClientSet> setList;
	private int serverId;

	private Date lastImageFetch;
	private Date lastGifImageFetch;

	/**
	 * Trims every text argument, so none may be null. A null set list is replaced by an empty one,
	 * but exerciseMaps is stored as given. The image name keeps only the text before the first
	 * dot: "squat.jpg" and "squat.v2.jpg" both become "squat", and a name without a dot is kept
	 * whole.
	 */
	public TPExercise(int id, int serverId, String name, String displayName, String setup, String instructions, String comments,
			int orderNumber, int theOwnerId, String image, ArrayList<TPExerciseMap> exerciseMaps, ArrayList<TPClientSet> theSetList,
			Date lastImageFetch, Date lastGifImageFetch) {
		super(id, theOwnerId, name.trim(), displayName.trim(), orderNumber);
		this.setup = setup.trim();
		this.instructions = instructions.trim();
		this.comments = comments.trim();
		this.maps = exerciseMaps;
		this.setList = theSetList != null ? theSetList : new ArrayList<TPClientSet>();
		this.serverId = serverId;

		String imageLocation = image.trim();
		if (imageLocation.contains(".")) {
			String[] strings = imageLocation.split("\\.");
			setImageName(strings[0]);
		} else {
			setImageName(imageLocation);
		}
		this.lastImageFetch = lastImageFetch;
		this.lastGifImageFetch = lastGifImageFetch;
	}

	/**
	 * The name and the three text fields are required, since getString throws JSONException when a
	 * key is missing, and setup, instructions and comments are stored untrimmed here. The set list
	 * starts empty, so getExerciseType can yield only cardio or normal for such an exercise.
	 * serverId stays 0 and both fetch dates stay null.
	 */
	public TPExercise(JSONObject object) throws JSONException {
		super(TPUtility.checkJSONObjectForNull(object, "id") ? -1 : object.getInt("id"), TPUtility.checkJSONObjectForNull(object, "trainer_id") ? -1 : object.getInt("trainer_id"), object.getString("name").trim(), TPUtility.checkJSONObjectForNull(object, "short_name") ? ""
				: object.getString("short_name").trim(), TPUtility.checkJSONObjectForNull(object, "order_num") ? 999999 : object.getInt("order_num"));
		this.setup = object.getString("setup");
		this.instructions = object.getString("instructions");
		this.comments = object.getString("comments");
		// The image name is the second element returned by TPUtility.splitFilename.
		String[] split = TPUtility.splitFilename(object.getString("image"));
		setImageName(split[1]);
		this.setList = new ArrayList<TPClientSet>();
		maps = new ArrayList<TPExerciseMap>();

		JSONArray jsonMaps = object.getJSONArray("exercise_maps");
		TPExerciseMap temp;
		JSONObject jsonMap;

		// Each element of exercise_maps becomes a TPExerciseMap, kept in array order.
		for (int i = 0; i < jsonMaps.length(); i++) {
			jsonMap = jsonMaps.getJSONObject(i);
			temp = new TPExerciseMap(jsonMap);
			maps.add(temp);
		}
	}

	public String getSetup() {
		return setup;
	}

	public String getInstructions() {
		return instructions;
	}

	public String getComments() {
		return comments;
	}

	/**
	 * Returns the default partner constant unless the map list contains the organization map of
	 * the partner checked here.
	 */
	public TPEnums.PartnerCompany getOwner() {
		TPEnums.PartnerCompany temp = TPEnums.PartnerCompany.trainerPlus;
		if (maps.contains(TPEnums.PartnerCompany.totum.organizationMap())) {
			temp = TPEnums.PartnerCompany.totum;
		}

		return temp;
	}

	public ArrayList<TPExerciseMap> getExerciseMaps() {
		return this.maps;
	}

	/**
	 * The map test wins over the sets, so a tagged exercise is cardio even when its first set has
	 * a time. Otherwise only the first set counts: an assigned time of 30 makes it timed, a time
	 * of 0 makes it normal, and an empty set list leaves it normal.
	 */
	public ETPExerciseType getExerciseType() {
		ETPExerciseType temp = ETPExerciseType.normal;

		// keyword map that marks cardio exercises
		TPExerciseMap testMap = new TPExerciseMap(185, TPExerciseMap.MapType.keywords,
				TPExerciseMap.Category.focus);
		if (maps.contains(testMap)) {
			temp = ETPExerciseType.cardio;
		} else if (setList.size() > 0) {
			// the first set decides between a timed and a normal exercise
			temp = setList.get(0).getAssignedTime() > 0 ? ETPExerciseType.time : ETPExerciseType.normal;
		}

		return temp;
	}

	/**
	 * Matching uses TPExerciseMap.equals, so the probe needs only id, type and category; name and
	 * description are ignored.
	 */
	public boolean isFreeAccess() {
		boolean temp = false;

		// keyword map that marks free access exercises
		TPExerciseMap testMap = new TPExerciseMap(291, TPExerciseMap.MapType.keywords,
				TPExerciseMap.Category.miscellaneous);
		if (maps.contains(testMap)) {
			temp = true;
		}

		return temp;
	}

	public boolean isFreeTotumAccess() {
		boolean temp = false;

		// keyword map that marks free Totum access exercises
		TPExerciseMap testMap = new TPExerciseMap(294, TPExerciseMap.MapType.keywords,
				TPExerciseMap.Category.miscellaneous);
		if (maps.contains(testMap)) {
			temp = true;
		}

		return temp;
	}

	public Date getLastJpegImageFetch(){
		return this.lastImageFetch;
	}
	
	public Date getLastGifImageFetch(){
		return this.lastGifImageFetch;
	}
	
	public void setLastGifImageFetch(Date gif){
		this.lastGifImageFetch = gif;
	}
	public void setLastImageFetch(Date jpeg){
		this.lastImageFetch = jpeg;
	}
	public int getServerId() {
		return this.serverId;
	}

	@Override
	public boolean equals(Object object) {
		boolean success = false;
		if (object instanceof TPExercise) {
			TPExercise comparison = (TPExercise) object;
			success = this.getObjectId() == comparison.getObjectId();
		}
		return success;
	}

	/**
	 * Orders by object id: ids 3 against 7 give -1, 7 against 3 give 1, and equal ids give 0.
	 */
	@Override
	public int compareTo(TPExercise another) {
		return this.getObjectId() < another.getObjectId() ? -1 : (this.equals(another) ? 0 : 1);
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Id: " + this.getObjectId());
		builder.append("\nOwnerId: " + this.getOwnerId());
		builder.append("\nName: " + this.getDisplayName());
		builder.append("\nImageName: " + this.getImageName());
		builder.append("\nServerId: " + this.serverId);
		builder.append("\nSetUp: " + this.setup);
		builder.append("\ncomments: " + this.comments);
		builder.append("\nInstructions: " + this.instructions);

		builder.append("\nExerciseMaps: ");
		for (TPExerciseMap map : maps) {
			builder.append("\n\t" + map);
		}

		return builder.toString();
	}
}

/*
 * Represents one tag attached to an exercise, identified by a numeric map id together with a
 * MapType and a Category, plus a name and a description. It is built from values or from JSON. On
 * the JSON path, the private helpers try alternative keys and fall back to defaults, and the
 * nested enums turn the stored integer codes into constants. equals and compareTo look only at id,
 * type and category, so a map built from three values can serve as a lookup key against maps
 * loaded from JSON.
 */
package us.jalrinor.library.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPExerciseMap implements Comparable<TPExerciseMap>, Serializable {
	private int mapId;
	private MapType mapTypeId;
	private Category category;
	private String name;
	private String description;

	public TPExerciseMap(int mapId, MapType mapTypeId, Category category, String name, String desc) {
		this.mapId = mapId;
		this.mapTypeId = mapTypeId;
		this.category = category;
		this.name = name;
		description = desc;
	}

	/**
	 * Leaves name and description null, which is enough for equality tests because they ignore
	 * both.
	 */
	public TPExerciseMap(int mapId, MapType mapTypeId, Category category) {
		this.mapId = mapId;
		this.mapTypeId = mapTypeId;
		this.category = category;
	}

	/**
	 * description is never read from JSON, so it stays null. A missing map_type_id gives
	 * environment, and an integer with no matching MapType gives null.
	 */
	public TPExerciseMap(JSONObject sourceJSON) throws JSONException {
		name = TPUtility.checkJSONObjectForNull(sourceJSON, "name") ? "" : sourceJSON.getString("name");

		mapId = getMapId(sourceJSON);
		mapTypeId = TPUtility.checkJSONObjectForNull(sourceJSON, "map_type_id") ? MapType.environment : MapType.fromInt(sourceJSON.getInt("map_type_id"));

		category = getCategory(sourceJSON);
	}

	public MapType getMapType() {
		return mapTypeId;
	}

	public int getMapId() {
		return mapId;
	}

	public String getName() {
		return name;
	}

	public Category getCategory() {
		return category;
	}

	@Override
	public boolean equals(Object object) {
		boolean success = false;
		if (object instanceof TPExerciseMap) {
			TPExerciseMap comparison = (TPExerciseMap) object;
			// name and description take no part in equality.
			success = mapTypeId == comparison.mapTypeId && mapId == comparison.mapId && category == comparison.category;
		}
		return success;
	}

	public void setMapTypeId(MapType type) {
		mapTypeId = type;
	}

	/**
	 * Compare this object to the specified object.
	 * 
	 * @param another
	 *            The object to compare to this instance.
	 * @return 0 if they are equal, otherwise 1.
	 */
	@Override
	public int compareTo(TPExerciseMap another) {
		return this.equals(another) ? 0 : 1;
	}

	/**
	 * Reads map_id first and falls back to id only when map_id is missing or -1. For example
	 * {"id":12} yields 12, and with neither key the result is -1.
	 */
	private int getMapId(JSONObject sourceJSON) throws JSONException {
		int sourceMapId = TPUtility.checkJSONObjectForNull(sourceJSON, "map_id") ? -1 : sourceJSON.getInt("map_id");

		if (sourceMapId == -1) {
			sourceMapId = TPUtility.checkJSONObjectForNull(sourceJSON, "id") ? -1 : sourceJSON.getInt("id");
		}

		return sourceMapId;
	}

	/**
	 * category_id wins unless it is missing or maps to none, in which case category is read, and a
	 * missing category gives common. For example {"category":29} gives miscellaneous. A
	 * category_id with no matching constant yields null, which is not none, so no fallback
	 * happens.
	 */
	private Category getCategory(JSONObject sourceJSON) throws JSONException {
		Category temp = TPUtility.checkJSONObjectForNull(sourceJSON, "category_id") ? Category.none : Category.fromInt(sourceJSON.getInt("category_id"));

		// without a category id fall back to the "category" field
		if (temp == Category.none) {
			temp = TPUtility.checkJSONObjectForNull(sourceJSON, "category") ? Category.common : Category.fromInt(sourceJSON.getInt("category"));
		}

		return temp;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("Id: " + mapId);
		builder.append("\nMapTypeId: " + mapTypeId);
		builder.append("\nName: " + name);
		builder.append("\nDescription: " + description);
		builder.append("\nCategory: " + category);

		return builder.toString();
	}

	public enum MapType {
		keywords(1), primaryMuscle(2), supportingMuscle(3), medium(4), environment(5);

		private final int value;

		MapType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Searches the constants one by one: fromInt(3) gives supportingMuscle, and an unknown
		 * code such as 0 gives null.
		 */
		public static MapType fromInt(int value) {
			for (MapType type : values()) {
				if (type.getValue() == value) {
					return type;
				}
			}

			return null;
		}
	}

	public enum Category {
		none(-1), qualifiers(1), legPosition(2), bodyPosition(3), armPosition(4), angle(5), cablePosition(6), grip(7), attachment(8), units(9), force(10), focus(
				11), rootName(12), bosuPosition(13), basic(14), Functional(15), Specialty(16), common(17), machine(18), gym(19), lowerLegs(20), legs(21), trunk(
				22), upperBody(23), arms(24), wholeBody(25), organization(26), FMSTest(27), FMSCorrection(28), miscellaneous(29), bandType(30);

		private final int value;

		Category(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

		/**
		 * Same lookup as MapType.fromInt: fromInt(11) gives focus, fromInt(-1) gives none, and an
		 * unknown code gives null.
		 */
		public static Category fromInt(int value) {
			for (Category cat : values()) {
				if (cat.getValue() == value) {
					return cat;
				}
			}

			return null;
		}
	}
}

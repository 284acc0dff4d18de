/*
 * Models one assessment protocol: a measurement definition with a data type, bounds, a step and a
 * values string, built either from plain fields or from a backend JSON object. The JSON
 * constructor fills fallbacks for null fields, maps the backend data_type text to an
 * AssessmentDataType through convertDataType, and then normalizes values through checkValues,
 * which needs dataType and protocolId to be set first. valuesToDisplay turns bounds and step into
 * pickable options per type, diff subtracts one entry's values from another of the same protocol,
 * and convertToJSON writes a subset of fields back with getBackendProtocolType naming the type.
 * Equality, hashing and ordering all rest on the objectId and protocolId pair.
 */
package us.jalrinor.library.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import static us.jalrinor.library.utility.TPUtility.checkJSONObjectForNull;
import static us.jalrinor.library.utility.TPUtility.convertToDoubleStringHeightValue;
import static us.jalrinor.library.utility.TPUtility.convertToDoubleStringTimeMaxValue;
import static us.jalrinor.library.utility.TPUtility.convertToDoubleStringTimeMinValue;
import static us.jalrinor.library.utility.TPUtility.logErrorInCrashlytics;
import static us.jalrinor.library.utility.TPUtility.readDate;
import static us.jalrinor.library.utility.TPUtility.removeOptionalFromHeightString;
import static us.jalrinor.library.utility.TPUtility.removeOptionalFromString;
import static us.jalrinor.library.utility.TPUtility.roundUpDecimalPointAndHideZeros;

public class TPAssessmentProtocol implements Comparable<TPAssessmentProtocol> {
	private int objectId;
	private int protocolId;
	private int orderNumber;
	private String name;
	private String description;
	private int ownerId;
	private String unitType;
	/**
	 * Public, so it can be changed without setValues; whether it holds an answer or a
	 * comma-separated option list depends on dataType.
	 */
	public String values;
	private String minValue;
	private String maxValue;
	/**
	 * The JSON constructor keeps this positive and finite, falling back to 1.0, while the full
	 * constructor and setStepValue store whatever they are given.
	 */
	private double stepValue;
	private String defaultValue;
	private AssessmentDataType dataType;


	/**
	 * Stores every argument as given; unlike the JSON constructor, values is not passed through
	 * checkValues and stepValue is not checked.
	 */
	public TPAssessmentProtocol(int objectId, int protocolId, int orderNumber, int ownerId, String name, String description, String unitType, String values, String minValue, String maxValue, double stepValue, String defaultValue, AssessmentDataType dataType){
		this.objectId = objectId;
		this.protocolId = protocolId;
		this.orderNumber = orderNumber;
		this.name = name;
		this.description = description;
		this.orderNumber = orderNumber;
		this.ownerId = ownerId;

		this.unitType = unitType;
		this.values = values;

		this.minValue = minValue;
		this.maxValue = maxValue;

		this.stepValue = stepValue;
		this.defaultValue = defaultValue;

		this.dataType = dataType;

	}

	/**
	 * Takes protocolId before objectId, the reverse of the full constructor; fields not passed
	 * keep Java defaults, so values, bounds and description are null and stepValue is 0.
	 */
	public TPAssessmentProtocol(int protocolId, int objectId, String name, String unitType, AssessmentDataType dataType) {
		this.protocolId = protocolId;
		this.objectId = objectId;
		this.name = name;
		this.unitType = unitType;
		this.dataType = dataType;
	}

	public TPAssessmentProtocol(JSONObject jsonObject) throws JSONException {

		// A null id becomes -1, which still takes part in equals and hashCode.
		this.objectId = checkJSONObjectForNull(jsonObject, "id") ? -1 : jsonObject.getInt("id");

		// protocol_id wins over assessment_protocol_group_id; when neither key exists protocolId
		// stays 0.
		if (jsonObject.has("protocol_id")) {
			this.protocolId = checkJSONObjectForNull(jsonObject, "protocol_id") ? -1 : jsonObject.getInt("protocol_id");
		} else if (jsonObject.has("assessment_protocol_group_id")) {
			this.protocolId = checkJSONObjectForNull(jsonObject, "assessment_protocol_group_id") ? -1 : jsonObject.getInt("assessment_protocol_group_id");
		}

		this.orderNumber = checkJSONObjectForNull(jsonObject, "order_num") ? 999999 : jsonObject.getInt("order_num");
		this.ownerId = checkJSONObjectForNull(jsonObject, "owner_id") ? 0 : jsonObject.getInt("owner_id");

		// unit_type, name, description and data_type are read with getString, which throws
		// JSONException when the key is absent, so a protocol without them cannot be built.
		this.unitType = jsonObject.getString("unit_type");
		this.name = jsonObject.getString("name").trim();
		this.description = jsonObject.getString("description").trim();

		this.minValue = checkJSONObjectForNull(jsonObject, "min_value") ? "" : jsonObject.getString("min_value").trim();
		this.maxValue = checkJSONObjectForNull(jsonObject, "max_value") ? "" : jsonObject.getString("max_value").trim();

		// A parsed step replaces 1.0 only when it is positive and finite: "0.5" gives 0.5, while
		// "0", "-1", "Infinity", NaN or unparseable text is logged and leaves 1.0.
		this.stepValue = 1.0;
		if (!checkJSONObjectForNull(jsonObject, "step_value")) {
			try {
				double parsedStep = Double.valueOf(jsonObject.getString("step_value"));
				if (parsedStep > 0 && !Double.isInfinite(parsedStep)) {
					this.stepValue = parsedStep;
				} else {
					logErrorInCrashlytics("Bad app","Invalid value ("+ jsonObject.getString("step_value") +") for object `step_value` from protocol id: " + this.protocolId);
				}
			} catch (Exception e) {
				logErrorInCrashlytics("Bad app","Unable to parse value ("+ jsonObject.getString("step_value") +") for object `step_value` from protocol id: " + this.protocolId);
			}
		}

		this.defaultValue = checkJSONObjectForNull(jsonObject, "default_value") ? "" : jsonObject.getString("default_value").trim();
		// dataType must be set before checkValues runs on the next lines, because checkValues
		// switches on it.
		this.dataType = convertDataType(jsonObject.getString("data_type"));
		this.values = checkJSONObjectForNull(jsonObject, "values") ? "" : jsonObject.getString("values").trim();
	    this.values = checkValues(values);

	}

	public int getObjectId() {
		return objectId;
	}

	public int getProtocolId() {
		return protocolId;
	}

	public String getMinValue() {
		return minValue;
	}

	public void setMinValue(String minValue) {
		this.minValue = minValue;
	}

	public String getMaxValue() {
		return maxValue;
	}

	public void setMaxValue(String maxValue) {
		this.maxValue = maxValue;
	}

	public double getStepValue() {
		return stepValue;
	}

	public void setStepValue(double stepValue) {
		this.stepValue = stepValue;
	}

	public String getUnitType() {
		return unitType;
	}

	public int getOrderNumber() {
		return orderNumber;
	}

	public int getOwnerId() {
		return ownerId;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	/**
	 * The returned type depends on dataType: a String, an Integer or Double (0 or 0.0 when values
	 * does not parse), a Date from readDate, a list of strings, or for height and time a list of
	 * two string lists.
	 */
	public Object valuesToDisplay() {
		Object valuesToDisplay = values;
		ArrayList<ArrayList<String>> list;
		switch (dataType) {
			case textField:
				valuesToDisplay = values;
				break;
			case intField:
				try {
					valuesToDisplay = Integer.valueOf(values);
				} catch (Exception e) {
					valuesToDisplay = 0;
				}
				break;
			case doubleField:
				try {
					valuesToDisplay = Double.valueOf(values);
				} catch (Exception e) {
					valuesToDisplay = 0.0;
				}
				break;
			case heightField:

				list = new ArrayList<>(2);
				valuesToDisplay = list;
				ArrayList<String> values1 = new ArrayList<>();
				ArrayList<String> values2 = new ArrayList<>();
				// The first list steps by whole units from the min's first component to the max's;
				// the second starts at the min's second component and steps by stepValue; both
				// bounds are recomputed on every loop test.
				for (double sv = convertToDoubleStringHeightValue(minValue, 2.0, 0.0)[0]; sv <= convertToDoubleStringHeightValue(maxValue, 11.0, 11.0)[0]; sv += 1.0) {
					values1.add(String.valueOf((int) Math.round(sv)));
				}
				for (double sv = convertToDoubleStringHeightValue(minValue, 2.0, 0.0)[1]; sv <= convertToDoubleStringHeightValue(maxValue, 11.0, 11.0)[1]; sv += stepValue) {
					values2.add(roundUpDecimalPointAndHideZeros(sv, 2));
				}
				list.add(values1);
				list.add(values2);

				break;

			case timeField:
				list = new ArrayList<>(2);
				valuesToDisplay = list;
				values1 = new ArrayList<>();
				values2 = new ArrayList<>();

				// Unlike heightField, both lists here step by stepValue and each entry is rounded
				// to a whole number.
				for (double sv = convertToDoubleStringTimeMinValue(minValue)[0]; sv <= convertToDoubleStringTimeMaxValue(maxValue)[0]; sv += stepValue) {
					values1.add(String.valueOf((int) Math.round(sv)));
				}
				for (double sv = convertToDoubleStringTimeMinValue(minValue)[1]; sv <= convertToDoubleStringTimeMaxValue(maxValue)[1]; sv += stepValue) {
					values2.add(String.valueOf((int) Math.round(sv)));
				}

				list.add(values1);
				list.add(values2);

				break;
			case dateField:
				valuesToDisplay = readDate(values);
				break;
			case radioField:
				// "Yes, No" becomes the list ["Yes", "No"]; without a comma the untrimmed values
				// String itself is returned rather than a one-item list.
				String rangeString = values.trim();

				ArrayList<String> tempArray = new ArrayList<>();
				if (rangeString.contains(",")) {
					String[] array = rangeString.split(",");
					for (String aRange : array) {
						tempArray.add(aRange.trim());
					}
					valuesToDisplay = tempArray;
				} else {
					valuesToDisplay = values;
				}
				break;
			case rangeField:
				tempArray = new ArrayList<>();
				// A bound that fails to parse is logged and stays at 0.0 for min or 1.0 for max.
				double min = 0.0, max = 1.0;
				try {
					min = Double.parseDouble(minValue);
				} catch (Exception e) {
					logErrorInCrashlytics("Bad app", e.toString());
				}
				try {
					max = Double.parseDouble(maxValue);
				} catch (Exception e) {
					logErrorInCrashlytics("Bad app", e.toString());
				}

				if (min <= max) {
					// each step is rounded to two decimals to avoid floating-point drift
					for (double sv = min; sv <= max; ) {
						tempArray.add(roundUpDecimalPointAndHideZeros(sv, 2));
						// With min 0, max 1 and step 0.25 this yields 0, 0.25, 0.5, 0.75 and 1,
						// then 1.25 ends the loop; a step below 0.005 rounds next back to sv, and
						// without the break the loop would never end.
						double next = Math.round((sv + stepValue) * 100) / 100.0;
						if (next <= sv) {
							break;
						}
						sv = next;
					}
				} else {
					logErrorInCrashlytics("Bad app", "Error with getting valuesToDisplay for rangeField, min value " +
							min + " is greater than max value " + max);
					// When min exceeds max, the only option offered is one entry for 1.0.
					tempArray.add(roundUpDecimalPointAndHideZeros(1.0, 2));
				}
				valuesToDisplay = tempArray;
				break;


		}

		return valuesToDisplay;
	}

	public String getValues() {
		return values;
	}

	public void setValues(String values) {
		this.values = values;
	}

	public String getName() {
		return name;
	}

	public AssessmentDataType getDataType() {
		return dataType;
	}

	/**
	 * Only objectId and protocolId count; name, values and the other fields are ignored, which
	 * matches hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof TPAssessmentProtocol) {
			TPAssessmentProtocol o = (TPAssessmentProtocol) obj;
			return this.objectId == o.objectId && this.protocolId == o.protocolId;
		}

		return false;
	}

	@Override
	public int hashCode() {
		return 31 * objectId + protocolId;
	}

	@Override
	public int compareTo(TPAssessmentProtocol tpAssessmentProtocol) {
		// Orders by objectId, then protocolId, and returns 0 exactly when equal.
		int c = Integer.compare(objectId, tpAssessmentProtocol.objectId);
		return c != 0 ? c : Integer.compare(protocolId, tpAssessmentProtocol.protocolId);
	}

	/**
	 * Only the first word is matched, case-insensitively: "Range Field" and "Seconds Field" give
	 * rangeField, "Number Field" and "Percentage" give doubleField, and unknown words give
	 * textField. No input yields intField, so intField arises only from the constructors that take
	 * an AssessmentDataType.
	 */
	private AssessmentDataType convertDataType(String dataType) {
		dataType = dataType.trim().toLowerCase();
		if (dataType.contains(" ")) {
			dataType = dataType.split(" ")[0];
		}
		switch (dataType) {
			case "seconds":
			case "range":
				return AssessmentDataType.rangeField;
			case "time":
				return AssessmentDataType.timeField;
			case "date":
				return AssessmentDataType.dateField;
			case "height":
				return AssessmentDataType.heightField;
			case "number":
			case "percentage":
				return AssessmentDataType.doubleField;
			case "radio":
				return AssessmentDataType.radioField;
			case "text":
			default:
				return AssessmentDataType.textField;
		}
	}


	public enum AssessmentDataType {
		textField,
		intField,
		doubleField,
		dateField,
		radioField,
		rangeField,
		timeField,
		heightField;

		/**
		 * Maps a type back to backend text, depending on the protocol id for two types; read back
		 * through convertDataType, intField's "Seconds Field" becomes rangeField, as does
		 * rangeField's "Seconds Field" for protocol ids 135 to 137.
		 */
		public String getBackendProtocolType(TPAssessmentProtocol protocol){
			switch (this) {
				case textField:
					return "Text Field";
				case intField:
					return "Seconds Field";
				case doubleField:
					if (protocol.getProtocolId() == 89){
						return "Percentage";
					}
					return "Number Field";
				case dateField:
					return "Date Field";
				case radioField:
					return "Radio";
				case rangeField:
					switch (protocol.getProtocolId()){
						case 135:
						case 136:
						case 137:
							return "Seconds Field";
					}
					return "Range Field";
				case timeField:
					return "Time Field";
				case heightField:
					return "Height Field";
				default:
					return "";
			}
		}
	}

	/**
	 * Returns null when the protocol ids differ and "--" when either values is null or no
	 * difference can be computed; textField and radioField always give "--". Only this entry's
	 * dataType is consulted.
	 */
	public String diff(TPAssessmentProtocol other) {
		int protocol = other.protocolId;
		if (this.protocolId != protocol)
			return null;
		String r = "--";
		if (values != null && other.values!=null) {

			switch (dataType) {
				case textField:
				case radioField:
					break;
				case intField:
					try {
						// Subtracts the other value from this one: "12" and "9" give "3"; a value
						// that fails to parse, including an empty one, leaves "--".
						int int1 = Integer.valueOf(values);
						int int2 = Integer.valueOf(other.values);
						if (!values.isEmpty())
							r = String.valueOf(int1 - int2);
					} catch (Exception e) {
					}
					break;
				case rangeField:
				case doubleField:
					try {
						double double1 = Double.valueOf(values);
						double double2 = Double.valueOf(other.values);
						if (!values.isEmpty())
							r = String.valueOf(roundUpDecimalPointAndHideZeros(double1 - double2, 2));
					} catch (Exception e) {
					}
					break;

				case heightField:
					double[] values1 = convertToDoubleStringHeightValue(values, 0, 0);
					double[] values2 = convertToDoubleStringHeightValue(other.values, 0, 0);
					if (!values.isEmpty())
						try {
							// Both sides are converted to total inches, and the sign applies to
							// the whole difference.
							double totalInches = (values1[0] * 12 + values1[1]) - (values2[0] * 12 + values2[1]);
							double absInches = Math.abs(totalInches);
							r = (totalInches < 0 ? "-" : "") + (int) (absInches / 12) + "'" + (absInches % 12) + "\"";
						} catch (Exception e) {

						}
					break;
				case timeField:
					values1 = convertToDoubleStringTimeMinValue(values);
					values2 = convertToDoubleStringTimeMinValue(other.values);
					if (!values.isEmpty())
						try {
							// For arrays [1, 30] and [2, 0] this is 90 - 120 = -30 seconds,
							// printed as "-0:30"; the format pads the seconds to two digits.
							double totalSeconds = (values1[0] * 60 + values1[1]) - (values2[0] * 60 + values2[1]);
							double absSeconds = Math.abs(totalSeconds);
							r = (totalSeconds < 0 ? "-" : "") + (int) (absSeconds / 60) + ":" + String.format(Locale.getDefault(), "%02.0f", absSeconds % 60);
						} catch (Exception e) {

						}
					break;
				case dateField:
					Date d1 = readDate(values);
					Date d2 = readDate(other.values);
					if (d1 != null && d2 != null) {
						long duration = d1.getTime() - d2.getTime();
						// toDays truncates toward zero, so a gap of 36 hours gives "1"; if either
						// date does not read, r stays "--".
						r = String.valueOf(Math.round(TimeUnit.MILLISECONDS.toDays(duration)));
					}
					break;
				default:
					r = "";
			}
		}

		return r;
	}

	/**
	 * Writes only id, protocol_id, unit_type, values, name, data_type and description; bounds,
	 * step, default, order and owner are left out, and the id is always written under protocol_id
	 * even when it was read from assessment_protocol_group_id.
	 */
	public JSONObject convertToJSON() throws JSONException {
		JSONObject jsonObject = new JSONObject();

		jsonObject.put("id", objectId);
		jsonObject.put("protocol_id", protocolId);
		jsonObject.put("unit_type", unitType);
		jsonObject.put("values", values);
		jsonObject.put("name", name);
		jsonObject.put("data_type", dataType.getBackendProtocolType(this));
		jsonObject.put("description", description);


		return jsonObject;
	}

	/**
	 * For numeric types the value is restated as a double, so "12" becomes "12.0", except for
	 * protocol 139, whose text is kept as is; a value that does not parse is logged and falls
	 * through to return "".
	 */
	private String checkValues(String v) {
		switch (dataType) {
			case doubleField:
			case intField:
				String value = removeOptionalFromString(v);
				if (protocolId != 139) {
					try {
						return String.valueOf(Double.parseDouble(value));
					} catch (Exception e) {
						logErrorInCrashlytics("Bad app", "Not able to convert protocol value: " + v + " to double " + e.getMessage());
					}

				} else {
					return value;
				}
				break;
			case textField:
			case radioField:
			case rangeField:
			case timeField:
			case dateField:
				return removeOptionalFromString(v);
			case heightField:
				return removeOptionalFromHeightString(v);
		}
		return "";
	}
}

/*
 * Models a workout tag made of a numeric tag ID and a TagCategory, built either from explicit
 * values or from a server JSON object. Equality, hashing and ordering use only the ID and the
 * category, so a tag made with the two-argument constructor matches a fully loaded tag in list
 * lookups, which TPWorkout.isFreeAccess relies on. The nested enum maps integer category codes to
 * constants and display labels.
 */
package us.jalrinor.library.model;

import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.ModelJsonConstants;
import us.jalrinor.library.utility.TPUtility;

public class TPWorkoutTag implements Comparable<TPWorkoutTag> {

    private TagCategory category;
    private String name;
    private int tagId;
    /**
     * The two-argument and JSON constructors never set description, ownerId or orderNumber, so
     * these defaults stay; only the six-argument constructor overwrites them.
     */
    private String description ="";
    private int ownerId = -1;
    private int orderNumber = -1;

    /**
     * Leaves name null; this is enough for lookups through equals, such as List.contains.
     */
    public TPWorkoutTag(int tagId, TagCategory category){
        this.tagId = tagId;
        this.category = category;
    }
    public TPWorkoutTag(int tagId, TagCategory category,String tagName,String tagDescription,int ownerId,int orderNumber){
        this.tagId = tagId;
        this.category = category;
        // trim() throws NullPointerException when tagName is null; the JSON constructor, by
        // contrast, stores its name without trimming.
        this.name = tagName.trim();
        this.description = tagDescription;
        this.ownerId = ownerId;
        this.orderNumber = orderNumber;
    }
    public TPWorkoutTag(JSONObject tagObj) throws JSONException {
        // When TPUtility.checkJSONObjectForNull reports the key, the ID falls back to -1.
        this.tagId = !TPUtility.checkJSONObjectForNull(tagObj, ModelJsonConstants.kTAG) ?
                tagObj.getInt(ModelJsonConstants.kTAG) : -1;
        // A reported-null category becomes none, but an unknown code such as 0 passes through
        // fromInt and leaves category null, a case that hashCode and compareTo each handle.
        this.category = TPUtility.checkJSONObjectForNull(tagObj, ModelJsonConstants.kCATEGORY) ?
                TagCategory.none : TagCategory.fromInt(tagObj.getInt(ModelJsonConstants.kCATEGORY));
        this.name = !TPUtility.checkJSONObjectForNull(tagObj, ModelJsonConstants.kNAME) ?
                tagObj.getString(ModelJsonConstants.kNAME) : "";
    }
    public TagCategory getCategory() {
        return category;
    }

    public void setCategory(TagCategory category) {
        this.category = category;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTagId() {
        return tagId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getOwnerId() {
        return ownerId;
    }

    public void setOwnerId(int ownerId) {
        this.ownerId = ownerId;
    }

    public int getOrderNumber() {
        return orderNumber;
    }

    public void setOrderNumber(int orderNumber) {
        this.orderNumber = orderNumber;
    }

    @Override
    public boolean equals(Object o){
        boolean retval = false;
        if(o instanceof  TPWorkoutTag){
            TPWorkoutTag tagObj = (TPWorkoutTag) o;
            // Enum constants compare by identity, and two tags with the same ID and null
            // categories are equal.
            if(this.tagId == tagObj.tagId && this.category == tagObj.category){
                retval = true;
            }
        }
        return retval;
    }
    @Override
    public int hashCode() {
        // Uses the same two fields as equals, so equal tags hash alike; tag 5 in focus gives 31 *
        // 5 + 6 = 161, a null category adds 0, and none adds -1.
        return 31 * tagId + (category == null ? 0 : category.getValue());
    }
    @Override
    public int compareTo(TPWorkoutTag tag) {
        // orders by tagId, then by category value; returns 0 for equal tags
        if (this.tagId != tag.tagId) {
            return Integer.compare(this.tagId, tag.tagId);
        }
        // A null category sorts before every constant, none(-1) included, and the result stays
        // consistent with equals.
        int thisCategory = this.category == null ? Integer.MIN_VALUE : this.category.getValue();
        int otherCategory = tag.category == null ? Integer.MIN_VALUE : tag.category.getValue();
        return Integer.compare(thisCategory, otherCategory);
    }

    public enum TagCategory{
        none(-1),
        goal(1),
        phase(2),
        facility(3),
        numberOfDays(4),
        fitnessLevel(5),
        focus(6),
        workoutTime(7),
        miscellaneous(8),
        workoutType(9);


        private final int value;

        private TagCategory(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in declaration order and returns null for any code that is not
         * listed, for example 0 or 10.
         */
        public static TagCategory fromInt(int intValue){
            for(TagCategory category:values()){
                if(category.getValue() == intValue)
                    return category;
            }
            return null;
        }
        public int getValue(){
            return value;
        }

        @Override
        public String toString() {
            // Each constant has its own case, so this starting value is always replaced; goal and
            // phase share the "Goal" label.
            String label = "Goal";
            switch(this){
                case goal:
                case phase:
                    label = "Goal";
                    break;
                case facility:
                    label = "Facility";
                    break;
                case numberOfDays:
                    label = "# of Days";
                    break;
                case fitnessLevel:
                    label = "Level";
                    break;
                case focus:
                    label = "Focus";
                    break;
                case workoutTime:
                    label = "Workout Time (min)";
                    break;
                case workoutType:
                    label = "Workout Type";
                    break;
                case miscellaneous:
                    label = "Miscellaneous";
                    break;
                case none:
                    label = "N/A";
                    break;
                default:
                    label = "";
                    break;
            }
            return label;
        }
    }
}

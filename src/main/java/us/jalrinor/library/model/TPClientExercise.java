package us.jalrinor.library.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

/**
 * An exercise as assigned to one client. The sets count is kept equal to setList.size() by every
 * constructor and setter that changes setList.
 */
public class TPClientExercise extends TPAbstractExercise implements Comparable<TPClientExercise>, Serializable {
    /// This is a client-specific exercise

    private int exerciseId;
    private int sets;
    private boolean isSuperSet;
    private double weight;
    private String tempo;
    private long restTime;
    private String trainerNotes;

    private ArrayList<TPExerciseMap> maps;
    private ArrayList<TPClientSet> setList;

    /**
     * Default constructor
     */
    private TPClientExercise() {}

    /**
     * This constructor allows us to specify which order the exercises should be displayed in and if they're supersets or not.
     *
     * @param objectId      Exercise ID
     * @param exerciseId    ID of the source exercise based on in the global library
     * @param ownerId       ID of who created the exercise in the first place (if it's not a global exercise)
     * @param name          Name of the exercise
     * @param shortName     Short version of the name
     * @param orderNumber   Number of the exercise according to the order in which it's performed
     * @param weight        Client weight used for this exercise
     * @param tempo         Tempo for this exercise
     * @param restTime      Rest time in seconds between sets or supersets
     * @param isSuperSet    Boolean telling us if this exercise is a superset or not
     * @param trainerNotes  Trainer notes for this exercise
     * @param maps          Mappings for this exercise
     * @param setList       Set list containing all the reps, sets, distances, etc.. for this exercise
     */
    public TPClientExercise(int objectId, int exerciseId, int ownerId, String name, String shortName, int orderNumber, Double weight, String tempo, long restTime, boolean isSuperSet, String trainerNotes, ArrayList<TPExerciseMap> maps, ArrayList<TPClientSet> setList) {
        // name, shortName, tempo and trainerNotes are trimmed, so none may be null. weight is
        // unboxed, so a null Double throws. setList must be non-null because its size is taken
        // below.
        super(objectId, ownerId, name.trim(), shortName.trim(), orderNumber);
        this.exerciseId = exerciseId;
        this.isSuperSet = isSuperSet;
        this.weight = weight;
        this.tempo = tempo.trim();
        this.restTime = restTime;
        this.trainerNotes = trainerNotes.trim();
        this.maps = maps;
        this.setList = setList;
        sets = this.setList.size();
        // The image name is the source exercise ID as text, for example exerciseId 1158 gives
        // "1158".
        setImageName(String.valueOf(this.exerciseId));
    }

    /**
     * Constructor for a client-specific exercise
     *
     * @param source is a JSONObject in the following format:
     *               {
     *               "id":1158,
     *               "name":"Push-ups",
     *               "short_name":"Pushups",
     *               "sets":3,
     *               "weight":0.0,
     *               "tempo":"2-0-2",
     *               "superset":false,
     *               "order_num":1,
     *               "rest_time":"1 min",
     *               "trainer_notes":"Gotta do them",
     *               "exercise_maps":[
     *               {
     *               "id":1219,
     *               "exercise_id":1158,
     *               "map_id":150,
     *               "map_type":"ASSESSMENT",
     *               "category":null
     *               },
     *               {
     *               "id":1220,
     *               "exercise_id":1158,
     *               "map_id":21,
     *               "map_type":"BODY_PART",
     *               "category":null
     *               }
     *               ],
     *               "set_list":[
     *               {
     *               "records":[
     *               {
     *               "id":2042,
     *               "client_set_id":1448,
     *               "reps":17,
     *               "weight":0.0,
     *               "created":"02-12-2016 14:35",
     *               "updated":"02-12-2016 14:35"
     *               }
     *               ],
     *               "id":1448,
     *               "client_exercise_id":1158,
     *               "assigned_reps":0,
     *               "set_num":1
     *               },
     *               {
     *               "records":[
     *               {
     *               "id":2043,
     *               "client_set_id":1449,
     *               "reps":2,
     *               "weight":0.0,
     *               "created":"02-12-2016 14:38",
     *               "updated":"02-12-2016 14:38"
     *               }
     *               ],
     *               "id":1449,
     *               "client_exercise_id":1158,
     *               "assigned_reps":0,
     *               "set_num":2
     *               },
     *               {
     *               "records":[
     *               {
     *               "id":2044,
     *               "client_set_id":1450,
     *               "reps":35,
     *               "weight":0.0,
     *               "created":"02-12-2016 14:38",
     *               "updated":"02-12-2016 14:38"
     *               }
     *               ],
     *               "id":1450,
     *               "client_exercise_id":1158,
     *               "assigned_reps":0,
     *               "set_num":3
     *               }
     *               ]
     *               }
     * @throws JSONException
     */
    public TPClientExercise(JSONObject source) throws JSONException {
        // "name" and "short_name" are read unchecked and throw JSONException when missing. A
        // missing order number falls back to 999999, and a missing id or owner_id to -1.
        super(!TPUtility.checkJSONObjectForNull(source, "id") ? source.getInt("id") : -1, !TPUtility.checkJSONObjectForNull(source, "owner_id") ? source.getInt("owner_id") : -1, source.getString("name").trim(), source.getString("short_name").trim(), !TPUtility.checkJSONObjectForNull(source, "order_num") ? source.getInt("order_num") : 999999);
        ArrayList<TPClientSet> clientSetList;
        ArrayList<TPExerciseMap> m;
        Double w = -1.0;

        exerciseId = !TPUtility.checkJSONObjectForNull(source, "exercise_id") ? source.getInt("exercise_id") : -1;
        // "superset", "tempo", "rest_time", "trainer_notes", "set_list" and "exercise_maps" are
        // all required. Any one missing throws JSONException.
        isSuperSet = source.getBoolean("superset");
        // Any failure while reading weight gives 0.0 instead of aborting the parse.
        try {
            w = Double.valueOf(source.getString("weight").trim());
        } catch (Exception e) {
            w = 0.0;
        }
        weight = w;
        tempo = source.getString("tempo").trim();
        // rest_time arrives as text such as "1 min" and is stored as seconds.
        restTime = TPUtility.convertTimeFormatToSeconds(source.getString("rest_time").trim());
        trainerNotes = source.getString("trainer_notes").trim();

        clientSetList = new ArrayList<>();
        JSONArray v = source.getJSONArray("set_list");
        for (int n = 0; n < v.length(); n++) {
            JSONObject obj = v.getJSONObject(n);
            clientSetList.add(new TPClientSet(obj));
        }

        // The JSON "sets" value is ignored, and the count comes from set_list. The sample has
        // three set entries, so sets is 3.
        sets = clientSetList.size();
        setList = clientSetList;

        m = new ArrayList<TPExerciseMap>();
        JSONArray ex = source.getJSONArray("exercise_maps");
        for (int n = 0; n < ex.length(); n++) {
            JSONObject obj = ex.getJSONObject(n);
            m.add(new TPExerciseMap(obj));
        }
        maps = m;

        // Repeats the exercise_id lookup, so the image name is "-1" when the key is absent.
        setImageName(String.valueOf(!TPUtility.checkJSONObjectForNull(source, "exercise_id") ? source.getInt("exercise_id") : -1));
    }

    @Override
    public int compareTo(TPClientExercise p) {
        int c = Integer.compare(getObjectId(), p.getObjectId());
        return c != 0 ? c : Integer.compare(exerciseId, p.exerciseId);
    }

    @Override
    public boolean equals(Object p) {
        // Both the object ID and the source exercise ID must match.
        return (p instanceof TPClientExercise) ? (getObjectId() == ((TPClientExercise) p).getObjectId() && exerciseId == ((TPClientExercise) p).exerciseId ? true : false) : false;
    }

    /**
     * Cardio takes precedence over time. The map lookup depends on TPExerciseMap.equals matching
     * this probe map. Only the first set's assigned time decides between time and normal.
     */
    public ETPExerciseType getExerciseType() {
        TPExerciseMap m;
        ETPExerciseType result;

        m = new TPExerciseMap(185, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.focus);

        if (maps.contains(m)) {
            // We are a cardio
            result = ETPExerciseType.cardio;
        } else {
            if (setList.size() > 0) {
                // If we're dealing with a time or normal exercise then we have to go look for
                // the assigned time in the client set

                result = setList.get(0).getAssignedTime() > 0 ? ETPExerciseType.time : ETPExerciseType.normal;
            } else {
                // No sets for this exercise, we just return normal
                result = ETPExerciseType.normal;
            }
        }

        return result;
    }

    /**
     * True when the maps contain this qualifier map, as decided by TPExerciseMap.equals.
     */
    public boolean isDoubleSided() {
        TPExerciseMap m;

        m = new TPExerciseMap(172, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.qualifiers);

        return maps.contains(m);
    }

    @Override
    public boolean isCustom() {
        // Only a positive owner ID counts as custom, so the -1 default from JSON means a library
        // exercise.
        return getOwnerId() > 0 ? true : false;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    public int getSets() {
        return sets;
    }

    public boolean isSuperSet() {
        return isSuperSet;
    }

    public Double getWeight() {
        return weight;
    }

    public String getTempo() {
        return tempo;
    }

    public long getRestTime() {
        return restTime;
    }

    public String getTrainerNotes() {
        return trainerNotes;
    }

    public ArrayList<TPExerciseMap> getMaps() {
        return maps;
    }

    public ArrayList<TPClientSet> getSetList() {
        return setList;
    }

    /**
     * Returns a new list of sets whose object ID is 0 or more. setList itself is left unchanged.
     */
    public ArrayList<TPClientSet> getAssignedSetList() {
        ArrayList<TPClientSet> l = new ArrayList<TPClientSet>();

        for ( TPClientSet s : setList ) {
            if ( s.getObjectId() >= 0 ) {
                l.add(s);
            }
        }

        return l;
    }

    public void setExerciseMap(ArrayList<TPExerciseMap> p) {
        maps = p;
    }

    /**
     * p must not be null, since its size becomes the sets count.
     */
    public void setExerciseSetList(ArrayList<TPClientSet> p) {
        setList = p;
        sets = setList.size();
    }

    /**
     * Duplicates are detected with TPClientSet.equals; a duplicate is logged and not added. The
     * sets count is refreshed either way.
     */
    public void addNewClientSetObject(TPClientSet clientSet) {
        if ( setList.contains(clientSet) == false ) {
            setList.add(clientSet);
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Trying to add an already added client set object: " + clientSet);
        }

        sets = setList.size();
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();

        s.append("Id: " + getObjectId());
        s.append("\nExercise Id: " + exerciseId);
        s.append("\nOwner Id: " + getOwnerId());
        s.append("\nName: " + getDisplayName());
        s.append("\nImageName: " + getImageName());
        s.append("\nOrderNumber: " + getOrderNumber());
        s.append("\nTempo: " + tempo);
        s.append("\nTrainerNotes: " + trainerNotes);
        s.append("\nisSuperSet: " + isSuperSet);
        s.append("\nRestTime: " + restTime);
        s.append("\nSets: " + sets);
        s.append("\nWeight: " + weight);
        s.append("\nExerciseType: " + getExerciseType());
        s.append("\nExerciseMaps:");

        for ( TPExerciseMap m : maps ) {
            s.append("\n\t" + m);
        }

        s.append("\nClientSets:");

        for ( TPClientSet si : setList ) {
            s.append("\n\t" + si);
        }

        return s.toString();
    }
}

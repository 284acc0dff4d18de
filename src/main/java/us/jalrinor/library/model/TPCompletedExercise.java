/*
 * Tracks a client's performance of one exercise in a workout. It holds the exercise metadata,
 * tempo, rest time, feedback, notes, exercise maps and a list of TPCompletedSet entries. An
 * instance starts from a TPClientExercise, with one blank completed set per prescribed set, or
 * from explicit values, or from server JSON. As sets are logged, updateSetOnSetList swaps in each
 * new set. It counts a completion only on a set's first entry and reports the old volume on later
 * edits. convertToJSON produces the outgoing form, whose keys partly differ from the ones the JSON
 * constructor reads.
 */
package us.jalrinor.library.model;

import android.util.Pair;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPCompletedExercise extends TPAbstractExercise implements Comparable<TPCompletedExercise>, Serializable {
    /**
     * Starts false and is only ever set to true, by setFeedbackGiven.
     */
    private boolean isFeedbackGiven;

    private int exerciseId;
    private boolean isSuperSet;
    private int completedSets;
    private String tempo;
    private long restTime;
    private ETPFeedback feedback;
    private String clientNotes;
    private ArrayList<TPExerciseMap> maps;
    private ArrayList<TPCompletedSet> setList;
    /**
     * A cached count of sets with a non-negative id; getAssignedSets recomputes it.
     */
    private int assignedSets;

    public TPCompletedExercise(int objectId, int exerciseId, int ownerId, String displayName,
                               String imageName, int completedSets, int orderNumber,
                               boolean isSuperSet, ArrayList<TPCompletedSet> setList) {
        // Delegates with empty tempo and notes, zero rest time, no feedback and null maps.
        // toString tolerates the null maps, but getExerciseType reads them.
        this(objectId, exerciseId, ownerId,
                displayName, imageName,
                orderNumber,
                isSuperSet,
                "", 0, ETPFeedback.NOFEEDBACK,
                completedSets, "",
                null, setList);
    }

    public TPCompletedExercise(int objectId, int exerciseId, int ownerId, String displayName,
                               String imageName, int orderNumber,
                               boolean isSuperSet, String tempo, long restTime,
                               ETPFeedback feedback, int completedSets, String clientNotes,
                               ArrayList<TPExerciseMap> maps, ArrayList<TPCompletedSet> setlist) {
        // displayName, imageName, tempo and clientNotes must be non-null, because each is trimmed.
        super(objectId, ownerId, displayName.trim(), imageName.trim(), orderNumber);
        this.exerciseId = exerciseId;
        this.isSuperSet = isSuperSet;
        this.completedSets = completedSets;
        this.tempo = tempo.trim();
        this.restTime = restTime;
        this.feedback = feedback;
        this.clientNotes = clientNotes.trim();
        this.maps = maps;
        setList = setlist;

        // This reads setList, so setlist must be non-null.
        assignedSets = getAssignedSets();
        // Replaces the image name passed in with the exercise id as text; for example, exerciseId
        // 42 gives "42".
        setImageName(String.valueOf(this.exerciseId));
    }

    public TPCompletedExercise(TPClientExercise clientExercise) {
        // The client exercise's short name fills the image-name slot of the super call. Unlike the
        // other constructors, this one does not overwrite it with the exercise id.
        super(clientExercise.getObjectId(), clientExercise.getOwnerId(), clientExercise.getName().trim(), clientExercise.getShortName().trim(), clientExercise.getOrderNumber());

        exerciseId = clientExercise.getExerciseId();
        isSuperSet = clientExercise.isSuperSet();
        tempo = clientExercise.getTempo().trim();
        restTime = clientExercise.getRestTime();

        // A fresh exercise starts with no notes, no feedback and, further below, zero completed
        // sets.
        this.clientNotes = "";
        feedback = ETPFeedback.NOFEEDBACK;
        // Shares the client exercise's map list by reference.
        setExerciseMap(clientExercise.getMaps());
        // Creates one blank completed set per prescribed client set, in the same order.
        setList = blanketSetList(clientExercise);
        assignedSets = getAssignedSets();
        completedSets = 0;
    }

    public TPCompletedExercise(JSONObject object) throws JSONException, ParseException {
        // Missing ids default to -1 and a missing order_num defaults to 999999. The name and
        // short_name keys are required.
        super(TPUtility.checkJSONObjectForNull(object, "id") ? -1 : object.getInt("id"),
                TPUtility.checkJSONObjectForNull(object, "owner_id") ? -1 : object.getInt("owner_id"),
                object.getString("name").trim(),
                object.getString("short_name").trim(),
                TPUtility.checkJSONObjectForNull(object, "order_num") ? 999999 : object.getInt("order_num"));

        exerciseId = TPUtility.checkJSONObjectForNull(object, "exercise_id") ? -1 : object.getInt("exercise_id");
        // superset is false when the field is missing or null, otherwise it takes the field's value.
        isSuperSet = !TPUtility.checkJSONObjectForNull(object, "superset") && object.getBoolean("superset");
        tempo = object.getString("tempo").trim();
        completedSets = TPUtility.checkJSONObjectForNull(object, "completed_sets") ? 0 : object.getInt("completed_sets");
        // Rest time arrives as formatted text and is stored as seconds through
        // TPUtility.convertTimeFormatToSeconds.
        restTime = TPUtility.convertTimeFormatToSeconds(object.getString("rest_time").trim());
        clientNotes = object.getString("notes").trim();
        // The indicator text is mapped to an ETPFeedback value.
        feedback = ETPFeedback.getFeedback(object.getString("indicator").trim());

        setList = new ArrayList<>();
        maps = new ArrayList<>();


        JSONArray jsonArray = object.getJSONArray("exercise_maps");

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject jsonObject = jsonArray.getJSONObject(i);
            maps.add(new TPExerciseMap(jsonObject));
        }

        jsonArray = object.getJSONArray("completed_set_list");
        for (int j = 0; j < jsonArray.length(); j++) {
            JSONObject jsonObject = jsonArray.getJSONObject(j);
            setList.add(new TPCompletedSet(jsonObject));
        }
        // Counts every parsed set, including any with a negative id, unlike getAssignedSets.
        assignedSets = setList.size();

        setImageName(String.valueOf(exerciseId));
    }


    @Override
    public int compareTo(TPCompletedExercise entry) {
        return Integer.compare(getObjectId(), entry.getObjectId());
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof TPCompletedExercise) {
            TPCompletedExercise exercise = (TPCompletedExercise) obj;
            return getObjectId() == exercise.getObjectId();
        } else
            return false;
    }


    public void setExerciseMap(ArrayList<TPExerciseMap> exerciseMaps) {
        maps = exerciseMaps;
    }

    /**
     * Swaps the list reference and refreshes the cached assigned count so the two stay in step.
     */
    public void setExerciseSetList(ArrayList<TPCompletedSet> exerciseSetList) {
        setList = exerciseSetList;
        assignedSets = getAssignedSets();
    }

    /**
     * Also overwrites the cached field. For example, sets with ids 10, 11 and -1 give 2.
     */
    public int getAssignedSets() {
        assignedSets = getAssignedSetList().size();
        return assignedSets;
    }

    public ArrayList<TPCompletedSet> getAssignedSetList() {
        // Builds a new list on every call; sets with a negative id are left out.
        ArrayList<TPCompletedSet> list = new ArrayList<>();
        for (TPCompletedSet set : setList) {
            if (set.getObjectId() >= 0)
                list.add(set);
        }
        return list;
    }

    public int getCompletedSets() {
        return completedSets;
    }

    public void setCompletedSets(int completedSets) {
        this.completedSets = completedSets;
    }

    public boolean isSuperSet() {
        return isSuperSet;
    }

    public String getTempo() {
        return tempo;
    }

    public long getRestTime() {
        return restTime;
    }

    public String getClientNotes() {
        return clientNotes;
    }

    public void setClientNotes(String clientNotes) {
        this.clientNotes = clientNotes;
    }

    public int getExerciseId() {
        return exerciseId;
    }

    /**
     * The set is located with indexOf, so matching follows TPCompletedSet's equals. The first
     * entry for a set returns (false, 0.0) and adds one to completedSets. Later edits return true
     * with the old volume, so the caller can subtract it.
     */
    public Pair<Boolean, Double> updateSetOnSetList(TPCompletedSet set, boolean isWarmupSet) throws Exception {
        int index = setList.indexOf(set);
        if (index > -1) {
            TPCompletedSet completedSet = setList.get(index);
            // A set counts as already logged if it has any completed reps, weight or time above
            // zero.
            boolean isUpdate = completedSet.getCompletedReps() > 0 || completedSet.getCompletedWeight() > 0 || completedSet.getCompletedTime() > 0;

            // The old set is still held in completedSet, so its values can be read after the swap.
            setList.set(index, set);

            if (isUpdate) {
                // Example: an old 50 kg × 8 reps gives 400, or 800 when it is a warm-up set,
                // because warm-up volume is doubled.
                double volumeBeforeUpdate = isWarmupSet ? completedSet.getCompletedWeight() * completedSet.getCompletedReps() * 2
                        : completedSet.getCompletedWeight() * completedSet.getCompletedReps();
                return new Pair<>(isUpdate, volumeBeforeUpdate);
            } else {
                completedSets += 1;
                return new Pair<>(isUpdate, 0.0);
            }
        } else {
            // When the set is not found, the set and the whole list are logged to Crashlytics,
            // then a plain Exception is thrown, which callers must handle.
            String errorReason = "Completed Set not found to be updated." +
                    "\nSet Object: " + set.toString() +
                    "\nSet ID: " + set.getObjectId() +
                    "\nSet List: " + setList;

            TPUtility.logErrorInCrashlytics("Bad app", errorReason);
            throw new Exception("Complete Set not found to be updated.");
        }
    }

    public void addNewBlanketSetObject(TPCompletedSet completedSet) {
        // Duplicates, judged by TPCompletedSet's equals, are only logged and never added.
        if (!setList.contains(completedSet))
            setList.add(completedSet);
        else {
            String info = "Trying to add an already added blanket completed set object: " + completedSet;
            TPUtility.logErrorInCrashlytics("Bad app", info);
        }
    }

    public TPCompletedSet getSetFor(TPClientSet clientSet) {
        // Matches by object id and returns the first hit, or null when no set matches.
        for (TPCompletedSet set : setList) {
            if (set.getObjectId() == clientSet.getObjectId())
                return set;
        }
        return null;
    }

    public ETPExerciseType getExerciseType() {
        // The cardio check relies on TPExerciseMap's equals matching this probe map. maps must be
        // non-null here.
        TPExerciseMap cardioMap = new TPExerciseMap(185, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.focus);

        if (maps.contains(cardioMap)) {
            return ETPExerciseType.cardio;
        } else if (setList.size() > 0) {
            // Only the first set decides: an assigned time above zero means a timed exercise,
            // otherwise normal. An empty list is also normal.
            if (setList.get(0).getAssignedTime() > 0)
                return ETPExerciseType.time;
            else
                return ETPExerciseType.normal;
        } else
            return ETPExerciseType.normal;
    }

    /**
     * Counts every set, including negative-id ones excluded by getAssignedSets.
     */
    public int getTotalSets() {
        return setList.size();
    }

    public ETPFeedback getFeedback() {
        return feedback;
    }

    public void setFeedback(ETPFeedback feedback) {
        this.feedback = feedback;
    }

    public ArrayList<TPCompletedSet> getSetList() {
        return setList;
    }

    public boolean isFeedbackGiven() {
        return isFeedbackGiven;
    }

    public void setFeedbackGiven() {
        isFeedbackGiven = true;
    }

    /**
     * Maps are not written. Notes go under "client_notes" and sets under "set_list", while rest
     * time is written as the seconds count. assignedSets is written as cached, not recomputed.
     */
    public JSONObject convertToJSON() throws JSONException {
        JSONObject object = new JSONObject();
        object.put("id", getObjectId());
        object.put("exercise_id", exerciseId);
        object.put("name", getName());
        object.put("short_name", getShortName());
        object.put("order_num", getOrderNumber());
        object.put("assinged_sets", assignedSets);
        object.put("completed_sets", completedSets);
        object.put("superset", isSuperSet());
        object.put("tempo", tempo);
        object.put("rest_time", restTime);
        object.put("client_notes", clientNotes);
        // Feedback is sent as its server value, not its enum name.
        object.put("indicator", feedback.serverValue());

        JSONArray jsonArray = new JSONArray();
        for (TPCompletedSet set : setList) {
            jsonArray.put(set.convertToJSON());
        }
        object.put("set_list", jsonArray);

        return object;
    }

    private ArrayList<TPCompletedSet> blanketSetList(TPClientExercise exercise) {
        ArrayList<TPCompletedSet> list = new ArrayList<>();
        for (int i = 0; i < exercise.getSetList().size(); i++) {
            // Each blank set is built from the client set, with the remaining arguments empty,
            // zero and false.
            list.add(new TPCompletedSet(exercise.getSetList().get(i), "", 0, 0, 0, false));
        }
        return list;
    }

    @Override
    public String toString() {
        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("Id: " + getObjectId());
        stringBuilder.append("\nExerciseId: " + exerciseId);
        stringBuilder.append("\nOwnerId: " + getOwnerId());
        stringBuilder.append("\nName: " + getDisplayName());
        stringBuilder.append("\nImageName: " + getImageName());
        stringBuilder.append("\nOrderNumber: " + getOrderNumber());
        stringBuilder.append("\nTempo: " + tempo);
        stringBuilder.append("\nTrainerNotes: " + clientNotes);
        stringBuilder.append("\nisSuperSet: " + isSuperSet);
        stringBuilder.append("\nRestTime: " + restTime);
        stringBuilder.append("\nAssignedSets: " + assignedSets);
        stringBuilder.append("\nCompletedSets: " + completedSets);
        stringBuilder.append("\nFeedback: " + feedback);

        stringBuilder.append("\nExerciseMaps:");
        // maps can be null when the short value constructor was used.
        if (maps != null) {
            for (TPExerciseMap map : maps) {
                stringBuilder.append("\n\t" + map);
            }
        }
        stringBuilder.append("\nClientSets:");
        for (TPCompletedSet set : setList) {
            stringBuilder.append("\n\t" + set);
        }

        return stringBuilder.toString();
    }
}

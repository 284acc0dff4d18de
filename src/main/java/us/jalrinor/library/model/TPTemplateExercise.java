/*
 * Describes one exercise inside a workout template: its base identity, catalogue exercise id, set
 * and rep totals, weight, tempo, rest time, notes, keyword maps and per-set targets. It can be
 * built from explicit values or from JSON, whose nested "exercise_maps" and "set_list" arrays
 * become TPExerciseMap and TPTemplateSet lists. Both constructors set the image name from the
 * exercise id. getExerciseType and isDoubleSided derive traits by looking for specific map entries
 * in that list.
 */
package us.jalrinor.library.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import us.jalrinor.library.utility.TPUtility;

public class TPTemplateExercise extends TPAbstractExercise implements Comparable<TPTemplateExercise>, Serializable
{
    private ArrayList<TPExerciseMap> maps;
    private ArrayList<TPTemplateSet> setList;
    private int exerciseId, totalAssignedSets, totalAssignedReps;
    private double totalAssignedWeight;
    private long restTime;
    private String tempo, trainerNotes;
    private boolean isSuperSet;

    /**
     * totalAssignedReps is not a parameter here, so it keeps the int default of 0.
     * restTimeSeconds, isSuperSet and totalAssignedSets are unboxed, so they must be non-null.
     */
    public TPTemplateExercise(int objectId,
                              int exerciseId,
                              Integer ownerId,
                              String name,
                              String shortName,
                              Integer orderNumber,
                              Integer totalAssignedSets,
                              double totalAssignedWeight,
                              String tempo,
                              Integer restTimeSeconds,
                              Boolean isSuperSet,
                              String trainerNotes,
                              ArrayList<TPExerciseMap> maps,
                              ArrayList<TPTemplateSet> setList)
    {
        super(objectId,
              ownerId,
              name,
              shortName,
              orderNumber);
        this.exerciseId = exerciseId;
        this.isSuperSet = isSuperSet;
        this.tempo = tempo;
        this.restTime = restTimeSeconds;
        this.trainerNotes = trainerNotes;
        this.totalAssignedSets = totalAssignedSets;
        this.totalAssignedWeight = totalAssignedWeight;
        this.maps = maps;
        this.setList = setList;

        // The image name is the exercise id as text. For example, exerciseId 42 gives "42".
        setImageName(String.valueOf(this.exerciseId));
    }

    public TPTemplateExercise(JSONObject json) throws JSONException
    {
        // Null or missing id and owner_id become -1, and a missing order_num becomes 999999. name
        // and short_name are required.
        super(TPUtility.checkJSONObjectForNull(json, "id") ? -1 : json.getInt("id"),
              TPUtility.checkJSONObjectForNull(json, "owner_id") ? -1 : json.getInt("owner_id"),
              json.getString("name").trim(),
              json.getString("short_name").trim(),
              TPUtility.checkJSONObjectForNull(json, "order_num") ? 999999 : json.getInt("order_num"));
        exerciseId = TPUtility.checkJSONObjectForNull(json, "exercise_id") ? -1 : json.getInt("exercise_id");
        // Missing set or rep counts become -1, so callers can tell them apart from an explicit 0.
        totalAssignedSets = TPUtility.checkJSONObjectForNull(json, "sets") ? -1 : json.getInt("sets");
        totalAssignedReps = TPUtility.checkJSONObjectForNull(json, "reps") ? -1 : json.getInt("reps");
        isSuperSet = TPUtility.checkJSONObjectForNull(json, "superset") ? false : json.getBoolean("superset");
        tempo = json.getString("tempo").trim();
        // rest_time arrives as formatted text and is stored in seconds via
        // convertTimeFormatToSeconds.
        restTime = TPUtility.convertTimeFormatToSeconds(json.getString("rest_time").trim());

        Double totalWeightArray;
        // Weight is read as a string and parsed. Any failure, including a missing key or
        // non-numeric text, gives 0.0. For example, "12.5" gives 12.5 and "abc" gives 0.0.
        try
        {
            totalWeightArray = Double.valueOf(json.getString("weight").trim());
        }
        catch (Exception e)
        {
            totalWeightArray = 0.0;
        }

        totalAssignedWeight = totalWeightArray;
        trainerNotes = json.getString("notes").trim();

        setList = new ArrayList<>(0);
        maps = new ArrayList<>(0);

        // exercise_maps and set_list are required arrays. Elements are appended in array order, so
        // setList.get(0) is the first set listed in the JSON.
        JSONArray mapJArray = json.getJSONArray("exercise_maps");
        for (int k = 0; k < mapJArray.length(); k++)
        {
            JSONObject mapJSON = mapJArray.getJSONObject(k);

            maps.add(new TPExerciseMap(mapJSON));
        }

        JSONArray setJArray = json.getJSONArray("set_list");
        for (int k = 0; k < setJArray.length(); k++)
        {
            JSONObject setJSON = setJArray.getJSONObject(k);

            setList.add(new TPTemplateSet(setJSON));
        }

        setImageName(String.valueOf(exerciseId));
    }


    //region Getters

    public ArrayList<TPExerciseMap> getMaps()
    {
        return maps;
    }

    public void setMaps(ArrayList<TPExerciseMap> maps)
    {
        this.maps = maps;
    }

    public ArrayList<TPTemplateSet> getSetList()
    {
        return setList;
    }

    public void setSetList(ArrayList<TPTemplateSet> setList)
    {
        this.setList = setList;
    }

    public int getExerciseId()
    {
        return exerciseId;
    }

    public String getTempo()
    {
        return tempo;
    }

    public long getRestTime()
    {
        return restTime;
    }

    public String getTrainerNotes()
    {
        return trainerNotes;
    }

    public int getTotalAssignedSets()
    {
        return totalAssignedSets;
    }

    public int getTotalAssignedReps()
    {
        return totalAssignedReps;
    }

    public double getTotalAssignedWeight()
    {
        return totalAssignedWeight;
    }

    /**
     * A cardio match in maps takes priority. Otherwise the first set's assigned time decides: a
     * first set with time 30.0 gives time, and 0.0 gives normal. An empty set list also gives
     * normal.
     */
    public ETPExerciseType getExerciseType()
    {
        ETPExerciseType type = ETPExerciseType.normal;

        // Membership is tested with TPExerciseMap.equals against a map built from id 185, keywords
        // and focus.
        TPExerciseMap mapCardio = new TPExerciseMap(185, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.focus);
        if (maps.contains(mapCardio))
            type = ETPExerciseType.cardio;
        else if (setList.size() > 0)
            type = setList.get(0).getAssignedTime() > 0.0 ? ETPExerciseType.time : ETPExerciseType.normal;

        return type;
    }

    public boolean isDoubleSided()
    {
        boolean result = false;

        // True only when maps holds an entry equal, by TPExerciseMap.equals, to the map built from
        // 172, keywords and qualifiers.
        TPExerciseMap mapDoubleSided = new TPExerciseMap(172, TPExerciseMap.MapType.keywords, TPExerciseMap.Category.qualifiers);
        if (maps.contains(mapDoubleSided))
            result = true;

        return result;
    }

    public boolean isSuperSet()
    {
        return isSuperSet;
    }

    @Override
    public boolean isCustom()
    {
        // Owner ids of 0 or below, including the -1 JSON default, mean the exercise is not custom.
        return getOwnerId() > 0;
    }

    //endregion


    @Override
    public boolean equals(Object object)
    {
        boolean result = false;

        if (object instanceof TPTemplateExercise)
        {
            TPTemplateExercise obj = (TPTemplateExercise) object;
            // Both the template entry id and the catalogue exercise id must match.
            result = getObjectId() == obj.getObjectId() && exerciseId == obj.exerciseId;
        }

        return result;
    }

    @Override
    public int compareTo(TPTemplateExercise another)
    {
        // Ordering is by object id, then by exercise id. For example, (5, 10) sorts before (5,
        // 12), and (4, 99) sorts before both.
        int result = Integer.compare(getObjectId(), another.getObjectId());
        return result != 0 ? result : Integer.compare(exerciseId, another.exerciseId);
    }
}

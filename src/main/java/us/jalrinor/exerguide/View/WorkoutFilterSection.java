package us.jalrinor.exerguide.View;

import android.util.Pair;

import java.util.ArrayList;

import us.jalrinor.library.model.TPWorkoutTag;
import us.jalrinor.library.utility.TPEnums;

/**
 * One section of the workout filter: its option, the workout tags it offers and the text that
 * describes it.
 */
public class WorkoutFilterSection {

    private TPEnums.WorkoutFilterOptions workoutFilterOption;
    private ArrayList<TPWorkoutTag> workoutTags;
    private String description;

    /**
     * @param workoutFilterOption the filter option of the section
     * @param tagsAndDescription  the workout tags of the section and the HTML text describing it
     */
    public WorkoutFilterSection(TPEnums.WorkoutFilterOptions workoutFilterOption, Pair<ArrayList<TPWorkoutTag>, String> tagsAndDescription) {
        this.workoutFilterOption = workoutFilterOption;
        this.workoutTags = tagsAndDescription.first;
        this.description = tagsAndDescription.second;
    }

    public TPEnums.WorkoutFilterOptions getWorkoutFilterOption() {
        return this.workoutFilterOption;
    }

    public ArrayList<TPWorkoutTag> getWorkoutTag() {
        return this.workoutTags;
    }

    /**
     * The same list as {@link #getWorkoutTag()}.
     */
    public ArrayList<TPWorkoutTag> getItems() {
        return this.workoutTags;
    }

    public String getDescription() {
        return this.description;
    }
}

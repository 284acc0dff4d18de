package us.jalrinor.exerguide.View;

import java.util.ArrayList;

import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPEnums;

/**
 * One section of the exercise filter: its category, the exercise maps it offers and the text that
 * describes it.
 */
public class FilterSection {

    private TPEnums.FilterOptions category;
    private ArrayList<TPExerciseMap> filters;
    private String description;

    /**
     * @param category    the filter category of the section
     * @param filters     the exercise maps the section offers
     * @param description the text shown above the section's filters; empty hides it
     */
    public FilterSection(TPEnums.FilterOptions category, ArrayList<TPExerciseMap> filters, String description) {
        this.category = category;
        this.filters = filters;
        this.description = description;
    }

    public TPEnums.FilterOptions getCategory() {
        return this.category;
    }

    public ArrayList<TPExerciseMap> getFilters() {
        return this.filters;
    }

    public void setFilters(ArrayList<TPExerciseMap> filters) {
        this.filters = filters;
    }

    public String getDescription() {
        return this.description;
    }
}

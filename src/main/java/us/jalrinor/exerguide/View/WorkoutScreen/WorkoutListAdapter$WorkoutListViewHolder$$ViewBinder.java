/*
 * Attaches the five views of a workout list cell to a view holder's public fields, and later
 * detaches them. bind looks up each view by its resource ID in the source view, requires it to
 * exist, casts it to TextView or ImageView and stores it. unbind sets the same fields back to
 * null, so the holder no longer keeps the views.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class WorkoutListAdapter$WorkoutListViewHolder$$ViewBinder<T extends WorkoutListAdapter.WorkoutListViewHolder> implements ButterKnife.ViewBinder<T>  {
    @Override
    public void bind(ButterKnife.Finder finder, T target, Object source) {
        // Each description string names the target field, so a missing or wrongly typed view in
        // workout_list_cell is reported against that field.
        target.fitnessLevelLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.fitnessLevel, "field 'fitnessLevelLabel'"), R.id.fitnessLevel, "field 'fitnessLevelLabel'");
        target.facilityLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.facility, "field 'facilityLabel'"), R.id.facility, "field 'facilityLabel'");
        target.workoutTimeLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.workoutTime, "field 'workoutTimeLabel'"), R.id.workoutTime, "field 'workoutTimeLabel'");
        target.workoutNameLabel = (TextView) finder.castView((View) finder.findRequiredView(source, R.id.workoutName, "field 'workoutNameLabel'"), R.id.workoutName, "field 'workoutNameLabel'");
        target.premiumIconImage = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.premium_icon, "field 'premiumIconImage'"), R.id.premium_icon, "field 'premiumIconImage'");
    }

    @Override
    public void unbind(T target) {
        target.fitnessLevelLabel = null;
        target.facilityLabel = null;
        target.workoutTimeLabel = null;
        target.workoutNameLabel = null;
        target.premiumIconImage = null;
    }
}

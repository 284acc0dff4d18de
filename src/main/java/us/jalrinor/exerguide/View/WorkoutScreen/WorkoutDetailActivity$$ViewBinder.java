/*
 * Connects the workout detail screen's four view fields to the views with matching ids in its
 * inflated layout, and clears them again. bind looks each id up with findRequiredView, which fails
 * when the id is absent from the layout, then casts the view to the field's type; unbind nulls the
 * same four fields. The activity calls ButterKnife.bind right after setContentView, so every id
 * must already be inflated by then.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class WorkoutDetailActivity$$ViewBinder<T extends WorkoutDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Views are searched for in source, and each quoted string names the field so a missing view or
   * a wrong cast reports which field failed.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = (View) finder.findRequiredView(source, R.id.rec_list_workoutExercises, "field 'recyclerView'");
    target.recyclerView = (RecyclerView) finder.castView(view, R.id.rec_list_workoutExercises, "field 'recyclerView'");
    view = (View) finder.findRequiredView(source, R.id.app_bar, "field 'toolbar'");
    target.toolbar = (Toolbar) finder.castView(view, R.id.app_bar, "field 'toolbar'");
    view = (View) finder.findRequiredView(source, R.id.toolbar_text, "field 'toolbarText'");
    target.toolbarText = (TextView) finder.castView(view, R.id.toolbar_text, "field 'toolbarText'");
    view = (View) finder.findRequiredView(source, R.id.workoutTrainerNotesHeader, "field 'workoutTrainerNotesHeader'");
    target.workoutTrainerNotesHeader = (TextView) finder.castView(view, R.id.workoutTrainerNotesHeader, "field 'workoutTrainerNotesHeader'");
  }

  /**
   * Drops the references set in bind so the activity stops pointing at its views.
   */
  @Override public void unbind(T target) {
    target.recyclerView = null;
    target.toolbar = null;
    target.toolbarText = null;
    target.workoutTrainerNotesHeader = null;
  }
}

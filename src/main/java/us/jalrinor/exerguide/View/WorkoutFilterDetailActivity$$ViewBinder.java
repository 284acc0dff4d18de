/*
 * Binds the activity's view fields to views found by resource id. bind looks up each required view
 * in the given source, casts it to the field's type and assigns it, and unbind sets the same six
 * fields back to null. bind has to run before the activity reads any of these fields. Each quoted
 * field name is the description the Finder reports if that id is missing or the view has the wrong
 * type.
 */
package us.jalrinor.exerguide.View;

import android.view.View;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class WorkoutFilterDetailActivity$$ViewBinder<T extends us.jalrinor.exerguide.View.WorkoutFilterDetailActivity> implements ButterKnife.ViewBinder<T> {
  /**
   * Each field is looked up and cast separately, so one missing id stops binding at that field and
   * leaves the later fields unset.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.app_bar, "field 'toolbar'");
    target.toolbar = finder.castView(view, R.id.app_bar, "field 'toolbar'");
    view = finder.findRequiredView(source, R.id.toolbar_text, "field 'toolbarText'");
    target.toolbarText = finder.castView(view, R.id.toolbar_text, "field 'toolbarText'");
    view = finder.findRequiredView(source, R.id.filterLinearLayout, "field 'filterLinearLayout'");
    target.filterLinearLayout = finder.castView(view, R.id.filterLinearLayout, "field 'filterLinearLayout'");
    view = finder.findRequiredView(source, R.id.filterNotesHeader, "field 'filterNotesHeader'");
    target.filterNotesHeader = finder.castView(view, R.id.filterNotesHeader, "field 'filterNotesHeader'");
    view = finder.findRequiredView(source, R.id.workoutFilterDetailRecyclerView, "field 'workoutFilterDetailRecyclerView'");
    target.workoutFilterDetailRecyclerView = finder.castView(view, R.id.workoutFilterDetailRecyclerView, "field 'workoutFilterDetailRecyclerView'");
    view = finder.findRequiredView(source, R.id.workoutFilterDetailNestedScrollView, "field 'workoutFilterDetailNestedScrollView'");
    target.workoutFilterDetailNestedScrollView = finder.castView(view, R.id.workoutFilterDetailNestedScrollView, "field 'workoutFilterDetailNestedScrollView'");
  }

  /**
   * Clears only the target's references and leaves the views themselves untouched, so the target
   * stops holding views from a layout it no longer uses.
   */
  @Override public void unbind(T target) {
    target.toolbar = null;
    target.toolbarText = null;
    target.filterLinearLayout = null;
    target.filterNotesHeader = null;
    target.workoutFilterDetailRecyclerView = null;
    target.workoutFilterDetailNestedScrollView = null;
  }
}

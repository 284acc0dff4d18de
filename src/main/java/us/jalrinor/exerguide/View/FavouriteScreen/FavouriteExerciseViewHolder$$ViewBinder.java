/*
 * Wires a FavouriteExerciseViewHolder to its cell layout. bind looks up each required view by ID,
 * casts it to the field's type and assigns it, and the description string names the field in the
 * failure message if a view is missing. Both the exercise image and the cell frame send clicks
 * through a debouncing listener to onFavouriteRequestCellClick, so rapid repeat taps on either are
 * dropped. unbind nulls all seven view fields that bind assigns.
 */
package us.jalrinor.exerguide.View.FavouriteScreen;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import us.jalrinor.exerguide.R;

public class FavouriteExerciseViewHolder$$ViewBinder<T extends FavouriteExerciseViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.exerciseNameLabel, "field 'exerciseName'");
    target.exerciseName = finder.castView(view, R.id.exerciseNameLabel, "field 'exerciseName'");
    // One lookup supplies both the field value and the click target, so the listener attaches to
    // the view just stored.
    view = finder.findRequiredView(source, R.id.exerciseImageView, "field 'exerciseImageView' and method 'onFavouriteRequestCellClick'");
    target.exerciseImageView = finder.castView(view, R.id.exerciseImageView, "field 'exerciseImageView'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View clickedView
      ) {
        target.onFavouriteRequestCellClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.favoriteExerciseCellFrameLayout, "field 'container' and method 'onFavouriteRequestCellClick'");
    target.container = finder.castView(view, R.id.favoriteExerciseCellFrameLayout, "field 'container'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View clickedView
      ) {
        target.onFavouriteRequestCellClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.exerciseRequestButton, "field 'requestButton'");
    target.requestButton = finder.castView(view, R.id.exerciseRequestButton, "field 'requestButton'");
    view = finder.findRequiredView(source, R.id.favouriteExerciseCellBackgroundLayout, "field 'viewBackground'");
    target.viewBackground = finder.castView(view, R.id.favouriteExerciseCellBackgroundLayout, "field 'viewBackground'");
    view = finder.findRequiredView(source, R.id.favouriteExerciseCellForegroundLayout, "field 'viewForeground'");
    target.viewForeground = finder.castView(view, R.id.favouriteExerciseCellForegroundLayout, "field 'viewForeground'");
    view = finder.findRequiredView(source, R.id.progressBar, "field 'progressBar'");
    target.progressBar = finder.castView(view, R.id.progressBar, "field 'progressBar'");
  }

  /**
   * Clears the fields only; listeners set in bind stay attached to the views.
   */
  @Override
  public void unbind(T target) {
    target.exerciseName = null;
    target.exerciseImageView = null;
    target.container = null;
    target.requestButton = null;
    target.viewBackground = null;
    target.viewForeground = null;
    target.progressBar = null;
  }
}

/*
 * Binds the favourites fragment's view fields to views found by id in the given source, and wires
 * three buttons to the fragment's click handlers. unbind later clears those field references.
 */
package us.jalrinor.exerguide.View.FavouriteScreen;

import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.google.android.material.appbar.AppBarLayout;

import net.cachapa.expandablelayout.ExpandableLayout;

import us.jalrinor.exerguide.R;

public class FavoriteExerciseListScreen$$ViewBinder<T extends FavoriteExerciseListScreen> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView raises an error naming the quoted field when the id is absent, so every id
    // used here must exist in the view passed as source.
    view = finder.findRequiredView(source, R.id.favoriteExerciseRecyclerView, "field 'favoriteExerciseRecyclerView'");
    target.favoriteExerciseRecyclerView = finder.castView(view, R.id.favoriteExerciseRecyclerView, "field 'favoriteExerciseRecyclerView'");
    view = finder.findRequiredView(source, R.id.favoriteExerciseCounter, "field 'favouriteExerciseCounter'");
    target.favouriteExerciseCounter = finder.castView(view, R.id.favoriteExerciseCounter, "field 'favouriteExerciseCounter'");
    // includedFilterLayout is stored as a plain View, so no cast is needed for it.
    view = finder.findRequiredView(source, R.id.favoriteFilterSection, "field 'includedFilterLayout'");
    target.includedFilterLayout = view;
    view = finder.findRequiredView(source, R.id.clearFavoriteFilterButton, "field 'clearFavoriteFilterButton' and method 'onClearFavoriteFilterButtonClick'");
    target.clearFavoriteFilterButton = finder.castView(view, R.id.clearFavoriteFilterButton, "field 'clearFavoriteFilterButton'");
    // The debouncing listener keeps a rapid second tap from reaching the handler again before the
    // first tap has been processed.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onClearFavoriteFilterButtonClick(p0);
      }
    });
    // Each of the three buttons is both assigned to its field and given a listener that forwards
    // the tapped view to the matching fragment method.
    view = finder.findRequiredView(source, R.id.requestWorkoutButton, "field 'requestWorkoutButton' and method 'onRequestWorkoutButtonClick'");
    target.requestWorkoutButton = finder.castView(view, R.id.requestWorkoutButton, "field 'requestWorkoutButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onRequestWorkoutButtonClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.expandableFilterLayout, "field 'expandableFilterLayout'");
    target.expandableFilterLayout = finder.castView(view, R.id.expandableFilterLayout, "field 'expandableFilterLayout'");
    view = finder.findRequiredView(source, R.id.filterAppBarLayout, "field 'filterAppBarLayout'");
    target.filterAppBarLayout = finder.castView(view, R.id.filterAppBarLayout, "field 'filterAppBarLayout'");
    view = finder.findRequiredView(source, R.id.filterApplyButton, "field 'filterApplyButton' and method 'onFilterApplyButtonClick'");
    target.filterApplyButton = finder.castView(view, R.id.filterApplyButton, "field 'filterApplyButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(
        View p0
      ) {
        target.onFilterApplyButtonClick(p0);
      }
    });
  }

  /**
   * Only the field references are nulled here. The click listeners set in bind stay attached to
   * the views.
   */
  @Override public void unbind(T target) {
    target.favoriteExerciseRecyclerView = null;
    target.favouriteExerciseCounter = null;
    target.includedFilterLayout = null;
    target.clearFavoriteFilterButton = null;
    target.requestWorkoutButton = null;
    target.expandableFilterLayout = null;
    target.filterAppBarLayout = null;
    target.filterApplyButton = null;
  }
}

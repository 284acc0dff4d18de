/*
 * Connects a NoFavouriteExerciseViewHolder to its layout. bind finds the required message TextView
 * by ID, casts it and stores it in the holder's field, and unbind clears that field so the holder
 * stops referencing the view.
 */
package us.jalrinor.exerguide.View.FavouriteScreen;

import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class FavoriteAdapter$NoFavouriteExerciseViewHolder$$ViewBinder<T extends FavoriteAdapter.NoFavouriteExerciseViewHolder> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.noFavouriteExerciseMessageTextView, "field 'noFavouriteExerciseMessageTextView'");
    target.noFavouriteExerciseMessageTextView = finder.castView(view, R.id.noFavouriteExerciseMessageTextView, "field 'noFavouriteExerciseMessageTextView'");
  }

  @Override
  public void unbind(T target) {
    target.noFavouriteExerciseMessageTextView = null;
  }
}

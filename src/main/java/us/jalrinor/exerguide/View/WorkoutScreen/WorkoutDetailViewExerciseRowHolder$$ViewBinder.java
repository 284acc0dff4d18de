/*
 * Binds each view field of a WorkoutDetailViewExerciseRowHolder to the view with the matching id
 * under a source, using a ButterKnife Finder, and connects four of those views to the holder's
 * click handlers. bind must run before the holder reads any of its view fields, and unbind clears
 * the same 19 fields. Each lookup passes a description string that ButterKnife puts in its error
 * when the id is missing or the view has the wrong type.
 */
package us.jalrinor.exerguide.View.WorkoutScreen;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import us.jalrinor.exerguide.R;

public class WorkoutDetailViewExerciseRowHolder$$ViewBinder<T extends WorkoutDetailViewExerciseRowHolder> implements ButterKnife.ViewBinder<T> {
  /**
   * Each step finds the required view by id and then casts it to the type of the target field. A
   * missing id or a mismatched type fails with the quoted description, so a layout that lacks any
   * of these ids cannot be bound.
   */
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.informationButton, "field 'informationButton'");
    target.informationButton = finder.castView(view, R.id.informationButton, "field 'informationButton'");
    view = finder.findRequiredView(source, R.id.secondInformationButton, "field 'secondInformationButton'");
    target.secondInformationButton = finder.castView(view, R.id.secondInformationButton, "field 'secondInformationButton'");
    // The description names both the field and the method because this view also gets a click
    // listener below.
    view = finder.findRequiredView(source, R.id.exerciseRowLayout, "field 'exerciseRowLayout' and method 'onExerciseRowLayout'");
    target.exerciseRowLayout = finder.castView(view, R.id.exerciseRowLayout, "field 'exerciseRowLayout'");
    // DebouncingOnClickListener ignores clicks that arrive before the previous debounced click has
    // been reset, so a quick double tap calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onExerciseRowLayout(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.exerciseTitle, "field 'exerciseTitle'");
    target.exerciseTitle = finder.castView(view, R.id.exerciseTitle, "field 'exerciseTitle'");
    // The exercise image gets a tap handler here, and the holder's constructor adds a long-press
    // handler to it.
    view = finder.findRequiredView(source, R.id.exerciseImage, "field 'exerciseImage' and method 'onExerciseImageClick'");
    target.exerciseImage = finder.castView(view, R.id.exerciseImage, "field 'exerciseImage'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onExerciseImageClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.supersetIconBottom, "field 'supersetIconBottom'");
    target.supersetIconBottom = finder.castView(view, R.id.supersetIconBottom, "field 'supersetIconBottom'");
    view = finder.findRequiredView(source, R.id.supersetIconTop, "field 'supersetIconTop'");
    target.supersetIconTop = finder.castView(view, R.id.supersetIconTop, "field 'supersetIconTop'");
    // The two arrow buttons page the three set slots bound below. The holder changes their
    // visibility, and these listeners forward taps to its paging handlers.
    view = finder.findRequiredView(source, R.id.leftArrowButton, "field 'leftArrowButton' and method 'onLeftArrowButtonClick'");
    target.leftArrowButton = finder.castView(view, R.id.leftArrowButton, "field 'leftArrowButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onLeftArrowButtonClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.rightArrowButton, "field 'rightArrowButton' and method 'onRightArrowButtonClick'");
    target.rightArrowButton = finder.castView(view, R.id.rightArrowButton, "field 'rightArrowButton'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onRightArrowButtonClick(p0);
      }
    });
    // The three set slots are filled by the holder with one set each from its current window of
    // sets.
    view = finder.findRequiredView(source, R.id.setLayout1, "field 'setLayout1'");
    target.setLayout1 = finder.castView(view, R.id.setLayout1, "field 'setLayout1'");
    view = finder.findRequiredView(source, R.id.setLayout2, "field 'setLayout2'");
    target.setLayout2 = finder.castView(view, R.id.setLayout2, "field 'setLayout2'");
    view = finder.findRequiredView(source, R.id.setLayout3, "field 'setLayout3'");
    target.setLayout3 = finder.castView(view, R.id.setLayout3, "field 'setLayout3'");
    view = finder.findRequiredView(source, R.id.setsLinearLayout, "field 'setsLinearLayout'");
    target.setsLinearLayout = finder.castView(view, R.id.setsLinearLayout, "field 'setsLinearLayout'");
    view = finder.findRequiredView(source, R.id.cardioLinearLayout, "field 'cardioLinearLayout'");
    target.cardioLinearLayout = finder.castView(view, R.id.cardioLinearLayout, "field 'cardioLinearLayout'");
    view = finder.findRequiredView(source, R.id.timeTextView, "field 'timeTextView'");
    target.timeTextView = finder.castView(view, R.id.timeTextView, "field 'timeTextView'");
    view = finder.findRequiredView(source, R.id.setsLabel, "field 'setsLabel'");
    target.setsLabel = finder.castView(view, R.id.setsLabel, "field 'setsLabel'");
    view = finder.findRequiredView(source, R.id.weightLabel, "field 'weightLabel'");
    target.weightLabel = finder.castView(view, R.id.weightLabel, "field 'weightLabel'");
    view = finder.findRequiredView(source, R.id.repsLabel, "field 'repsLabel'");
    target.repsLabel = finder.castView(view, R.id.repsLabel, "field 'repsLabel'");
    view = finder.findRequiredView(source, R.id.detailsTextView, "field 'detailsTextView'");
    target.detailsTextView = finder.castView(view, R.id.detailsTextView, "field 'detailsTextView'");
  }

  /**
   * Nulls every field that bind assigned, so the holder no longer references the row's views. The
   * click listeners set in bind stay attached to the views.
   */
  @Override public void unbind(T target) {
    target.informationButton = null;
    target.secondInformationButton = null;
    target.exerciseRowLayout = null;
    target.exerciseTitle = null;
    target.exerciseImage = null;
    target.supersetIconBottom = null;
    target.supersetIconTop = null;
    target.leftArrowButton = null;
    target.rightArrowButton = null;
    target.setLayout1 = null;
    target.setLayout2 = null;
    target.setLayout3 = null;
    target.setsLinearLayout = null;
    target.cardioLinearLayout = null;
    target.timeTextView = null;
    target.setsLabel = null;
    target.weightLabel = null;
    target.repsLabel = null;
    target.detailsTextView = null;
  }
}

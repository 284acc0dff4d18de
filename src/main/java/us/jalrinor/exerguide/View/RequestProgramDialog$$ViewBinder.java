/*
 * Connects a RequestProgramDialog to its layout. bind finds the name, email and trainer-email
 * fields and the submit button, and stores them on the dialog. Each text field gets a TextWatcher
 * whose onTextChanged forwards the new text to the matching dialog handler, while submit and
 * cancel get debounced click listeners. Because TextView watchers also fire on setText, the
 * dialog's own autofill after binding already runs its validation. unbind nulls the four stored
 * fields, and the cancel button is never kept in a field.
 */
package us.jalrinor.exerguide.View;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import us.jalrinor.exerguide.R;

public class RequestProgramDialog$$ViewBinder<T extends RequestProgramDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.requestDialogNameField, "field 'requestProgramNameField' and method 'onRequestProgramNameTextChanged'");
    target.requestProgramNameField = finder.castView(view, R.id.requestDialogNameField, "field 'requestProgramNameField'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.onRequestProgramNameTextChanged(text);
      }

      // Only onTextChanged forwards anything, and the other two callbacks do nothing.
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.requestDialogEmailField, "field 'requestProgramEmailField' and method 'onRequestProgramEmailTextChanged'");
    target.requestProgramEmailField = finder.castView(view, R.id.requestDialogEmailField, "field 'requestProgramEmailField'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.onRequestProgramEmailTextChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.requestDialogTrainerEmailField, "field 'requestProgramTrainerEmailField' and method 'onRequestProgramTrainerEmailTextChanged'");
    target.requestProgramTrainerEmailField = finder.castView(view, R.id.requestDialogTrainerEmailField, "field 'requestProgramTrainerEmailField'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence text, int start, int before, int count) {
        target.onRequestProgramTrainerEmailTextChanged(text);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.requestDialogSubmit, "field 'requestProgramSubmitButton' and method 'onRequestProgramSubmitButtonClick'");
    target.requestProgramSubmitButton = finder.castView(view, R.id.requestDialogSubmit, "field 'requestProgramSubmitButton'");
    // Debouncing means a quick double tap on submit starts one request instead of two.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onRequestProgramSubmitButtonClick(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.requestDialogCancel, "method 'onRequestProgramCancelButtonClick'");
    // Cancel is bound only as a click target, so the dialog holds no reference to it.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onRequestProgramCancelButtonClick(clickedView);
      }
    });
  }

  /**
   * The watchers and click listeners remain on the views, and only the dialog's references are
   * cleared.
   */
  @Override public void unbind(T target) {
    target.requestProgramNameField = null;
    target.requestProgramEmailField = null;
    target.requestProgramTrainerEmailField = null;
    target.requestProgramSubmitButton = null;
  }
}

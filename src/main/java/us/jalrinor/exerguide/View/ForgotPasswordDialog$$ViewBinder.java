/*
 * Wires a ForgotPasswordDialog's widgets and listeners from an inflated layout. bind looks up each
 * required view by id, casts it into the matching target field, and attaches listeners that
 * forward email edits and taps on the send and cancel buttons to the target's handlers. unbind
 * clears the same six fields that bind sets. The description strings give the field and method
 * each view serves.
 */
package us.jalrinor.exerguide.View;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import us.jalrinor.exerguide.R;

public class ForgotPasswordDialog$$ViewBinder<T extends ForgotPasswordDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // The email view is both stored in the field and given a text watcher, so the local view is
    // used twice before the next lookup overwrites it.
    view = finder.findRequiredView(source, R.id.email, "field 'forgotPasswordEmailField' and method 'onTextChanged'");
    target.forgotPasswordEmailField = finder.castView(view, R.id.email, "field 'forgotPasswordEmailField'");
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
        target.onTextChanged(p0, p1, p2, p3);
      }

      @Override
      public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
      }

      @Override
      public void afterTextChanged(Editable p0) {
      }
    });
    view = finder.findRequiredView(source, R.id.txt_dialog_title, "field 'dialogTitle'");
    target.dialogTitle = finder.castView(view, R.id.txt_dialog_title, "field 'dialogTitle'");
    view = finder.findRequiredView(source, R.id.txt_dialog_message, "field 'dialogMessage'");
    target.dialogMessage = finder.castView(view, R.id.txt_dialog_message, "field 'dialogMessage'");
    view = finder.findRequiredView(source, R.id.textInputLayoutForgotPassword, "field 'forgotPasswordWrapper'");
    target.forgotPasswordWrapper = finder.castView(view, R.id.textInputLayoutForgotPassword, "field 'forgotPasswordWrapper'");
    view = finder.findRequiredView(source, R.id.btn_ok, "field 'btnOk' and method 'onSendButtonClick'");
    target.btnOk = finder.castView(view, R.id.btn_ok, "field 'btnOk'");
    // DebouncingOnClickListener calls doClick in place of onClick, so the send handler receives
    // the tapped view just as a plain listener would.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onSendButtonClick(p0);
      }
    });
    // Cancel is routed to the target's general onClick method, not to a cancel-specific one.
    view = finder.findRequiredView(source, R.id.btn_cancel, "field 'btnCancel' and method 'onClick'");
    target.btnCancel = finder.castView(view, R.id.btn_cancel, "field 'btnCancel'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Nulls only the fields; the listeners attached in bind stay on the views themselves.
   */
  @Override public void unbind(T target) {
    target.forgotPasswordEmailField = null;
    target.dialogTitle = null;
    target.dialogMessage = null;
    target.forgotPasswordWrapper = null;
    target.btnOk = null;
    target.btnCancel = null;
  }
}

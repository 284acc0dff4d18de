/*
 * Connects the sign-in activity's views to the activity. bind looks up each required view by id
 * and stores it in the target's field. It also wires focus, text-change and click events to the
 * target's handler methods. unbind clears the stored view fields again. bind must run before any
 * handler on the target touches those fields, since the handlers read them.
 */
package us.jalrinor.exerguide.View;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import us.jalrinor.exerguide.R;

public class SignInScreen$$ViewBinder<T extends us.jalrinor.exerguide.View.SignInScreen> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails when the id is absent from the layout. The description string names
    // the field and methods that depend on this view, so the failure shows which binding broke.
    view = finder.findRequiredView(source, R.id.emailEditText, "field 'emailEditText', method 'onEmailFocusChange', and method 'onTextChanged'");
    target.emailEditText = finder.castView(view, R.id.emailEditText, "field 'emailEditText'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.onEmailFocusChange(focusedView, hasFocus);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onTextChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    view = finder.findRequiredView(source, R.id.passwordEditText, "field 'passwordEditText', method 'onPasswordFocusChange', and method 'onPasswordTextChanged'");
    target.passwordEditText = finder.castView(view, R.id.passwordEditText, "field 'passwordEditText'");
    view.setOnFocusChangeListener(new View.OnFocusChangeListener() {
      @Override
      public void onFocusChange(View focusedView, boolean hasFocus) {
        target.onPasswordFocusChange(focusedView, hasFocus);
      }
    });
    ((TextView) view).addTextChangedListener(new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        target.onPasswordTextChanged(s);
      }

      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }

      @Override
      public void afterTextChanged(Editable s) {
      }
    });
    target.emailWrapper = finder.castView(finder.findRequiredView(source, R.id.textInputLayoutEmail, "field 'emailWrapper'"), R.id.textInputLayoutEmail, "field 'emailWrapper'");
    target.passwordWrapper = finder.castView(finder.findRequiredView(source, R.id.textInputLayoutPassword, "field 'passwordWrapper'"), R.id.textInputLayoutPassword, "field 'passwordWrapper'");
    view = finder.findRequiredView(source, R.id.signInButton, "field 'signInButton' and method 'onSignInButtonClick'");
    target.signInButton = finder.castView(view, R.id.signInButton, "field 'signInButton'");
    // DebouncingOnClickListener forwards the click through doClick. It ignores further clicks that
    // arrive before the previous one has been handled, so a fast double tap is not delivered
    // twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onSignInButtonClick(clickedView);
      }
    });
    // This button is looked up only to attach its click handler. The target keeps no field for it,
    // so unbind has nothing to clear for it.
    view = finder.findRequiredView(source, R.id.forgotPasswordButton, "method 'onForgotButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.onForgotButtonClick(clickedView);
      }
    });
  }

  /**
   * Only the view fields are nulled here; the listeners attached in bind stay on the views.
   */
  @Override public void unbind(T target) {
    target.emailEditText = null;
    target.passwordEditText = null;
    target.emailWrapper = null;
    target.passwordWrapper = null;
    target.signInButton = null;
  }
}

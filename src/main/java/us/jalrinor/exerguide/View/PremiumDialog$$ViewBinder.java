/*
 * Wires a PremiumDialog to its inflated layout. bind looks up each required view by resource id
 * and stores the header text, the details text and the sign-in button in the dialog's fields. It
 * then attaches debounced click listeners that forward to the dialog's sign-in, request and cancel
 * handlers. unbind clears only the three stored fields, because the request and cancel buttons are
 * never held in fields.
 */
package us.jalrinor.exerguide.View;

import android.view.View;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import us.jalrinor.exerguide.R;

public class PremiumDialog$$ViewBinder<T extends PremiumDialog> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the source layout, and the quoted text
    // names the field in that error message.
    view = finder.findRequiredView(source, R.id.headerTextView, "field 'premiumHeaderTextView'");
    target.premiumHeaderTextView = finder.castView(view, R.id.headerTextView, "field 'premiumHeaderTextView'");
    view = finder.findRequiredView(source, R.id.detailsTextView, "field 'premiumDetailsTextView'");
    target.premiumDetailsTextView = finder.castView(view, R.id.detailsTextView, "field 'premiumDetailsTextView'");
    view = finder.findRequiredView(source, R.id.buttonSignIn, "field 'signInButton' and method 'onSignInButtonClicked'");
    target.signInButton = finder.castView(view, R.id.buttonSignIn, "field 'signInButton'");
    // A DebouncingOnClickListener ignores rapid repeat clicks, so a double tap on sign-in
    // navigates once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onSignInButtonClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.buttonRequest, "method 'onRequestButtonClicked'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onRequestButtonClicked(clickedView);
      }
    });
    view = finder.findRequiredView(source, R.id.cancelButton, "method 'onCancelButtonClick'");
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override public void doClick(View clickedView) {
        target.onCancelButtonClick(clickedView);
      }
    });
  }

  /**
   * The listeners stay attached to the views, and only the dialog's references are dropped.
   */
  @Override public void unbind(T target) {
    target.premiumHeaderTextView = null;
    target.premiumDetailsTextView = null;
    target.signInButton = null;
  }
}

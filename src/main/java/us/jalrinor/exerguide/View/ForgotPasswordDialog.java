/*
 * Shows a dialog that collects an email address for a password reset and only enables sending
 * while the address passes TPUtility.isValidEmail. The constructor builds and shows the dialog at
 * once, binding widgets through the generated view binder, which sends text edits to onTextChanged
 * and button taps to onSendButtonClick and onClick. Each edit revalidates the trimmed text and
 * toggles both the OK button and the input layout's error. A valid send passes the trimmed address
 * and the caller's callback to ExerGuideController.
 */
package us.jalrinor.exerguide.View;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.utility.TPUtility;

class ForgotPasswordDialog {
    /**
     * These fields are package-private so the binder in this package can assign them; they stay
     * null until ButterKnife.bind runs in the constructor.
     */
    EditText forgotPasswordEmailField;
    TextView dialogTitle;
    TextView dialogMessage;
    TextInputLayout forgotPasswordWrapper;
    Button btnOk;
    Button btnCancel;

    private Context context;
    private IDefaultForgotPassword callback;
    private Dialog forgotPasswordDialog;

    public ForgotPasswordDialog(Context context, IDefaultForgotPassword callback) {
        this.callback = callback;
        this.context = context;
        this.forgotPasswordDialog = new Dialog(context, R.style.Theme_AppCompat_Dialog_Alert);

        forgotPasswordDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        View forgotPasswordView = View.inflate(context, R.layout.dialog_forgot_password, null);
        forgotPasswordDialog.setCanceledOnTouchOutside(true);
        forgotPasswordDialog.setContentView(forgotPasswordView);
        // Asks for the soft keyboard to be shown as the dialog opens, so the email can be typed
        // right away.
        forgotPasswordDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Must come after setContentView and before toggleOkButton, since btnOk is null until
        // binding assigns it.
        ButterKnife.bind(this, forgotPasswordView);

        // The button starts disabled until an edit produces a valid address.
        toggleOkButton(false);
        forgotPasswordDialog.show();
    }

    public void onTextChanged(CharSequence text, int start, int before, int count) {
        String forgotPasswordText = forgotPasswordEmailField.getText().toString().trim();

        if (TPUtility.isValidEmail(forgotPasswordText)) {
            toggleOkButton(true);
            forgotPasswordWrapper.setErrorEnabled(false);
        }
        else {
            toggleOkButton(false);
            forgotPasswordWrapper.setErrorEnabled(true);
            forgotPasswordWrapper.setError(context.getString(R.string.forgotPasswordErrorInvalidEmail));
        }
    }

    /**
     * Validity is checked again here rather than relying on the button being disabled for invalid
     * input.
     */
    public void onSendButtonClick(View view) {
        String forgotPasswordText = forgotPasswordEmailField.getText().toString().trim();

        if(!TPUtility.isValidEmail(forgotPasswordText)) {
            forgotPasswordWrapper.setErrorEnabled(true);
            forgotPasswordWrapper.setError(context.getString(R.string.forgotPasswordErrorInvalidEmail));
        }
        else {
            forgotPasswordWrapper.setErrorEnabled(false);
            // The result of the request is reported through the callback given to the constructor;
            // the dialog itself stays open.
            ExerGuideController.shared().forgotPassword(forgotPasswordEmailField.getText().toString().trim(), callback);
        }
    }

    /**
     * Cancel only closes the dialog and does not notify the callback.
     */
    public void onClick(View v) {
        forgotPasswordDialog.dismiss();
    }

    /**
     * Enabled state and text colour change together: orange when enabled, light grey when
     * disabled. The boxed Boolean would throw on unboxing if null; callers here pass only
     * literals.
     */
    private void toggleOkButton(Boolean toBeEnabled) {
        if (toBeEnabled) {
            btnOk.setEnabled(true);
            btnOk.setTextColor(context.getResources().getColor(R.color.orange));
        } else {
            btnOk.setEnabled(false);
            btnOk.setTextColor(context.getResources().getColor(R.color.lightGrey));
        }
    }

    public void dismiss() {
        forgotPasswordDialog.dismiss();
    }
}

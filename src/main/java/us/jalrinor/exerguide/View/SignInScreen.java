/*
 * Drives the sign-in screen. The sign-in button stays enabled only while the email passes
 * isValidEmail and the password is non-empty. Inline email errors appear on the text-input
 * wrappers. On submit, the screen calls the shared controller's login and picks the next screen
 * from the account type. The view fields are filled by ButterKnife.bind in onCreate, so every
 * handler relies on onCreate having run first. Each focus and text callback wired by the binder
 * ends in checkButtonEnabled, which keeps the button in step with both fields.
 */
package us.jalrinor.exerguide.View;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import butterknife.ButterKnife;

import com.google.android.material.textfield.TextInputLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.utility.TPUtility;

public class SignInScreen extends AppCompatActivity {

    EditText emailEditText;
    EditText passwordEditText;
    TextInputLayout emailWrapper;
    TextInputLayout passwordWrapper;
    Button signInButton;

    /**
     * Kept so the dialog's success callback can dismiss the same dialog; it is replaced on each
     * forgot-password tap.
     */
    private ForgotPasswordDialog forgotPasswordDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sign_in);
        ButterKnife.bind(this);

        // Runs after binding so the button starts disabled while both fields are empty.
        checkButtonEnabled();
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenController.setActivity(this);
        // Uses the same event name as the mpTrack call in onStop, so the two calls pair up across
        // each visible period of the screen.
        TPUtility.mpTime(this, "Time Opened");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TPUtility.mpTrack(this, "Time Opened");
    }

    public void onSignInButtonClick(View view) {
        final String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();

        // Both values are trimmed first, so a field holding only spaces counts as missing.
        if (email.isEmpty() || password.isEmpty()) {
            Toast.makeText(this, R.string.signInErrorMissingFields, Toast.LENGTH_SHORT).show();
        } else {
            emailWrapper.setErrorEnabled(false);
            passwordWrapper.setErrorEnabled(false);

            if (TPUtility.isValidEmail(email)) {
                ScreenController.showLoadingScreen(this);
                // The button stays disabled while login runs, so a second request cannot be sent.
                // Only onFail re-enables it; on success the app moves to another screen.
                toggleSignInButton(false);

                emailWrapper.setErrorEnabled(false);
                ExerGuideController.shared().login(email, password, new IDefaultLogin() {
                    @Override
                    public void onSuccess() {
                        ScreenController.dismissLoadingScreen();

                        // Both branches route the same way. Trainers always go to the exercise
                        // list. A non-trainer goes to clientFirstSignIn when holding a temporary
                        // password, and to the exercise list otherwise.
                        if (ExerGuideController.shared().isPremiumUser()) {
                            if (ExerGuideController.shared().isTrainer())
                                ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                            else {
                                if (ExerGuideController.shared().isClientHasTemporaryPassword())
                                    ScreenController.next(ScreenController.ScreenAction.clientFirstSignIn);
                                else
                                    ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                            }
                        } else {
                            if (!ExerGuideController.shared().isTrainer()) {
                                if (ExerGuideController.shared().isClientHasTemporaryPassword())
                                    ScreenController.next(ScreenController.ScreenAction.clientFirstSignIn);
                                else
                                    ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                            } else {
                                ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                            }
                        }
                    }

                    @Override
                    public void onFail(ExerGuideController.ExerGuideErrors error) {
                        ScreenController.dismissLoadingScreen();
                        toggleSignInButton(true);
                        // getBaseContext is used because inside this anonymous callback `this`
                        // refers to the callback, not the activity.
                        Toast.makeText(getBaseContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                });
            } else {
                // For an invalid email, no login call is made and the button state is left
                // unchanged; only the wrapper error is shown.
                emailWrapper.setErrorEnabled(true);
                emailWrapper.setError(getString(R.string.signInErrorInvalidEmail));
            }
        }

        // The keyboard is hidden on every path, including the missing-field and invalid-email
        // ones.
        ViewUtility.hideSoftKeyboard(view);
    }

    public void onForgotButtonClick(View view) {
        // A new dialog is created on each tap. Its failure callback only shows a toast and leaves
        // the dialog open for another try.
        forgotPasswordDialog = new ForgotPasswordDialog(this, new IDefaultForgotPassword() {
            @Override
            public void onSuccess() {
                Toast.makeText(getBaseContext(), R.string.forgotPasswordSuccessfulSent, Toast.LENGTH_SHORT).show();
                forgotPasswordDialog.dismiss();
            }

            @Override
            public void onFail(ExerGuideController.ExerGuideErrors error) {
                Toast.makeText(getBaseContext(), error.getMessage(), Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onTextChanged(CharSequence text) {
        String email = text.toString().trim();
        // The email is rechecked only while an error is already showing. A half-typed address is
        // therefore not flagged until focus leaves, but an existing error clears as soon as the
        // text is empty or valid.
        if (emailWrapper.isErrorEnabled()) {
            //Show error text
            if (!TPUtility.isValidEmail(email) && !email.isEmpty()) {
                emailWrapper.setErrorEnabled(true);
                emailWrapper.setError(getString(R.string.signInErrorInvalidEmail));
            } else
                emailWrapper.setErrorEnabled(false);
        }
        checkButtonEnabled();
    }

    //Email has just been focused on or focus has been lost
    public void onEmailFocusChange(View view, boolean focused) {
        //Get email input data
        String email = ((EditText) view).getText().toString().trim();

        // Validation runs only when focus is lost, and an empty email is never flagged here.
        // Missing fields are reported on submit instead.
        if (!focused) {
            //Show error text
            if (!TPUtility.isValidEmail(email) && !email.isEmpty()) {
                emailWrapper.setErrorEnabled(true);
                emailWrapper.setError(getString(R.string.signInErrorInvalidEmail));
            } else
                emailWrapper.setErrorEnabled(false);
        }

        checkButtonEnabled();
    }

    public void onPasswordFocusChange(View view, boolean focused) {
        //Get password input data
        String password = ((EditText) view).getText().toString().trim();

        // On gaining focus, the show-password toggle is turned on with an orange tint. On losing
        // focus with an empty password, the toggle is removed. With text present it stays, tinted
        // light grey.
        if (focused) {
            //Enable toggle password
            passwordWrapper.setPasswordVisibilityToggleDrawable(R.drawable.show_password_selector);
            passwordWrapper.setPasswordVisibilityToggleTintList(ColorStateList.valueOf(getResources().getColor(R.color.orange)));
            passwordWrapper.setPasswordVisibilityToggleEnabled(true);
        } else {
            if (password.isEmpty()) {
                passwordWrapper.setPasswordVisibilityToggleDrawable(null);
                passwordWrapper.setPasswordVisibilityToggleEnabled(false);
            } else {
                //Set eye icon to grey
                passwordWrapper.setPasswordVisibilityToggleTintList(ColorStateList.valueOf(getResources().getColor(R.color.lightGrey)));
            }
        }

        checkButtonEnabled();
    }

    public void onPasswordTextChanged(CharSequence text) {
        checkButtonEnabled();
    }

    private void checkButtonEnabled() {
        String email = emailEditText.getText().toString().trim();
        String password = passwordEditText.getText().toString().trim();
        boolean enable = !email.isEmpty() && !password.isEmpty() && TPUtility.isValidEmail(email);
        toggleSignInButton(enable);
    }

    private void toggleSignInButton(boolean enable) {
        signInButton.setEnabled(enable);
        // SRC_ATOP recolors the existing background, green when enabled and light grey when
        // disabled, so the look matches the enabled state.
        signInButton.getBackground().setColorFilter(getResources().getColor(enable ? R.color.green : R.color.lightGrey), PorterDuff.Mode.SRC_ATOP);
    }
}

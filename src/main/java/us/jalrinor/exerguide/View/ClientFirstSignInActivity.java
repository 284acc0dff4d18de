/*
 * Lets a client signing in for the first time confirm first and last name and choose a password,
 * with the fields prefilled from the client selected in ExerGuideController. ButterKnife routes
 * text and focus events from the four fields into handlers that show or clear a mismatch error on
 * the confirm field. Each handler ends by calling checkSaveButtonEnabled, which enables the save
 * button and recolours both password toggles. The save click validates again, shows a loading
 * screen and sends the values to the shared controller; success moves on to the exercise search
 * screen and failure shows an error dialog. onResume registers with ScreenController and calls
 * TPUtility.mpTime with the event name that onStop passes to mpTrack.
 */
package us.jalrinor.exerguide.View;

import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnFocusChange;
import butterknife.OnTextChanged;

import com.google.android.material.textfield.TextInputLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class ClientFirstSignInActivity extends AppCompatActivity {


    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.toolbar_text)
    TextView toolbarText;
    @Bind(R.id.firstNameEditText)
    EditText firstNameEditText;
    @Bind(R.id.firstNameWrapper)
    TextInputLayout firstNameWrapper;
    @Bind(R.id.lastNameEditText)
    EditText lastNameEditText;
    @Bind(R.id.lastNameWrapper)
    TextInputLayout lastNameWrapper;
    @Bind(R.id.emailEditText)
    EditText emailEditText;
    @Bind(R.id.passwordEditText)
    EditText passwordEditText;
    @Bind(R.id.confirmPasswordEditText)
    EditText confirmPasswordEditText;
    @Bind(R.id.saveButton)
    Button saveButton;
    @Bind(R.id.confirmPasswordWrapper)
    TextInputLayout confirmPasswordWrapper;
    @Bind(R.id.passwordWrapper)
    TextInputLayout passwordWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_first_client_sign_in);
        // Must run after setContentView and before any bound field is used.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // Toolbar styling is skipped when no action bar is installed; that case is only logged.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
            toolbarText.setText(R.string.ClientFirstSignInScreenHeader);
            toolbarText.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Action bar is empty");
        }

        //set text fields
        TPClient tpClient = ExerGuideController.shared().getSelectedClient();
        // The selected client supplies the email, which is shown but not read back on save, and
        // the starting names.
        emailEditText.setText(tpClient.getEmail());
        firstNameEditText.setText(tpClient.getFirstName());
        lastNameEditText.setText(tpClient.getLastName());
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenController.setActivity(this);
        TPUtility.mpTime(this, "Client First Sign In Opened");
    }

    @Override
    protected void onStop() {
        super.onStop();
        TPUtility.mpTrack(this, "Client First Sign In Opened");
    }

    public void onSaveButtonClick(View v){
        // All four values are trimmed, so input made only of spaces counts as empty and "abc "
        // matches "abc".
        final String firstName = firstNameEditText.getText().toString().trim();
        final String lastName = lastNameEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        final String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        // Repeats the rules of checkSaveButtonEnabled. A click made while the fields are invalid
        // stops here with a toast and sends nothing.
        if(firstName.isEmpty() || lastName.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, getString(R.string.ClientFirstSignInFillAllTextFields), Toast.LENGTH_SHORT).show();
        }
        else if(!password.equals(confirmPassword)){
            Toast.makeText(this, getString(R.string.ClientFirstSignPasswordDoNotMatch), Toast.LENGTH_SHORT).show();
        }
        else {
            // The loading screen is dismissed in both callbacks before anything else happens.
            ScreenController.showLoadingScreen(this);
            ExerGuideController.shared().updateClientFirstSignIn(firstName, lastName, password, new IUpdateClientFirstSignIn() {
                @Override
                public void onSuccess() {
                    ScreenController.dismissLoadingScreen();
                    Toast.makeText(getBaseContext(), R.string.ClientFirstSignInValuesUpdated, Toast.LENGTH_SHORT).show();
                    ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                }

                @Override
                public void onFail(ExerGuideController.ExerGuideErrors exerGuideError) {
                    ScreenController.dismissLoadingScreen();
                    final String message = getString(R.string.clientValueNotUpdated);
                    // The dialog is skipped once the activity is finishing, since its window is
                    // going away. The error is logged in either case.
                    if (!isFinishing()) {
                        new SimpleTextDialog(ClientFirstSignInActivity.this, "Error", message).show();
                    }
                    TPUtility.logErrorInCrashlytics("Bad app", exerGuideError.getMessage());
                }
            });
        }
    }

    @OnFocusChange(R.id.passwordEditText)
    public void onPasswordFocusChange(View v, boolean hasFocus) {
        // When the field loses focus while empty, the toggle icon is removed. A non-empty confirm
        // field then gets the mismatch error, for example "" against "abc".
        if (!hasFocus) {
            String passwordText = ((EditText) v).getText().toString().trim();
            String confirmPasswordText = confirmPasswordEditText.getText().toString().trim();
            if(passwordText.isEmpty()) {
                passwordWrapper.setPasswordVisibilityToggleDrawable(null);
                passwordWrapper.setPasswordVisibilityToggleEnabled(false);
                if(!confirmPasswordText.isEmpty()){
                    confirmPasswordWrapper.setErrorEnabled(true);
                    confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
                }
                else{
                    confirmPasswordWrapper.setErrorEnabled(false);
                }
            }
            else{
                // With text present, only the tint changes here. The error is shown when both
                // fields are non-empty and differ.
                passwordWrapper.setPasswordVisibilityToggleTintList(ColorStateList.valueOf(getResources().getColor(R.color.grey)));
                if(!confirmPasswordText.isEmpty() && !passwordText.isEmpty() && !confirmPasswordText.equals(passwordText))
                {
                    confirmPasswordWrapper.setErrorEnabled(true);
                    confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
                }
                else
                {
                    confirmPasswordWrapper.setErrorEnabled(false);
                }
            }
        } else { // Password field has gained focus
            // Orange on gaining focus. checkSaveButtonEnabled runs last in this handler and
            // recolours both toggles green or unselected, so its colours are the ones that remain.
            setUpPasswordToggle(passwordWrapper, TPViewUtility.TPColours.orange.getColour(), true);
        }
        checkSaveButtonEnabled();
    }

    @OnFocusChange(R.id.confirmPasswordEditText)
    public void onConfirmPasswordFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            String passwordText = passwordEditText.getText().toString().trim();
            String confirmPasswordText = ((EditText) v).getText().toString().trim();
            // An empty confirm field loses its toggle icon here, and any error state already set
            // stays as it is.
            if(confirmPasswordText.isEmpty()) {
                confirmPasswordWrapper.setPasswordVisibilityToggleDrawable(null);
                confirmPasswordWrapper.setPasswordVisibilityToggleEnabled(false);
            }
            else{
                setUpPasswordToggle(confirmPasswordWrapper, TPViewUtility.TPColours.orange.getColour(), true);
                // Unlike the password handler, this flags a mismatch even when the password is
                // empty, for example "abc" against "".
                if(!confirmPasswordText.isEmpty() && !confirmPasswordText.equals(passwordText))
                {
                    confirmPasswordWrapper.setErrorEnabled(true);
                    confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
                }
                else
                {
                    confirmPasswordWrapper.setErrorEnabled(false);
                }
            }
        } else { // Confirm password field has gained focus
            setUpPasswordToggle(confirmPasswordWrapper, TPViewUtility.TPColours.orange.getColour(), true);
        }
        checkSaveButtonEnabled();
    }

    /**
     * Edits to the names only recheck the save button; the names never get a field error.
     */
    @OnTextChanged({R.id.firstNameEditText, R.id.lastNameEditText})
    public void onTextChanged(CharSequence text) {
        checkSaveButtonEnabled();
    }

    /**
     * Focus changes on the name fields only recheck the save button.
     */
    @OnFocusChange({R.id.firstNameEditText, R.id.lastNameEditText})
    public void onFocusChange(View v, boolean hasFocus) {
        checkSaveButtonEnabled();
    }

    @OnTextChanged(R.id.passwordEditText)
    public void onPasswordTextChanged(CharSequence text) {
        String passwordText = text.toString().trim();
        String confirmPasswordText = confirmPasswordEditText.getText().toString().trim();
        // In either branch the error ends up on only when both trimmed values are non-empty and
        // differ, for example "abc" against "abd". Typing the matching password clears it.
        if(confirmPasswordWrapper.isErrorEnabled()){
            if(!confirmPasswordText.isEmpty() && !passwordText.isEmpty() && !confirmPasswordText.equals(passwordText))
            {
                confirmPasswordWrapper.setErrorEnabled(true);
                confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
            }
            else
            {
                confirmPasswordWrapper.setErrorEnabled(false);
            }
        }
        else if(!confirmPasswordText.isEmpty() && !passwordText.isEmpty() && !confirmPasswordText.equals(passwordText))
        {
            confirmPasswordWrapper.setErrorEnabled(true);
            confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
        }
        else
        {
            confirmPasswordWrapper.setErrorEnabled(false);
        }
        checkSaveButtonEnabled();
    }

    @OnTextChanged(R.id.confirmPasswordEditText)
    public void onConfirmPasswordTextChanged(CharSequence text) {
        String passwordText = passwordEditText.getText().toString().trim();
        String confirmPasswordText = text.toString().trim();

        // The error is shown when the confirm field has text that differs from the password, even
        // while the password is still empty.
        if(!confirmPasswordText.isEmpty() && !confirmPasswordText.equals(passwordText))
        {
            confirmPasswordWrapper.setErrorEnabled(true);
            confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
        }
        else
        {
            confirmPasswordWrapper.setErrorEnabled(false);
        }
        checkSaveButtonEnabled();
    }

    private void toggleSaveButton(Boolean enable){
        // The enabled state and the tint change together: an orange filter when enabled and grey
        // when not, applied to the background drawable with SRC_ATOP.
        if(enable) {
            saveButton.setEnabled(true);
            saveButton.getBackground().setColorFilter(getResources().getColor(R.color.orange), PorterDuff.Mode.SRC_ATOP);
        }
        else{
            saveButton.setEnabled(false);
            saveButton.getBackground().setColorFilter(getResources().getColor(R.color.grey), PorterDuff.Mode.SRC_ATOP);
        }
    }

    private void checkSaveButtonEnabled(){
        Boolean isValid = true;
        // Valid needs all four trimmed fields non-empty and the trimmed passwords equal. For
        // example, "x", "y", "pw1", "pw1 " is valid, while an empty last name is not.
        if(firstNameEditText.getText().toString().trim().isEmpty() ||
            lastNameEditText.getText().toString().trim().isEmpty() ||
            passwordEditText.getText().toString().trim().isEmpty() ||
            confirmPasswordEditText.getText().toString().trim().isEmpty()) {
            isValid = false;
            }

        if(!passwordEditText.getText().toString().trim().equals(confirmPasswordEditText.getText().toString().trim())) {
            isValid = false;
        }

        // Both toggles are re-enabled in either branch, which also restores a toggle icon that a
        // focus handler removed from an empty field.
        if(isValid) {
            toggleSaveButton(true);
            setUpPasswordToggle(passwordWrapper, TPViewUtility.TPColours.green.getColour(), true);
            setUpPasswordToggle(confirmPasswordWrapper, TPViewUtility.TPColours.green.getColour(), true);
       }
        else{
            toggleSaveButton(false);
            setUpPasswordToggle(passwordWrapper, TPViewUtility.TPColours.defaultUnselectedColour().getColour(), true);
            setUpPasswordToggle(confirmPasswordWrapper, TPViewUtility.TPColours.defaultUnselectedColour().getColour(), true);
        }
    }

    /**
     * Sets the selector drawable, the tint and the enabled flag together, in that order; every
     * caller here passes true for enabled.
     */
    private void setUpPasswordToggle(TextInputLayout wrapper, int color, boolean enabled) {
        wrapper.setPasswordVisibilityToggleDrawable(R.drawable.show_password_selector);
        wrapper.setPasswordVisibilityToggleTintList(ColorStateList.valueOf(color));
        wrapper.setPasswordVisibilityToggleEnabled(enabled);
    }
}

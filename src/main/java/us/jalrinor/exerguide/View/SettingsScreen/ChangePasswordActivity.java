/*
 * Checks three password fields in order. Once they pass, it hands the new password to
 * ExerGuideController.updatePassword, whose callback either closes the screen or shows an error
 * dialog. onCreate inflates and binds the views before it styles the toolbar, onResume registers
 * the activity with ScreenController, and the save click reads, trims and checks the input. The
 * loading screen shown before the request is dismissed in both callbacks, so every outcome clears
 * it.
 */
package us.jalrinor.exerguide.View.SettingsScreen;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputLayout;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.IExerGuideController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

/**
 * Change-password screen reached from Settings. The current password is checked against the
 * stored one, the new one is typed twice; a matching pair is sent through ExerGuideController and
 * the screen closes.
 */
public class ChangePasswordActivity extends AppCompatActivity {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.toolbar_text)
    TextView toolbarText;
    @Bind(R.id.currentPasswordEditText)
    EditText currentPasswordEditText;
    @Bind(R.id.currentPasswordWrapper)
    TextInputLayout currentPasswordWrapper;
    @Bind(R.id.passwordEditText)
    EditText passwordEditText;
    @Bind(R.id.confirmPasswordEditText)
    EditText confirmPasswordEditText;
    @Bind(R.id.confirmPasswordWrapper)
    TextInputLayout confirmPasswordWrapper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);
        // This must follow setContentView, because ButterKnife looks the bound views up in the
        // layout just inflated; binding earlier leaves the fields null.
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // The built-in title is hidden and toolbarText shows the screen name instead; when no
        // action bar is set, the toolbar keeps its default look and the case is only logged.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
            toolbarText.setText(R.string.changePassword);
            toolbarText.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Action bar is empty");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on every return to the front, not only after creation, so ScreenController is
        // handed this activity again after another screen was shown.
        ScreenController.setActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow enabled in onCreate acts like the back key, and returning true marks the
        // item as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.saveButton)
    public void onSaveButtonClick(View v) {
        // Trimmed like the sign-in screens, so the stored password never has surrounding spaces.
        final String currentPassword = currentPasswordEditText.getText().toString().trim();
        final String password = passwordEditText.getText().toString().trim();
        final String confirmPassword = confirmPasswordEditText.getText().toString().trim();

        // Errors from an earlier attempt are cleared first, so at most one field shows an error,
        // and it belongs to this attempt.
        currentPasswordWrapper.setErrorEnabled(false);
        confirmPasswordWrapper.setErrorEnabled(false);

        // The checks run in order and stop at the first failure: empty fields, then the current
        // password, then the match. verifyPassword is not reached while any field is empty.
        if (currentPassword.isEmpty() || password.isEmpty() || confirmPassword.isEmpty()) {
            Toast.makeText(this, getString(R.string.ClientFirstSignInFillAllTextFields), Toast.LENGTH_SHORT).show();
        } else if (!ExerGuideController.shared().verifyPassword(currentPassword)) {
            currentPasswordWrapper.setErrorEnabled(true);
            currentPasswordWrapper.setError(getString(R.string.changePasswordWrongCurrent));
        } else if (!password.equals(confirmPassword)) {
            confirmPasswordWrapper.setErrorEnabled(true);
            confirmPasswordWrapper.setError(getString(R.string.signUpErrorPasswordNotMatch));
        } else {
            // Shown before the request; each callback below dismisses it.
            ScreenController.showLoadingScreen(this);
            ExerGuideController.shared().updatePassword(password, new IExerGuideController() {
                @Override
                public void onSuccess() {
                    ScreenController.dismissLoadingScreen();
                    Toast.makeText(getBaseContext(), R.string.passwordUpdated, Toast.LENGTH_SHORT).show();
                    finish();
                }

                @Override
                public void onFail(ExerGuideController.ExerGuideErrors error) {
                    ScreenController.dismissLoadingScreen();
                    // Skips the dialog when the activity is already closing, for example when the
                    // user left while the request ran; the error is still logged.
                    if (!isFinishing()) {
                        new SimpleTextDialog(ChangePasswordActivity.this, "Error", getString(R.string.passwordNotUpdated)).show();
                    }
                    TPUtility.logErrorInCrashlytics("Bad app", error.getMessage());
                }
            });
        }
    }
}

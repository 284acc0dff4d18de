/*
 * Prefills both name fields from the current user in onCreate. On save it trims both names,
 * requires both, and passes them to ExerGuideController.updateProfile. The loading screen shown
 * before that request is dismissed in both callbacks. Success closes the screen, while failure
 * keeps it open with an error dialog and logs the error's message.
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

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.IExerGuideController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.model.TPAbstractUser;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

/**
 * Change-name screen reached from Settings. Both names are prefilled from the current user and
 * required; saving sends them through ExerGuideController and closes the screen.
 */
public class ProfileActivity extends AppCompatActivity {

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.toolbar_text)
    TextView toolbarText;
    @Bind(R.id.firstNameEditText)
    EditText firstNameEditText;
    @Bind(R.id.lastNameEditText)
    EditText lastNameEditText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden because toolbarText shows the screen name; without an
            // action bar only a log entry is made.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
            toolbarText.setText(R.string.changeName);
            toolbarText.setTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());
        } else {
            TPUtility.logErrorInCrashlytics("Bad app", "Action bar is empty");
        }

        // With no current user the fields stay empty, and save then refuses to send until both
        // names are typed.
        TPAbstractUser user = ExerGuideController.shared().getCurrentUser();
        if (user != null) {
            firstNameEditText.setText(user.getFirstName());
            lastNameEditText.setText(user.getLastName());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // This runs on each return to the front, so ScreenController is handed this activity
        // again.
        ScreenController.setActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @OnClick(R.id.saveButton)
    public void onSaveButtonClick(View v) {
        // Names are trimmed before the check, so a name of only spaces such as "   " becomes ""
        // and is refused.
        final String firstName = firstNameEditText.getText().toString().trim();
        final String lastName = lastNameEditText.getText().toString().trim();

        if (firstName.isEmpty() || lastName.isEmpty()) {
            Toast.makeText(this, getString(R.string.ClientFirstSignInFillAllTextFields), Toast.LENGTH_SHORT).show();
            // Returning here keeps the loading screen from being shown when no request is made.
            return;
        }

        ScreenController.showLoadingScreen(this);
        ExerGuideController.shared().updateProfile(firstName, lastName, new IExerGuideController() {
            @Override
            public void onSuccess() {
                ScreenController.dismissLoadingScreen();
                Toast.makeText(getBaseContext(), R.string.profileUpdated, Toast.LENGTH_SHORT).show();
                // Only success closes the screen; on failure the typed names stay in place for
                // another try.
                finish();
            }

            @Override
            public void onFail(ExerGuideController.ExerGuideErrors error) {
                ScreenController.dismissLoadingScreen();
                // No dialog is shown when the activity is already closing; the error is logged
                // either way.
                if (!isFinishing()) {
                    new SimpleTextDialog(ProfileActivity.this, "Error", getString(R.string.profileNotUpdated)).show();
                }
                TPUtility.logErrorInCrashlytics("Bad app", error.getMessage());
            }
        });
    }
}

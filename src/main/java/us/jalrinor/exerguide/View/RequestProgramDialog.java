/*
 * Collects a name, an email and a trainer email, then sends a workout-program request through
 * TrainerPlus. The constructor inflates dialog_request_workout, binds the views and prefills the
 * fields from TrainerPlus user info. It then adjusts the trainer field by the user's role in
 * ExerGuideController and validates once. Every text-change handler reruns that validation, so the
 * submit button is enabled only while the input passes. Submitting shows a loading screen, which
 * both result callbacks dismiss; only success closes the dialog, so a failed request leaves the
 * input in place for another try.
 */
package us.jalrinor.exerguide.View;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.core.IDefaultTPExerciseController;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPUserInfo;
import us.jalrinor.library.model.TPUserProfile;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class RequestProgramDialog extends Dialog {
    /**
     * Holds the constructor argument as passed, and it is used for inflation and for the loading
     * screen.
     */
    private Context context;
    EditText requestProgramNameField;
    EditText requestProgramEmailField;
    EditText requestProgramTrainerEmailField;
    Button requestProgramSubmitButton;

    public RequestProgramDialog(@NonNull Context context) {
        super(context);
        this.context = context;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corners);
        }

        View view = LayoutInflater.from(this.context).inflate(R.layout.dialog_request_workout, null);
        setContentView(view);
        ButterKnife.bind(this, view);

        setCancelable(true);
        setCanceledOnTouchOutside(true);

        // The order matters. Autofill sets text that fires the field watchers and their
        // validation. setTrainerEmailField may then overwrite the trainer email. The final check
        // settles the button from the finished values.
        autofillUserInfo();
        setTrainerEmailField();
        checkSubmitButton();
    }

    private void setTrainerEmailField() {
        // A signed-out user gets no role handling, so the trainer field keeps its autofilled text
        // and its layout hint.
        if (ExerGuideController.shared().isLogged()) {
            // Trainers get their own email as the trainer email and the field is hidden, so the
            // field is non-empty for them.
            if(ExerGuideController.shared().isTrainer() || ExerGuideController.shared().isTrainerIndependent()) {
                requestProgramTrainerEmailField.setText(ExerGuideController.shared().getCurrentUser().getEmail());
                requestProgramTrainerEmailField.setVisibility(View.GONE);
            } else if(ExerGuideController.shared().isTrainer() || ExerGuideController.shared().getClient().getProfile().getUserType() == TPUserProfile.UserType.lead){
                // Leads see the optional hint, and any other logged-in client sees the standard
                // hint. This matches checkSubmitButton, which requires a trainer email from those
                // clients.
                requestProgramTrainerEmailField.setHint(getContext().getString(R.string.requestProgramTrainerEmailOptionalHint));
            } else {
                requestProgramTrainerEmailField.setHint(getContext().getString(R.string.requestProgramTrainerEmailHint));
            }
        }
    }

    public void onRequestProgramCancelButtonClick(View view) {
        cancel();
    }

    public void onRequestProgramSubmitButtonClick(View view) {
        ScreenController.showLoadingScreen(context);

        // The values are trimmed the same way checkSubmitButton trimmed them when it validated
        // them.
        String userName = requestProgramNameField.getText().toString().trim();
        String userEmail = requestProgramEmailField.getText().toString().trim();
        String trainerEmail = requestProgramTrainerEmailField.getText().toString().trim();

        TrainerPlus.shared().sendWorkoutRequest(userName, userEmail, trainerEmail, new IDefaultTPExerciseController() {
            @Override
            public void onSuccess() {
                ScreenController.dismissLoadingScreen();
                Toast.makeText(RequestProgramDialog.this.getContext(), "Request sent successfully", Toast.LENGTH_SHORT).show();
                // Only success closes the dialog; onFail leaves it open with its input.
                RequestProgramDialog.this.dismiss();
            }

            @Override
            public void onFail(String message) {
                ScreenController.dismissLoadingScreen();
                Toast.makeText(RequestProgramDialog.this.getContext(), "Request not sent: " + message, Toast.LENGTH_SHORT).show();
            }
        });
    }

    public void onRequestProgramNameTextChanged(CharSequence text) {
        checkSubmitButton();
    }

    public void onRequestProgramEmailTextChanged(CharSequence text) {
        checkSubmitButton();
    }

    public void onRequestProgramTrainerEmailTextChanged(CharSequence text) {
        checkSubmitButton();
    }

    private void autofillUserInfo() {
        TPUserInfo userInfo = TrainerPlus.shared().getUserInfo();
        // The capitalized first and last names are joined by a space, and trim drops that space
        // when either part comes back empty.
        requestProgramNameField.setText((TPUtility.capitalizeName(userInfo.getFirstName()) + " " + TPUtility.capitalizeName(userInfo.getLastName())).trim());
        requestProgramEmailField.setText(userInfo.getEmail().trim());
        requestProgramTrainerEmailField.setText(userInfo.getTrainerEmail().trim());
    }

    /**
     * Validity is recomputed from scratch on each call. The name is required, and the email is
     * required and must be well formed. The trainer email may be blank, but if given it must be
     * well formed, and logged-in users who are neither trainers nor leads must supply it. An error
     * text is set on a field only in the invalid branches below.
     */
    private void checkSubmitButton() {
        boolean isValid = true;

        if (requestProgramNameField.getText().toString().trim().isEmpty()) {
            isValid = false;
        }

        // An empty email only disables submit and shows no error text, so a blank form is not
        // covered in messages.
        if (requestProgramEmailField.getText().toString().trim().isEmpty()) {
            isValid = false;
        } else if (!TPUtility.isValidEmail(requestProgramEmailField.getText().toString().trim())) {
            requestProgramEmailField.setError("Invalid email address");
            isValid = false;
        }

        // A blank trainer email passes here, and the role rule below decides whether blank is
        // allowed.
        if (!requestProgramTrainerEmailField.getText().toString().trim().isEmpty() && !TPUtility.isValidEmail(requestProgramTrainerEmailField.getText().toString().trim())) {
            requestProgramTrainerEmailField.setError("Invalid email address");
            isValid = false;
        }

        // This follows the same role split as setTrainerEmailField. isLogged is checked first, so
        // getClient is only reached for a logged-in user.
        if(ExerGuideController.shared().isLogged() && !ExerGuideController.shared().isTrainer() &&  ExerGuideController.shared().getClient().getProfile().getUserType() != TPUserProfile.UserType.lead &&requestProgramTrainerEmailField.getText().toString().trim().isEmpty()) {
            requestProgramTrainerEmailField.setError("Please put in your trainer's email to send them this request");
            isValid = false;
        }

        toggleSubmitButton(isValid);
    }

    private void toggleSubmitButton(boolean val) {
        requestProgramSubmitButton.setEnabled(val);
        // The colour mirrors the enabled state: the request colour when valid, and the dark
        // background colour when disabled.
        requestProgramSubmitButton.setTextColor((val ? TPViewUtility.TPColours.requestMainColour() : TPViewUtility.TPColours.defaultDarkBackgroundColour()).getColour());
    }

}

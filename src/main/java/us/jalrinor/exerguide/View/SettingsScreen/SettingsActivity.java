/*
 * Shows and edits the signed-in user's settings: the avatar, name and email, two email-preference
 * switches, and links to the profile and password screens. onCreate reads the user and that user's
 * settings object once, and each switch changes that same object and sends it to
 * ExerGuideController.updateUser. Changing the avatar takes several steps: a tap opens a
 * Gallery/Camera dialog, the chosen source returns to onActivityResult, the picture goes to a
 * square crop screen, and the cropped result comes back to onActivityResult again. There it is
 * shown at once and uploaded through updateUserPhoto behind a loading screen.
 */
package us.jalrinor.exerguide.View.SettingsScreen;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.DialogOnDeniedPermissionListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.IExerGuideController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.exerguide.View.Utility.ViewUtility;
import us.jalrinor.library.model.TPAbstractUser;
import us.jalrinor.library.model.TPClient;
import us.jalrinor.library.model.TPTrainer;
import us.jalrinor.library.model.TPUserSettings;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility.TPColours;

public class SettingsActivity extends AppCompatActivity {

    /**
     * Request code for the gallery picker. The camera uses this value minus one (0), so
     * onActivityResult accepts both 1 and 0 as "picture chosen" results, and neither may equal the
     * crop library's own request code.
     */
    private static final int LOAD_USER_PROFILE_CODE = 1;

    @Bind(R.id.settings_toolbar) Toolbar toolbar;
    @Bind(R.id.settings_toolbar_text) TextView toolbarText;

    @Bind(R.id.settings_profile_image) ImageView profileImage;
    @Bind(R.id.settings_profile_initials) TextView profileInitials;
    @Bind(R.id.settings_profile_name) TextView profileName;
    @Bind(R.id.settings_profile_email) TextView profileEmail;
    @Bind(R.id.settings_feature_button) Switch featuresOptionsSwitch;
    @Bind(R.id.settings_reports_button) Switch reportOptionsSwitch;

    /**
     * Read once in onCreate and not reloaded. refreshProfile reads it again on every resume, so it
     * shows whatever that object holds at the time.
     */
    private TPAbstractUser currentUser;
    /**
     * Decides which cast setupOptions uses, so it must match the real type of currentUser, or the
     * cast throws.
     */
    private boolean isCurrentUserTrainer;
    /**
     * The object is shared by both switch listeners: each one changes a single flag and sends the
     * whole object to updateUser.
     */
    private TPUserSettings settings;

    /**
     * Order matters: the views must be bound before the toolbar is used. currentUser must be set
     * before setupOptions reads its settings. setColours comes last because it colours the
     * navigation icon, which appears only once home-as-up is enabled.
     */
    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null){
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
            getSupportActionBar().setTitle("");
            toolbarText.setText("Settings");
        }
        currentUser = ExerGuideController.shared().getCurrentUser();
        isCurrentUserTrainer = ExerGuideController.shared().isTrainer();

        // Draws the user's saved avatar, or initials based on the first name. The same call
        // restores the picture when an upload fails.
        ViewUtility.setUserImage(this, currentUser.getFirstName(), currentUser.getNumericID(),
                profileImage, profileInitials);
        setupOptions();
        setColours();
    }

    /**
     * Both user types expose getSettings but share no common call here, so the object is fetched
     * through a cast chosen by the trainer flag.
     */
    private void setupOptions() {
        //reports
        if(isCurrentUserTrainer){
            settings = ((TPTrainer)currentUser).getSettings();
        } else {
            settings = ((TPClient)currentUser).getSettings();
        }

        // The checked state is set before the listener is attached. Otherwise loading the saved
        // value would fire the listener and send a needless update.
        reportOptionsSwitch.setChecked(settings.isEmailReports());
        reportOptionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(currentUser != null){
                    // The flag is changed locally before the server call. If the call fails, the
                    // switch and the settings object keep the new value and only an error dialog
                    // is shown.
                    settings.setEmailReports(isChecked);
                    ExerGuideController.shared().updateUser(settings, new IExerGuideController() {
                        // Nothing to do on success, because the switch already shows the saved
                        // value.
                        @Override public void onSuccess() {}

                        @Override public void onFail(ExerGuideController.ExerGuideErrors error) {
                            new SimpleTextDialog(SettingsActivity.this, "Error", "Sorry, we were not able to save your information at this time. You will have to enter it again next time.").show();
                        }
                    });
                } else {
                    // No settings are changed on this path: the event is logged and the user is
                    // told to retry.
                    TPUtility.logErrorInCrashlytics("Bad app", "User hit the email reports toggle but there is no user settings object to be used.");
                    new SimpleTextDialog(SettingsActivity.this, "Error", "Sorry, not able to update your settings now. Please try again later").show();
                }
            }
        });
        //miscellaneous
        featuresOptionsSwitch.setChecked(settings.isEmailMiscellaneous());
        // Works the same way as the reports switch, but for the miscellaneous (feature update)
        // emails.
        featuresOptionsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(currentUser != null){
                    settings.setEmailMiscellaneous(isChecked);
                    ExerGuideController.shared().updateUser(settings, new IExerGuideController() {
                        @Override public void onSuccess() {}

                        @Override public void onFail(ExerGuideController.ExerGuideErrors error) {
                            new SimpleTextDialog(SettingsActivity.this, "Error", "Sorry, we were not able to save your information at this time. You will have to enter it again next time.").show();
                        }
                    });
                } else {
                    TPUtility.logErrorInCrashlytics("Bad app", "User hit the feature updates toggle but there is no user settings object to be used.");
                    new SimpleTextDialog(SettingsActivity.this, "Error", "Sorry, not able to update your settings now. Please try again later").show();
                }
            }
        });
    }

    /**
     * Runs on every resume, so changes made on the profile screen (opened from this screen) appear
     * on return. For example, "jane" and "doe" are shown as capitalised by
     * TPUtility.capitalizeName, joined by one space.
     */
    private void refreshProfile(){
        String first, last;
        first = TPUtility.capitalizeName(currentUser.getFirstName());
        last = TPUtility.capitalizeName(currentUser.getLastName());
        profileName.setText(first + " " + last);
        profileEmail.setText(currentUser.getEmail());
    }

    @Override protected void onResume() {
        super.onResume();
        // Hands this activity to ScreenController each time it comes to the front, before its own
        // navigation and loading-screen calls are used.
        ScreenController.setActivity(this);
        refreshProfile();
    }

    @Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The toolbar's up arrow acts like the back button. Any other menu item is left
            // unhandled by returning false.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return false;
        }
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Code 1 comes from the gallery chooser and code 0 from the camera intent, and both lead
        // on to the crop step.
        if (requestCode == LOAD_USER_PROFILE_CODE || requestCode == 0) {
            // A cancelled pick, or a result with no data, ends the flow here without showing
            // anything.
            if (resultCode == RESULT_OK && data != null){
                Uri picture = data.getData();
                // A gallery pick returns a content Uri in data. A camera capture that was started
                // without an output file returns only a small Bitmap under the "data" extra.
                Bitmap thumbnail = data.getParcelableExtra("data");
                if (picture == null && thumbnail != null) {
                    // The camera app returns only a thumbnail, in the "data" extra, and no Uri.
                    File cameraFile = new File(getCacheDir(), "camera.jpg");
                    try (FileOutputStream out = new FileOutputStream(cameraFile)) {
                        // Quality 100 keeps as much of the small thumbnail as JPEG allows before
                        // it is cropped.
                        thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, out);
                        picture = Uri.fromFile(cameraFile);
                    } catch (IOException e) {
                        TPUtility.logErrorInCrashlytics(e);
                    }
                }
                // Opens the crop screen with the ratio locked at 1:1 and guidelines on. Its result
                // returns here with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
                CropImage.activity(picture)
                        .setAspectRatio(1, 1)
                        .setFixAspectRatio(true)
                        .setGuidelines(CropImageView.Guidelines.ON)
                        .start(SettingsActivity.this);
            }
        }
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            // The result is read before resultCode is checked, because both the success branch and
            // the error branch need it.
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                // The loading screen stays up until the upload ends, so each way out dismisses it.
                ScreenController.showLoadingScreen(this);
                Uri resultUri = result.getUri();
                try {
                    // Loads the full cropped image from the Uri the crop screen wrote. This same
                    // Bitmap is both previewed and uploaded.
                    Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                    // Circle-cropped to look like an avatar. Glide's memory and disk caches are
                    // skipped, so each new pick is drawn from this bitmap.
                    Glide.with(this)
                            .load(bitmap)
                            .apply(RequestOptions.circleCropTransform())
                            .apply(RequestOptions.skipMemoryCacheOf(true))
                            .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                            .into(profileImage);
                    // The initials view is hidden because the picture now fills the avatar area.
                    profileInitials.setVisibility(View.GONE);

                    // The preview is already shown before the upload finishes. On failure the
                    // loading screen is dismissed, the previous picture is restored and an error is shown.
                    ExerGuideController.shared().updateUserPhoto(bitmap, new IExerGuideController() {
                        @Override
                        public void onSuccess() {
                            ScreenController.dismissLoadingScreen();
                            Toast.makeText(SettingsActivity.this, "Avatar updated!", Toast.LENGTH_SHORT).show();
                        }

                        @Override
                        public void onFail(ExerGuideController.ExerGuideErrors error) {
                            ScreenController.dismissLoadingScreen();
                            // Puts back the previous avatar or initials, so a failed upload
                            // doesn't leave the unsaved preview on screen.
                            ViewUtility.setUserImage(SettingsActivity.this, currentUser.getFirstName(), currentUser.getNumericID(),
                                    profileImage, profileInitials);
                            new SimpleTextDialog(SettingsActivity.this, "Error", "Sorry, we were not able to update your avatar at this time. Please try again later").show();
                        }
                    });
                } catch (IOException e) {
                    // On a read failure the loading screen is dismissed and the error is logged,
                    // but no dialog is shown.
                    ScreenController.dismissLoadingScreen();
                    TPUtility.logErrorInCrashlytics(e);
                }
            } else if (resultCode == CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE) {
                // Any result code other than success or this error (for example a cancelled crop)
                // is ignored.
                ScreenController.dismissLoadingScreen();
                Exception error = result.getError();
                TPUtility.logErrorInCrashlytics(error);
                new SimpleTextDialog(SettingsActivity.this, "Error", "Sorry, we were not able to crop your picture. Please try again later").show();
            }
        }
    }

    @OnClick(R.id.settings_profile_image)
    public void onProfileImageClick(View view){
        // Starts the avatar flow by asking whether to use the gallery or the camera.
        updateUserProfileImage(this);
    }

    @OnClick(R.id.settings_profile_change_name)
    public void onChangePersonalDetailClick(View view){
        // Name and other personal details are edited on the profile screen. refreshProfile shows
        // the result when this screen resumes.
        ScreenController.next(ScreenController.ScreenAction.profile);
    }

    @OnClick(R.id.settings_change_password)
    public void onChangePasswordClick(View view){
        ScreenController.next(ScreenController.ScreenAction.changePassword);
    }

    /**
     * The positive button opens the gallery and the negative button opens the camera. A custom
     * TextView replaces the default title so that its colour, size and centring can be set.
     */
    private void updateUserProfileImage(Context ctx) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        TextView title = new TextView(this);
        title.setText("Upload Picture");
        title.setTextColor(TPColours.textColorOnLightBackground().getColour());
        title.setTypeface(Typeface.DEFAULT_BOLD);
        title.setPadding(10, 10, 10, 10);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(22);
        builder.setCustomTitle(title);
        builder.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPickerIntent = new Intent();
                photoPickerIntent.setType("image/*");
                photoPickerIntent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(Intent.createChooser(photoPickerIntent, "Select Picture"), LOAD_USER_PROFILE_CODE);
            }
        }).setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                requestCameraPermission();
            }
        });
        AlertDialog dialog = builder.create();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(R.drawable.rectangle_edit_text);
        }
        // The dialog must be shown before getButton, because the buttons only exist once it has
        // been created.
        dialog.show();
        Button p = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button n = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        // Both buttons get the same params object with weight 10, so they split the row width
        // equally.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) p.getLayoutParams();
        layoutParams.weight = 10;
        p.setLayoutParams(layoutParams);
        n.setLayoutParams(layoutParams);
        dialog.setIcon(R.drawable.trainer_logo);
    }

    /**
     * Dexter checks the CAMERA permission. When it is granted, the capture intent starts with
     * request code 0. A permanent denial shows a dialog explaining why the camera is needed. An
     * ordinary denial does nothing, so the user can tap Camera again.
     */
    private void requestCameraPermission() {
        Dexter.withActivity(this).withPermission(Manifest.permission.CAMERA).withListener(new PermissionListener() {
            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {
                Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                startActivityForResult(takePictureIntent, LOAD_USER_PROFILE_CODE - 1);
            }

            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {
                if (response.isPermanentlyDenied()) {
                    DialogOnDeniedPermissionListener.Builder.withContext(SettingsActivity.this)
                            .withTitle("Camera permission")
                            .withMessage("Camera permission is needed to take your pictures")
                            .withButtonText(android.R.string.ok)
                            .withIcon(R.mipmap.ic_launcher_foreground)
                            .build()
                            .onPermissionDenied(response);
                }
            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                // No rationale is shown: the request goes straight on to the system prompt.
                token.continuePermissionRequest();
            }
        }).check();
    }

    /**
     * Uses the navigation icon that setDisplayHomeAsUpEnabled in onCreate installs, tinting it and
     * the title text with the background colour so they stand out on the dark toolbar.
     */
    private void setColours(){
        toolbar.setBackgroundColor(TPColours.mainDarkColour().getColour());
        (toolbar.getNavigationIcon()).setColorFilter(TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);
        toolbarText.setTextColor(TPColours.defaultBackgroundColour().getColour());
    }
}

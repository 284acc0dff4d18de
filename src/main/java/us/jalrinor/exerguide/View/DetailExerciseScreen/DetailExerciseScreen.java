/*
 * Shows the detail view of the exercise currently selected in TrainerPlus. onCreate binds the
 * views, builds eight titled sections and hands them to ExpandableListExerciseDetailAdapter, which
 * adds a top card for the exercise image, name and buttons. On the first visit, a delayed task
 * queues two onboarding showcases over the rows once they are laid out. If no exercise is
 * selected, the error is reported and a dialog closes the screen. The share menu item copies the
 * exercise GIF into the cache directory and offers it, with a text message, through the system
 * chooser. On API 23 and above it first asks for storage permission and resumes in
 * onRequestPermissionsResult once that is granted.
 */
package us.jalrinor.exerguide.View.DetailExerciseScreen;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import butterknife.Bind;
import butterknife.ButterKnife;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.ExerciseFilter.AnimatedExpandableListView;
import us.jalrinor.exerguide.View.OnboardingController;
import us.jalrinor.exerguide.View.ScreenController;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.model.TPExercise;
import us.jalrinor.library.model.TPExerciseMap;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

/**
 * Its state is the selected exercise plus the header list and the header-to-text map that
 * setExpandableList rebuilds; the adapter keeps references to those same two collections.
 */
public class DetailExerciseScreen extends AppCompatActivity {

    private TPExercise exercise;
    /**
     * Section titles in display order; list index i is shown as adapter group i + 1, because group
     * 0 is the top card.
     */
    private List<String> detaileExerciseHeader;
    /**
     * Maps each section title to a one-element list holding that section's text; it is filled only
     * through addDetail.
     */
    private HashMap<String, List<String>> infoForHeader;

    @Bind(R.id.detailExerciseExpandableListView)
    AnimatedExpandableListView detailExerciseExpandableListView;
    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.toolbar_text)
    TextView toolbarText;

    @Override
    protected void onCreate(Bundle savedInstaceState) {
        super.onCreate(savedInstaceState);

        setContentView(R.layout.exercise_detail_screen);
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            toolbarText.setText("Exercise Detail");
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // Read once here; shareExercise and the adapter both work from this object, so changing
        // the selection later does not update a screen that is already open.
        exercise = TrainerPlus.shared().getSelectedExercise();

        if (exercise != null) {
            setExpandableList(exercise);

            // The showcases run only until onboarding for this screen is marked done; the 2000 ms
            // delay gives the list time to lay out its rows so that getChildAt finds them.
            if (!ExerGuideController.shared().isOnboardingDoneFor(OnboardingController.ShowCaseQueueEnum.exerciseDetail.toString())) {
                (new Handler()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Child 1 of the list is the first section header (Setup), because child 0
                        // is the top card.
                        OnboardingController.shared().addView(
                                OnboardingController.ShowCaseEnum.exerciseDetailSetupCell,
                                new FancyShowCaseView.Builder(DetailExerciseScreen.this)
                                        .focusOn(detailExerciseExpandableListView.getChildAt(1))
                                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                        .title(OnboardingController.ShowCaseEnum.exerciseDetailSetupCell.showMessage())
                                        .titleGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL)
                                        .build());

                        // The favourite showcase targets a view inside the top card, which is
                        // found by looking in child 0.
                        View view = detailExerciseExpandableListView.getChildAt(0).findViewById(R.id.exerciseDetailButton);

                        OnboardingController.shared().addView(
                                OnboardingController.ShowCaseEnum.exerciseDetailFavoriteButton,
                                new FancyShowCaseView.Builder(DetailExerciseScreen.this)
                                        .focusOn(view)
                                        .focusShape(FocusShape.ROUNDED_RECTANGLE)
                                        .title(OnboardingController.ShowCaseEnum.exerciseDetailFavoriteButton.showMessage())
                                        .build());

                        // Both showcases are added to the queue first, and then the exerciseDetail
                        // queue is shown.
                        OnboardingController.shared().showQueue(OnboardingController.ShowCaseQueueEnum.exerciseDetail);
                    }
                }, 2000);
            }
        } else {
            TPUtility.logErrorInCrashlytics("Error", "Exercise object is null");
            // The click listener passed to the dialog finishes the activity, so the user leaves a
            // screen that has nothing to show.
            SimpleTextDialog exerciseAlert = new SimpleTextDialog(this, "Error", "Sorry, an unexpected error occurred. ExampleFit was notified about this error already and it will be fixed soon.",  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            exerciseAlert.show();
        }

        // Runs in both branches, so the toolbar is tinted even when the error dialog is shown.
        setColours();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this activity to ScreenController on every resume, not only on creation, so
        // coming back to this screen registers it again.
        ScreenController.setActivity(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for every item, including any not matched below, so no item is passed on to
        // the superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                break;
            case R.id.menu_share:

                // Runtime permission checks exist only from API 23; on older versions the manifest
                // permission is granted at install, so sharing starts directly.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                        shareExercise();
                    } else {
                        // onRequestPermissionsResult matches request code 0 and resumes sharing
                        // only if the user grants the permission.
                        requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                0);
                    }
                } else {
                    shareExercise();
                }

                break;
        }
        return true;
    }

    private void shareExercise(){
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // Lets the app picked in the chooser read the content URI attached below.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        String shareText = exercise.getName() + "\nhttps://exercise-guide.example";
        sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);

        try {
            File file = TrainerPlus.shared().getFileGifForExercise(exercise);
            // The copy is named after the exercise, so an exercise named Squat becomes Squat.gif
            // in the cache directory; an existing file with that name is overwritten.
            File shareFile = new File(getCacheDir(), exercise.getName() + ".gif");
            try (InputStream in = new FileInputStream(file);
                 OutputStream out = new FileOutputStream(shareFile)) {
                // Copies in 1024-byte chunks until read returns -1 at the end of the file;
                // try-with-resources closes both streams even if a write fails.
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            // The authority string has to match a FileProvider declared for the app; otherwise
            // getUriForFile throws and the catch below shows the toast.
            Uri shareIntentUri = FileProvider.getUriForFile(this,
                    "us.jalrinor.exerguide.provider", shareFile);
            sendIntent.putExtra(Intent.EXTRA_STREAM, shareIntentUri);

            sendIntent.setType("image/gif");
            String title = "Share exercise to:";
            Intent chooser = Intent.createChooser(sendIntent, title);
            startActivity(chooser);
        } catch (Exception e) {
            // Any failure, such as a missing GIF, an I/O error or a path the provider does not
            // cover, is reported and shown as a short toast instead of crashing the screen.
            TPUtility.logErrorInCrashlytics(e);
            Toast.makeText(this, "Unable to share exercise at the moment", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 0: {
                // An empty result array means the request was cancelled; in that case, and when
                // permission is denied, nothing is shared.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    shareExercise();
                }
                break;
            }
        }
    }

    public void setExpandableList(TPExercise exercise) {
        // Creates new collections on each call, so calling it again replaces the sections instead
        // of appending to them.
        detaileExerciseHeader = new ArrayList<>();
        infoForHeader = new HashMap<>();
        // The order of these calls is the order of the sections on screen; the last five turn the
        // exercise's map entries of each type into text through TPUtility.
        addDetail("Setup", exercise.getSetup());
        addDetail("Instructions", exercise.getInstructions());
        addDetail("Comments", exercise.getComments());
        addDetail("Primary Muscles", TPUtility.getExerciseMapNameFor(exercise, TPExerciseMap.MapType.primaryMuscle));
        addDetail("Supporting Muscles", TPUtility.getExerciseMapNameFor(exercise, TPExerciseMap.MapType.supportingMuscle));
        addDetail("Equipment", TPUtility.getExerciseMapNameFor(exercise, TPExerciseMap.MapType.medium));
        addDetail("Environment", TPUtility.getExerciseMapNameFor(exercise, TPExerciseMap.MapType.environment));
        addDetail("Keywords", TPUtility.getExerciseMapNameFor(exercise, TPExerciseMap.MapType.keywords));

        // setting list adapter
        ExpandableListExerciseDetailAdapter listAdapter = new ExpandableListExerciseDetailAdapter(this, exercise, detaileExerciseHeader, infoForHeader);
        // The adapter keeps these same list and map objects, so any later change to them shows up
        // the next time the list redraws.
        detailExerciseExpandableListView.setAdapter(listAdapter);

        detailExerciseExpandableListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // Returning true below stops the list's default toggle, and this toggles the group
                // with animation instead.
                if (detailExerciseExpandableListView.isGroupExpanded(groupPosition)) {
                    detailExerciseExpandableListView.collapseGroupWithAnimation(groupPosition);
                } else {
                    detailExerciseExpandableListView.expandGroupWithAnimation(groupPosition);
                }
                return true;
            }
        });

    }

    public void addDetail(String detail, String info) {
        // Each header gets exactly one child row holding its text; a repeated title would add a
        // second header but replace the earlier map entry.
        detaileExerciseHeader.add(detail);
        List<String> header = new ArrayList<>();
        header.add(info);
        infoForHeader.put(detaileExerciseHeader.get(detaileExerciseHeader.size() - 1), header);
    }

    public void setColours() {
        // The background uses the main dark colour, while the up icon and title use the background
        // colour so that they stand out against it.
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        toolbar.getNavigationIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);
        toolbarText.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.menu_exercise_detail, menu);
        // Only the first item of the inflated menu is tinted.
        menu.getItem(0).getIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);

        return super.onCreateOptionsMenu(menu);
    }

}

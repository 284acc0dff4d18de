/*
 * Shows the about screen: after the layout is inflated and the views are bound, it styles the
 * toolbar, fills in the installed app version and the about text, and opens an email chooser when
 * the contact text is clicked. onCreate calls setPageTitle before setColours, so both can rely on
 * the bound views, and onResume registers the activity with ScreenController.
 */
package us.jalrinor.exerguide.View;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

public class AboutViewActivity extends AppCompatActivity {


    @Bind(R.id.textViewContactUs)
    public TextView textViewContactUs;
    @Bind(R.id.textViewAboutUs)
    public TextView textViewAboutUs;
    @Bind(R.id.toolbar)
    public Toolbar toolbar;
    @Bind(R.id.toolbar_text)
    public TextView toolbarText;
    @Bind(R.id.appVersion)
    public TextView appVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_view);
        // Binding has to happen right after setContentView, because every line below reads the
        // @Bind fields.
        ButterKnife.bind(this);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setPageTitle(getString(R.string.AboutScreenActionBarTitle));
        String version;
        try {
            // Reads versionName for this package from the package manager; on
            // NameNotFoundException the error is logged and a fixed error text is shown instead.
            version = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
            appVersion.setText(version);
        } catch (PackageManager.NameNotFoundException e) {
            TPUtility.logErrorInCrashlytics(e);
            appVersion.setText("Error \ud83d\ude1e");
        }
        textViewAboutUs.setText(R.string.AboutTextInfo);
        // Character.toChars returns two chars for a code point above 0xFFFF, so the new String
        // holds a surrogate pair; it is appended after a space to the text the layout already set.
        textViewContactUs.setText(textViewContactUs.getText().toString() + " " + new String(Character.toChars(0x1F4E8)));
        setColours();
    }

    /**
     * Takes a View so it can be wired as a click handler from the layout. ACTION_SENDTO with a
     * mailto URI limits the chooser to apps that handle email addresses, and the subject goes in
     * EXTRA_SUBJECT.
     */
    public void onContactUsTextClick(View v){
        String email = getString(R.string.trainerSupportEmail);
        String subject = getString(R.string.emailSubject);

        Intent intent = new Intent(Intent.ACTION_SENDTO,  Uri.parse("mailto:" + email));
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        startActivity(Intent.createChooser(intent, getString(R.string.sendEmailTitle)));

    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenController.setActivity(this);
    }

    public void setPageTitle(String title) {
        // The title text and up button are set only when setSupportActionBar has installed an
        // action bar.
        if (getSupportActionBar() != null) {
            toolbarText.setText(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The up arrow enabled in setPageTitle arrives as android.R.id.home and is handled as a
        // back press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    public void setColours() {
        //set background colors
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        // Runs after setPageTitle in onCreate, once the up button has been enabled and a
        // navigation icon exists to tint.
        toolbar.getNavigationIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);
        toolbarText.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
    }
}

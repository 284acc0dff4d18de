/*
 * Lists legal entries from a string array and, when one is tapped, opens its link with an
 * ACTION_VIEW intent. onCreate binds the views, installs the toolbar with its own title TextView
 * in place of the action bar title, fills the list, and applies theme colours. onResume registers
 * the activity with ScreenController. The up arrow enabled in setPageTitle reaches onBackPressed
 * through onOptionsItemSelected.
 */
package us.jalrinor.exerguide.View;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import butterknife.Bind;
import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.utility.TPViewUtility;

public class LegalAndPrivacyViewActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

    private String[] legalInfo;

    @Bind(R.id.listView)
    public ListView listView;
    @Bind(R.id.toolbar)
    public Toolbar toolbar;
    @Bind(R.id.toolbar_title)
    public TextView toolbarText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_legal_and_privacy_view);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        // The built-in title is hidden so only toolbarText shows the page title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        setPageTitle(getString(R.string.LegalScreenActionBarTitle));

        setupList();

        listView.setOnItemClickListener(this);

        // Comes after setPageTitle, which turns on the up arrow that setColours tints through
        // getNavigationIcon.
        setColours();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Positions follow the order of R.array.LegalScreenListItem: 0 terms of service, 1
        // privacy, 2 open source contributors; the array's order must match these cases.
        switch (position) {
            case 0:
                intent.setData(Uri.parse(this.getString(R.string.termsofService)));
                break;
            case 1:
                intent.setData(Uri.parse(this.getString(R.string.privacy)));
                break;
            case 2:
                intent.setData(Uri.parse(this.getString(R.string.openSourceContributor)));
                break;
        }

        // Starts the viewer as a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so ScreenController is told about this activity again when
        // returning from the opened link.
        ScreenController.setActivity(this);
    }

    public void setupList() {
        // Kept in a field; the adapter shows these strings in array order, which onItemClick
        // relies on.
        legalInfo = getResources().getStringArray(R.array.LegalScreenListItem);

        // Each row inflates legal_privacy_cell and writes its string into the view with id text1.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, R.layout.legal_privacy_cell, R.id.text1, legalInfo);
        listView.setAdapter(adapter);

    }

    public void setPageTitle(String title) {
        // The title and up arrow are only set when an action bar exists, which follows from
        // setSupportActionBar in onCreate.
        if (getSupportActionBar() != null) {
            toolbarText.setText(title);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // android.R.id.home is the id delivered for the toolbar's up arrow.
            case android.R.id.home:
                this.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    public void setColours() {

        // The toolbar gets the main dark colour, and its icon and title the default background
        // colour for contrast.
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        toolbar.getNavigationIcon().setColorFilter(TPViewUtility.TPColours.defaultBackgroundColour().getColour(), PorterDuff.Mode.SRC_ATOP);

        toolbarText.setTextColor(TPViewUtility.TPColours.defaultBackgroundColour().getColour());
    }
}

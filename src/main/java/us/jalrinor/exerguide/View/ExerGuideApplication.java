package us.jalrinor.exerguide.View;

import android.app.Application;
import android.content.ContextWrapper;

import com.pixplicity.easyprefs.library.Prefs;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.core.TrainerPlus;
import us.jalrinor.library.utility.TPEnums;

/**
 * Sets up the app-wide parts before any screen starts. The order matters: Prefs first, since the
 * controllers read it; then TrainerPlus with the company, which the first
 * ExerGuideController.shared() reads to build its filter sections; then ExerGuideController.
 */
public class ExerGuideApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        new Prefs.Builder()
                .setContext(this)
                .setMode(ContextWrapper.MODE_PRIVATE)
                .setPrefsName(getPackageName())
                .setUseDefaultSharedPreference(true)
                .build();

        TrainerPlus.shared().setup(this, TPEnums.PartnerCompany.trainerPlus, getString(R.string.mixpanelToken));

        ExerGuideController.shared().setUpExerGuideController(this);
    }
}

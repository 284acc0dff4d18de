package us.jalrinor.exerguide.View;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.google.android.material.tabs.TabLayout;

import me.toptas.fancyshowcase.FancyShowCaseView;
import me.toptas.fancyshowcase.FocusShape;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerciseViewPager.ExerciseViewPager;
import us.jalrinor.exerguide.View.FavouriteScreen.FavoriteExerciseListScreen;
import us.jalrinor.exerguide.View.Onboarding.OnboardingDialog;
import us.jalrinor.exerguide.View.SearchExerciseScreen.SearchExerciseListScreen;
import us.jalrinor.exerguide.View.SettingsScreen.SettingsActivity;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.exerguide.View.WorkoutScreen.WorkoutListScreen;
import us.jalrinor.library.utility.TPUtility;
import us.jalrinor.library.utility.TPViewUtility;

/**
 * Launcher and main screen: the Favorites, Exercises and Workouts tabs of ExerciseViewPager, with
 * the tab bar at the bottom. It opens on Exercises, restores a stored session, shows the welcome
 * or content update dialog, and its menu leads to settings, about, legal, subscription and
 * sign in / log out.
 */
public class MainActivity extends AppCompatActivity {

    private static final int FAVORITES_TAB = 0;
    private static final int EXERCISES_TAB = 1;

    @Bind(R.id.toolbar)
    Toolbar toolbar;
    @Bind(R.id.viewPager)
    ViewPager viewPager;
    @Bind(R.id.tabLayout)
    TabLayout tabLayout;

    private ExerciseViewPager adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        ButterKnife.bind(this);
        setSupportActionBar(toolbar);
        toolbar.setBackgroundColor(TPViewUtility.TPColours.mainDarkColour().getColour());
        toolbar.setTitleTextColor(TPViewUtility.TPColours.textColorOnDarkBackground().getColour());

        if (savedInstanceState == null) {
            // Before the tabs start their fetches, so that they go out with the stored session's
            // token, not with the guest account's. Its callbacks may start a screen from here.
            ScreenController.setActivity(this);
            restoreSession();
        }

        adapter = new ExerciseViewPager(getSupportFragmentManager(), this);
        viewPager.setAdapter(adapter);
        // All three tabs stay alive, so a workout fetch and the filter panels outlive a tab change.
        viewPager.setOffscreenPageLimit(adapter.getCount() - 1);
        tabLayout.setupWithViewPager(viewPager);
        for (int i = 0; i < adapter.getCount(); i++) {
            tabLayout.getTabAt(i).setCustomView(adapter.getTabView(i));
        }
        viewPager.setCurrentItem(EXERCISES_TAB, false);
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                onTabShown(position);
            }
        });

        if (savedInstanceState == null) {
            // Posted from an unattached view, this runs after the first layout, when the pager has
            // created the tab fragments.
            viewPager.post(new Runnable() {
                @Override
                public void run() {
                    showStartDialogs();
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        ScreenController.setActivity(this);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The tabs add their filter items first, and the Workouts tab clears the menu before, so
        // the items of this screen are added here, after them, whenever they are missing.
        if (menu.findItem(R.id.menuSettings) == null) {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        boolean logged = ExerGuideController.shared().isLogged();
        menu.findItem(R.id.menuSettings).setVisible(logged);
        menu.findItem(R.id.menuSubscription).setVisible(logged);
        menu.findItem(R.id.menuSignIn).setVisible(!logged);
        menu.findItem(R.id.menuLogOut).setVisible(logged);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menuSettings:
                startActivity(new Intent(this, SettingsActivity.class));
                return true;
            case R.id.menuAbout:
                startActivity(new Intent(this, AboutViewActivity.class));
                return true;
            case R.id.menuLegal:
                startActivity(new Intent(this, LegalAndPrivacyViewActivity.class));
                return true;
            case R.id.menuSubscription:
                new SubscribeDialog().display(getFragmentManager(), true);
                return true;
            case R.id.menuSignIn:
                ScreenController.next(ScreenController.ScreenAction.signIn);
                return true;
            case R.id.menuLogOut:
                logout();
                return true;
            default:
                // Other items belong to the tabs, which get them when this returns false.
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Back first closes the filter panel of the shown tab, if it is open.
     */
    @Override
    public void onBackPressed() {
        Fragment tab = getTab(viewPager.getCurrentItem());
        if (tab instanceof SearchExerciseListScreen && ((SearchExerciseListScreen) tab).isFilterOpened()) {
            ((SearchExerciseListScreen) tab).closeFilter();
        } else if (tab instanceof FavoriteExerciseListScreen && ((FavoriteExerciseListScreen) tab).isFilterOpened()) {
            ((FavoriteExerciseListScreen) tab).toggleFavouriteFilter();
        } else if (tab instanceof WorkoutListScreen && ((WorkoutListScreen) tab).isFilterOpened()) {
            ((WorkoutListScreen) tab).toggleWorkoutFilter();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The first start shows the welcome pages; a later start with another version code shows
     * what is new. The shown tab starts after the dialog.
     */
    private void showStartDialogs() {
        int versionCode = getVersionCode();
        if (!ExerGuideController.shared().isWelcomeScreenShown()) {
            // A new install has nothing to update from.
            ExerGuideController.shared().setCurrentVersionCode(versionCode);
            new OnboardingDialog().display(getSupportFragmentManager(), new OnboardingDialog.OnDismissListener() {
                @Override
                public void onDismiss() {
                    onTabShown(viewPager.getCurrentItem());
                }
            });
        } else if (ExerGuideController.shared().getCurrentVersionCode() != versionCode) {
            ExerGuideController.shared().setCurrentVersionCode(versionCode);
            new ContentUpdateDialog(this, new ContentUpdateDialog.IContentUpdateCallback() {
                @Override
                public void onDismiss() {
                    onTabShown(viewPager.getCurrentItem());
                }
            }).show();
        } else {
            onTabShown(viewPager.getCurrentItem());
        }
    }

    /**
     * Resumes the stored session, if any; without one the app is used as a guest. A client with a
     * temporary password goes to the first sign-in screen.
     */
    private void restoreSession() {
        if (ExerGuideController.shared().isLogged()) {
            invalidateOptionsMenu();
            return;
        }
        ExerGuideController.shared().checkUserAlreadyLogged(new IExerGuideController() {
            @Override
            public void onSuccess() {
                if (ExerGuideController.shared().isClientHasTemporaryPassword()) {
                    ScreenController.next(ScreenController.ScreenAction.clientFirstSignIn);
                } else {
                    invalidateOptionsMenu();
                }
            }

            @Override
            public void onFail(ExerGuideController.ExerGuideErrors error) {
                invalidateOptionsMenu();
            }
        });
    }

    private void logout() {
        ExerGuideController.shared().logout(new IExerGuideController() {
            @Override
            public void onSuccess() {
                // The screen opens again, so every tab shows the guest's lists.
                ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
            }

            @Override
            public void onFail(ExerGuideController.ExerGuideErrors error) {
                new SimpleTextDialog(MainActivity.this, "Error", error.getMessage()).show();
            }
        });
    }

    /**
     * A tab that shows starts its onboarding. The Workouts tab fetches its list each time instead;
     * its onboarding follows the fetch, once its own menu (shown with the tab) is in place.
     */
    private void onTabShown(int position) {
        Fragment tab = getTab(position);
        if (tab instanceof FavoriteExerciseListScreen) {
            ((FavoriteExerciseListScreen) tab).triggerOnboarding();
        } else if (tab instanceof WorkoutListScreen) {
            ((WorkoutListScreen) tab).fetchWorkout();
        } else if (tab instanceof SearchExerciseListScreen) {
            triggerSearchOnboarding();
        }
    }

    /**
     * The Exercises tab registers its tips itself; this adds the tab bar tip and shows the queue.
     * The delay lets the tab register its tips first.
     */
    private void triggerSearchOnboarding() {
        if (!ExerGuideController.shared().isOnboardingDoneFor(OnboardingController.ShowCaseQueueEnum.search.toString())) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isFinishing()) {
                        return;
                    }
                    OnboardingController.shared().addView(OnboardingController.ShowCaseEnum.searchNavigation, new FancyShowCaseView.Builder(MainActivity.this)
                            .focusOn(tabLayout)
                            .title(OnboardingController.ShowCaseEnum.searchNavigation.showMessage())
                            .focusShape(FocusShape.ROUNDED_RECTANGLE)
                            .build());
                    OnboardingController.shared().showQueue(OnboardingController.ShowCaseQueueEnum.search);
                }
            }, 1000);
        }
    }

    /**
     * @return the fragment of the tab at position, or null before the pager has made it
     */
    private Fragment getTab(int position) {
        Class<?> type = position == FAVORITES_TAB ? FavoriteExerciseListScreen.class
                : position == EXERCISES_TAB ? SearchExerciseListScreen.class : WorkoutListScreen.class;
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment;
            }
        }
        return null;
    }

    /**
     * @return the app's version code, or the stored one if it cannot be read
     */
    private int getVersionCode() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            TPUtility.logErrorInCrashlytics(e);
            return ExerGuideController.shared().getCurrentVersionCode();
        }
    }
}

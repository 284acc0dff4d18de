/*
 * Supplies a tabbed pager with three fixed pages: favourite exercises, exercise search and
 * workouts, in that order. getItem builds a new fragment for a position, and getPageTitle and
 * getTabView read the tabTitles and tabIcons arrays at that same index. The arrays, the switch and
 * getCount must therefore agree on three entries.
 */
package us.jalrinor.exerguide.View.ExerciseViewPager;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.FavouriteScreen.FavoriteExerciseListScreen;
import us.jalrinor.exerguide.View.SearchExerciseScreen.SearchExerciseListScreen;
import us.jalrinor.exerguide.View.WorkoutScreen.WorkoutListScreen;

public class ExerciseViewPager extends FragmentStatePagerAdapter{

    private Context context;
    /**
     * Indexes 0 to 2 match the pages built in getItem, and the titles also serve as the custom tab
     * labels.
     */
    private String[] tabTitles = new String[]{"Favorites", "Exercises", "Workouts"};
    private int[] tabIcons = {
        R.drawable.ic_favorite_black,
        R.drawable.ic_dumbbell,
        R.drawable.ic_workout_icon_24dp
    };

    public ExerciseViewPager(FragmentManager fm, Context context) {
        super(fm);
        this.context = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new FavoriteExerciseListScreen();
            case 1:
                return new SearchExerciseListScreen();
            case 2:
                return new WorkoutListScreen();
        }

        // Reached only for positions outside 0 to 2, which the count of 3 keeps the pager from
        // asking for. It returns an empty fragment instead of failing.
        return new Fragment();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return tabTitles[position];
    }

    @Override
    public int getCount() {
        return 3;
    }

    /**
     * Inflates a custom tab view and fills its label and icon from the two arrays at one index. A
     * position above 2 throws ArrayIndexOutOfBoundsException.
     */
    public View getTabView(int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.custom_tab, null);
        TextView tab_label = (TextView) view.findViewById(R.id.tabLabel);
        tab_label.setText(tabTitles[position]);
        ImageView tab_icon = (ImageView) view.findViewById(R.id.tabIcon);
        tab_icon.setImageResource(tabIcons[position]);
        return view;
    }

}

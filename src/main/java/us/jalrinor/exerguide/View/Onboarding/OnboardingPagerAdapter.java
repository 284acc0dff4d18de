/*
 * Supplies the onboarding dialog's pager with a fixed count of page fragments. Each page is built
 * by newInstance with its position stored in its arguments. It reads that position back in
 * onCreateView to pick its text.
 */
package us.jalrinor.exerguide.View.Onboarding;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import us.jalrinor.exerguide.R;

/**
 * The pages of the onboarding dialog, one for each line of R.array.onboardingPageTexts.
 */
public class OnboardingPagerAdapter extends FragmentPagerAdapter {

    /**
     * Must not exceed the lines in R.array.onboardingPageTexts, since each position indexes that
     * array directly.
     */
    private static final int PAGE_COUNT = 4;

    public OnboardingPagerAdapter(FragmentManager fragmentManager) {
        super(fragmentManager);
    }

    @Override
    public Fragment getItem(int position) {
        return OnboardingPageFragment.newInstance(position);
    }

    @Override
    public int getCount() {
        return PAGE_COUNT;
    }

    /**
     * One onboarding page: an image and the line of text of its position.
     */
    public static class OnboardingPageFragment extends Fragment {

        private static final String ARG_POSITION = "position";

        /**
         * @param position the page's position in the pager
         */
        public static OnboardingPageFragment newInstance(int position) {
            OnboardingPageFragment fragment = new OnboardingPageFragment();
            // The position is kept in the arguments rather than a field, so a page the system
            // recreates still knows which text to show.
            Bundle args = new Bundle();
            args.putInt(ARG_POSITION, position);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.onboarding_page, container, false);
            // Position 2, for example, shows the third line of the array.
            String[] texts = getResources().getStringArray(R.array.onboardingPageTexts);
            ((TextView) view.findViewById(R.id.onboardingPageText)).setText(texts[getArguments().getInt(ARG_POSITION)]);
            return view;
        }
    }
}

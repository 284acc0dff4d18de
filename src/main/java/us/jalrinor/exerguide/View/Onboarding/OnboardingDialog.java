/*
 * Shows a full-screen welcome flow as a paged dialog that cannot be cancelled, with a dots
 * indicator and skip and next buttons. display stores a dismiss callback and shows the fragment.
 * onViewCreated binds the views, wires the pager adapter and indicator, and swaps in a custom
 * scroller. Each page change relabels the next button. On the last page, next acts like skip: it
 * marks the welcome screen complete through ExerGuideController and then dismisses. dismiss calls
 * the stored listener, if one is set, before the fragment's own dismissal.
 */
package us.jalrinor.exerguide.View.Onboarding;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.interpolator.view.animation.FastOutSlowInInterpolator;
import androidx.viewpager.widget.ViewPager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.lang.reflect.Field;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.ExerGuideController;
import us.jalrinor.exerguide.View.Utility.CustomScroller;
import us.jalrinor.library.utility.TPUtility;

public class OnboardingDialog extends DialogFragment
{

    /**
     * Filled by ButterKnife in onViewCreated and null before then, so nothing may touch these
     * views earlier.
     */
    @Bind(R.id.onboardingViewPager)
    ViewPager onboardingViewPager;

    @Bind(R.id.dotsIndicator)
    DotsIndicator dotsIndicator;

    @Bind(R.id.nextButton)
    Button nextButton;

    private OnboardingPagerAdapter pagerAdapter;

    private static final String TAG = "OnboardingDialog";

    /**
     * Set only by display; if the fragment is shown through show directly, this stays null and
     * dismiss skips the callback.
     */
    private OnDismissListener onDismissListener;

    @Override
    public void onStart()
    {

        super.onStart();

        Dialog dialog = getDialog();

        // getDialog returns null when the fragment is not being shown as a dialog, so the window
        // is resized only when one exists.
        if (dialog != null)
        {

            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);

        }

    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState)
    {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // A window feature must be requested before content is set on the dialog, which happens
        // after this method returns.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(false);

        // Together with the previous line, neither an outside tap nor the back key closes the
        // dialog, so only the skip and next buttons end the flow.
        setCancelable(false);

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

        return dialog;

    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {

        super.onCreate(savedInstanceState);

        // The style has to be set in onCreate, because it is read when onCreateDialog builds the
        // dialog.
        setStyle(STYLE_NO_FRAME, android.R.style.Theme_Holo_Light);

    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState)
    {

        View v = inflater.inflate(R.layout.dialog_onboarding, container, false);

        return v;

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {

        super.onViewCreated(view, savedInstanceState);

        // Binding must come first: it fills the fields used below and connects the OnClick
        // handlers.
        ButterKnife.bind(this, view);

        // The child fragment manager ties the page fragments to this dialog rather than to the
        // hosting activity.
        pagerAdapter = new OnboardingPagerAdapter(getChildFragmentManager());

        onboardingViewPager.setAdapter(pagerAdapter);

        dotsIndicator.setViewPager(onboardingViewPager);

        // Keeps up to three pages on each side of the current one alive, so they are not rebuilt
        // while swiping.
        onboardingViewPager.setOffscreenPageLimit(3);

        // Fires only on later page changes, so the button's label before the first swipe comes
        // from the layout.
        onboardingViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener()
        {
            @Override
            public void onPageSelected(int position)
            {
                OnboardingDialog.this.onPageSelected(position);
            }
        });

        setupScroller();

    }

    public void onPageSelected(int position)
    {

        refreshButtonsText();

    }

    @OnClick(R.id.skipButton)
    public void onSkipButtonClick(View view)
    {

        ExerGuideController.shared().completeWelcomeScreen();

        dismiss();

    }

    @OnClick(R.id.nextButton)
    public void onNextButtonClick(View view)
    {

        // With 3 pages, items 0 and 1 advance with animation; item 2 falls through and completes
        // the flow.
        if (onboardingViewPager.getCurrentItem() < pagerAdapter.getCount() - 1)
        {

            onboardingViewPager.setCurrentItem(onboardingViewPager.getCurrentItem() + 1, true);

            return;

        }

        ExerGuideController.shared().completeWelcomeScreen();

        dismiss();

    }

    @Override
    public void dismiss()
    {

        if (onDismissListener != null)
        {

            onDismissListener.onDismiss();

        }

        super.dismiss();

    }

    /**
     * The listener must be stored before show, so that any later dismiss can reach it.
     */
    public void display(FragmentManager fragmentManager, OnDismissListener onDismissListener)
    {

        this.onDismissListener = onDismissListener;

        show(fragmentManager, TAG);

    }

    private void refreshButtonsText()
    {

        // With 4 pages, current item 3 gives 3 + 1 == 4 and the label becomes "Finish"; items 0 to
        // 2 read "Next".
        if (onboardingViewPager.getCurrentItem() + 1 == pagerAdapter.getCount())
        {

            nextButton.setText("Finish");

        }
        else
        {

            nextButton.setText("Next");

        }

    }

    // Replaces the ViewPager's private scroller to change the page transition speed.
    private void setupScroller()
    {

        try
        {

            // Built with 500 and an ease-out interpolator, and set on the pager in place of its
            // default scroller.
            CustomScroller customScroller = new CustomScroller(getContext(),
                    500,
                    new FastOutSlowInInterpolator());

            // Reflection on the private mScroller field; if the field is missing or cannot be set,
            // the catch below leaves the default scroller in place.
            Field scroller = ViewPager.class.getDeclaredField("mScroller");

            scroller.setAccessible(true);

            scroller.set(onboardingViewPager, customScroller);

        }
        catch (Exception e)
        {

            // A failure only logs the exception message, and the pager keeps working with its
            // normal animation.
            TPUtility.logErrorInCrashlytics("Bad app", e.getMessage());

        }

    }

    /**
     * Invoked from dismiss just before the fragment is removed.
     */
    public interface OnDismissListener
    {

        void onDismiss();

    }

}

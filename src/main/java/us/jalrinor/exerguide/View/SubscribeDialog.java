/*
 * Shows a full-screen dialog where the user picks a monthly or annual plan, enters a card through
 * a card-entry dialog, and subscribes, or, when a plan is already active, switches or cancels it.
 * The active plan read when the view is built sets manage mode. In that mode the old plan is
 * cancelled before the new one is subscribed. The selected plan, the card token and the active
 * plan are shared fields. Every click handler updates these fields and then redraws the plan
 * buttons and the subscribe button's enabled state from them. Success either closes the dialog and
 * broadcasts an "exercise" intent, or moves on to the exercise list screen, depending on how it
 * was opened.
 */
package us.jalrinor.exerguide.View;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.constraintlayout.widget.Guideline;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.stripe.android.model.Token;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.SignUpScreen.StripeDialog;
import us.jalrinor.exerguide.View.Utility.ExerGuideConstants;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;

public class SubscribeDialog extends DialogFragment {

    public static final String TAG = "SubscribeDialog";

    @Bind(R.id.subscriptionPromo) TextInputEditText subscriptionPromo;
    @Bind(R.id.subscriptionCardTextLayout) TextInputLayout subscriptionCardTextLayout;
    @Bind(R.id.subscriptionCardText) TextInputEditText subscriptionCardText;
    @Bind(R.id.monthlySubscriptionButton) Button monthlySubscriptionButton;
    @Bind(R.id.annualSubscriptionButton) Button annualSubscriptionButton;
    @Bind(R.id.subscribeStripeButton) Button subscribeButton;
    @Bind(R.id.subscribeCancelButton) Button subscribeCancelButton;
    @Bind(R.id.subscribeGuideline) Guideline subscribeGuideline;

    /**
     * The plan currently highlighted in the UI. It can differ from currentSubscriptionPlan while
     * the user is choosing, and it is reverted to that value when a change is refused or
     * abandoned.
     */
    private SubscriptionPlanChoice subscriptionPlan = SubscriptionPlanChoice.NONE;
    /**
     * The plan the account held when the view was built. It stays NONE for a new subscriber, and
     * it decides whether subscribing first cancels an existing plan.
     */
    private SubscriptionPlanChoice currentSubscriptionPlan = SubscriptionPlanChoice.NONE;
    /**
     * Set only by a card-entry callback, so it is null until the user enters a card in this
     * dialog, even in manage mode where a saved card's last four digits are displayed.
     */
    private Token cardToken;
    /**
     * Decides whether closing or finishing dismisses the dialog or navigates onward, and whether
     * the dialog is cancelable. It must be set by display before the framework calls onCreate.
     */
    private boolean isFromMainScreen;
    private boolean manageSubscriptionMode;

    /**
     * Alias of this instance, used where the dialog shows or dismisses itself.
     */
    private SubscribeDialog subscribeDialog = this;

    /**
     * Maps UI plan choices to the plan id strings the controller reports. NONE uses an empty id to
     * mean no plan.
     */
    private enum SubscriptionPlanChoice {
        NONE(""),
        MONTHLY("PremiumMonthly"),
        ANNUAL("PremiumAnnual");

        private String id;
        SubscriptionPlanChoice(String id) {
            this.id = id;
        }

        /**
         * Matches ignoring case, so "premiumannual" gives ANNUAL. Any unknown or null id matches
         * nothing and falls back to NONE, which makes the dialog treat the user as a new
         * subscriber.
         */
        public static SubscriptionPlanChoice getEnum(String id) {
            for (SubscriptionPlanChoice plan: SubscriptionPlanChoice.values()) {
                if (plan.id.equalsIgnoreCase(id)) {
                    return plan;
                }
            }
            return NONE;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The full-screen theme is applied here and the window is also stretched in onStart, so
        // the dialog fills the screen.
        setStyle(STYLE_NORMAL, R.style.AppTheme_FullScreenDialog);
        // Runs after display has stored the flag, because show only schedules creation. The dialog
        // can be dismissed by back or outside touch only when opened from the main screen.
        setCancelable(isFromMainScreen);
    }

    @Override
    public void onStart() {
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog != null) {
            // The window exists only once the dialog is started, so its size and slide animation
            // are set here rather than in onCreate.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            dialog.getWindow().setWindowAnimations(R.style.AppTheme_Slide);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView = inflater.inflate(R.layout.dialog_subscribe, container, false);
        ButterKnife.bind(this, rootView);

        // The highlighted plan starts as the account's active plan. For example, "PremiumMonthly"
        // highlights the monthly button and turns on manage mode.
        subscriptionPlan = SubscriptionPlanChoice.getEnum(ExerGuideController.shared().getCurrentPlan());
        manageSubscriptionMode = subscriptionPlan != SubscriptionPlanChoice.NONE;
        if (manageSubscriptionMode) {
            // The card field shows only the stored last four digits. cardToken stays null, so
            // subscribing still requires entering a card again.
            subscriptionCardText.setText("**** **** **** " + ExerGuideController.shared().getCardLast4());
            subscribeGuideline.setGuidelinePercent(0.35F);
            subscribeCancelButton.setVisibility(View.VISIBLE);
            currentSubscriptionPlan = subscriptionPlan;
        }
        else {
            // For a new subscriber the card field is shown, the cancel-subscription button is
            // hidden and the guideline sits lower than in manage mode.
            subscriptionCardTextLayout.setVisibility(View.VISIBLE);
            subscribeCancelButton.setVisibility(View.GONE);
            subscribeGuideline.setGuidelinePercent(0.4F);
        }

        refreshSubscriptionPlanButton();
        checkSubscriptionButtonEnabled();
        // Runs last and overrides the state that checkSubscriptionButtonEnabled just set, so the
        // button always starts disabled. The label is still set from manage mode here.
        toggleSubscribeButton(false);
        return rootView;
    }

    /**
     * Opens the card-entry dialog. A returned token replaces any earlier one and can enable the
     * subscribe button. Cancelling leaves the plan and token unchanged.
     */
    @OnClick(R.id.subscriptionCardText)
    public void onSubscriptionCardClicked(View v) {
        final StripeDialog stripeDialog = new StripeDialog(getActivity(), new StripeDialog.StripeDialogListener() {
            @Override
            public void onCardEntered(Token token) {
                cardToken = token;
                subscriptionCardText.setText("**** **** **** " + cardToken.getCard().getLast4());
                checkSubscriptionButtonEnabled();
            }

            @Override
            public void onDialogCancelled() {
            }
        });

        stripeDialog.show();
    }

    @OnClick(R.id.monthlySubscriptionButton)
    public void onMonthlyPlanClicked() {
        subscriptionPlan = SubscriptionPlanChoice.MONTHLY;
        // Downgrading from annual to monthly is refused. The dialog explains this, and both OK and
        // cancel put the selection back to the active plan. In the meantime the lines after this
        // block still highlight monthly, until the user answers.
        if (currentSubscriptionPlan == SubscriptionPlanChoice.ANNUAL &&
                subscriptionPlan == SubscriptionPlanChoice.MONTHLY) {
            // check annual to monthly

            final SimpleTextDialog simpleTextDialog = new SimpleTextDialog(getActivity(),
                    getResources().getString(R.string.annualToMonthlyUpdateErrorTitle),
                    getResources().getString(R.string.annualToMonthlyUpdateError));

            simpleTextDialog.setOkButtonClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    subscriptionPlan = currentSubscriptionPlan;
                    refreshSubscriptionPlanButton();
                    checkSubscriptionButtonEnabled();
                    simpleTextDialog.dismiss();
                }
            });

            simpleTextDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    subscriptionPlan = currentSubscriptionPlan;
                    refreshSubscriptionPlanButton();
                    checkSubscriptionButtonEnabled();
                }
            });

            simpleTextDialog.show();
        }

        refreshSubscriptionPlanButton();
        checkSubscriptionButtonEnabled();
    }

    /**
     * Choosing annual while another plan is active and no new card has been entered asks for a
     * card, because a plan change needs a fresh token. For example, active MONTHLY with a null
     * token prompts, while a new subscriber does not.
     */
    @OnClick(R.id.annualSubscriptionButton)
    public void onAnnualPlanClicked() {
        subscriptionPlan = SubscriptionPlanChoice.ANNUAL;

        // if current subscribed plan updated, ask for new credit card input
        if (currentSubscriptionPlan != SubscriptionPlanChoice.NONE &&
                subscriptionPlan != currentSubscriptionPlan &&
                cardToken == null) {
            promptUpdateCard();
        }

        refreshSubscriptionPlanButton();
        checkSubscriptionButtonEnabled();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @OnClick(R.id.subscribeCloseButton)
    public void onSubscribeCloseButtonClicked(View view) {
        // Closing from the main screen only dismisses the dialog. Otherwise the user is sent to
        // the exercise list without subscribing.
        if (isFromMainScreen) {
            subscribeDialog.dismiss();
        }
        else {
            ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
        }
    }

    /**
     * Defaults to the non-main-screen flow: the dialog cannot be cancelled, and closing it
     * navigates to the exercise list.
     */
    public void display(FragmentManager fragmentManager) {
        display(fragmentManager, false);
    }

    public void display(FragmentManager fragmentManager, boolean isFromMainScreen) {
        this.isFromMainScreen = isFromMainScreen;
        subscribeDialog.show(fragmentManager, TAG);
    }

    /**
     * Redraws both plan buttons from subscriptionPlan. The selected plan gets the green background
     * and a check mark, and NONE greys both buttons. Every handler that changes subscriptionPlan
     * calls this afterwards.
     */
    private void refreshSubscriptionPlanButton() {
        switch (subscriptionPlan)
        {
            case MONTHLY:
                monthlySubscriptionButton.setBackground(getResources().getDrawable(R.drawable.green_button_rounded_corner));
                monthlySubscriptionButton.setText("$2.99 / Month \u2714");
                annualSubscriptionButton.setBackground(getResources().getDrawable(R.drawable.grey_rounded_button));
                annualSubscriptionButton.setText("$29.89 / Year");
                break;
            case ANNUAL:
                monthlySubscriptionButton.setBackground(getResources().getDrawable(R.drawable.grey_rounded_button));
                monthlySubscriptionButton.setText("$2.99 / Month");
                annualSubscriptionButton.setBackground(getResources().getDrawable(R.drawable.green_button_rounded_corner));
                annualSubscriptionButton.setText("$29.89 / Year \u2714");
                break;
            default:
                monthlySubscriptionButton.setBackground(getResources().getDrawable(R.drawable.grey_rounded_button));
                monthlySubscriptionButton.setText("$2.99 / Month");
                annualSubscriptionButton.setBackground(getResources().getDrawable(R.drawable.grey_rounded_button));
                annualSubscriptionButton.setText("$29.89 / Year");
                break;
        }
    }

    @OnClick(R.id.subscribeCancelButton)
    public void onSubscriptionCancelButtonClicked(View v) {
       // The button is visible only in manage mode, where the active plan is not NONE, so the
       // toast branch below covers only an unexpected state.
       if (currentSubscriptionPlan != SubscriptionPlanChoice.NONE) {
           String cancelSubscriptionMessage;

           switch (currentSubscriptionPlan) {
              case MONTHLY:
                  cancelSubscriptionMessage = String.format(ExerGuideConstants.kCANCEL_SUBSCRIPTION_MESSAGE, "monthly");
                  break;
              case ANNUAL:
                  cancelSubscriptionMessage = String.format(ExerGuideConstants.kCANCEL_SUBSCRIPTION_MESSAGE, "annual");
                  break;
              default:
                  cancelSubscriptionMessage = String.format(ExerGuideConstants.kCANCEL_SUBSCRIPTION_MESSAGE, "");
           }

           // Asks for confirmation before cancelling the active plan. On success the dialog
           // closes, other screens are told to refresh through the "exercise" broadcast, and the
           // user is notified. On failure only the confirmation closes and an error dialog is
           // shown.
           final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
           alertDialog.setTitle(ExerGuideConstants.kCANCEL_SUBSCRIPTION_TITLE);
           alertDialog.setMessage(cancelSubscriptionMessage);
           alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, "Yes", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(final DialogInterface dialog1, int which) {
                  ExerGuideController.shared().cancelLeadPlan(new IExerGuideController() {
                      @Override
                      public void onSuccess() {
                          LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("exercise"));
                          Toast.makeText(getActivity(), "Subscription Cancelled", Toast.LENGTH_SHORT).show();
                          dialog1.dismiss();
                          dismiss();
                      }

                      @Override
                      public void onFail(ExerGuideController.ExerGuideErrors error) {
                          dialog1.dismiss();
                          new SimpleTextDialog(getActivity(), "Error", ExerGuideConstants.kCANCEL_SUBSCRIPTION_ERROR_MESSAGE).show();
                      }
                  });
              }
           });
           alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, "No", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                  dialog.dismiss();
              }
           });
           alertDialog.show();
       } else {
            Toast.makeText(getActivity(), "Error cancelling subscription!", Toast.LENGTH_SHORT).show();
       }
    }

    @OnClick(R.id.subscribeStripeButton)
    public void onSubscribeStripeButtonClicked(View v) {
        final String planId;
        // Disabled straight away so repeated taps cannot start a second request. Only the
        // controller failure callbacks re-enable it. After the validation toasts below, it stays
        // disabled until a later plan or card change calls checkSubscriptionButtonEnabled.
        toggleSubscribeButton(false);
        // These ids match the enum ids, so an empty id means no plan was selected.
        switch (subscriptionPlan) {
            case MONTHLY: {
                planId = "PremiumMonthly";
                break;
            }
            case ANNUAL: {
                planId = "PremiumAnnual";
                break;
            }
            default: {
                planId = "";
                break;
            }
        }

        if (!planId.isEmpty()) {
            if (cardToken != null) {
                // The downgrade rule is checked again here, because the selection may still read
                // monthly while the refusal dialog is open.
                if (currentSubscriptionPlan == SubscriptionPlanChoice.ANNUAL &&
                        subscriptionPlan == SubscriptionPlanChoice.MONTHLY) {
                    // Invalid update attempt
                    new SimpleTextDialog(getActivity(),
                            getResources().getString(R.string.annualToMonthlyUpdateErrorTitle),
                            getResources().getString(R.string.annualToMonthlyUpdateError)).show();
                }
                else {
                    // The loading screen stays up across both asynchronous steps. Each success and
                    // failure callback dismisses it.
                    ScreenController.showLoadingScreen(getActivity());
                    // Manage mode switches plans by cancelling first and subscribing with the new
                    // token only when that succeeds. If the cancel fails, no new subscription is
                    // attempted.
                    if (currentSubscriptionPlan != SubscriptionPlanChoice.NONE) {
                        //  cancels subscription first
                        ExerGuideController.shared().cancelLeadPlan(new IExerGuideController() {
                            @Override
                            public void onSuccess() {

                                //  subscribes to new plan
                                ExerGuideController.shared().subscribeLeadToPlan(cardToken.getId(), planId, new IExerGuideController() {
                                    @Override
                                    public void onSuccess() {
                                        ScreenController.dismissLoadingScreen();
                                        if (isFromMainScreen) {
                                            LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("exercise"));
                                            dismiss();
                                        } else {
                                            ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                                        }
                                    }

                                    @Override
                                    public void onFail(ExerGuideController.ExerGuideErrors error) {
                                        ScreenController.dismissLoadingScreen();
                                        Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                        toggleSubscribeButton(true);
                                    }
                                });
                            }

                            @Override
                            public void onFail(ExerGuideController.ExerGuideErrors error) {
                                ScreenController.dismissLoadingScreen();
                                // This path shows error.toString(), while the other failure paths
                                // show error.getMessage().
                                Toast.makeText(getActivity(), error.toString(), Toast.LENGTH_SHORT).show();
                                toggleSubscribeButton(true);
                            }
                        });
                    }
                    else {
                        //  subscribes to plan
                        ExerGuideController.shared().subscribeLeadToPlan(cardToken.getId(), planId, new IExerGuideController() {
                            @Override
                            public void onSuccess() {
                                ScreenController.dismissLoadingScreen();
                                if (isFromMainScreen) {
                                    LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("exercise"));
                                    dismiss();
                                } else {
                                    ScreenController.next(ScreenController.ScreenAction.searchExerciseListScreen);
                                }
                            }

                            @Override
                            public void onFail(ExerGuideController.ExerGuideErrors error) {
                                ScreenController.dismissLoadingScreen();
                                Toast.makeText(getActivity(), error.getMessage(), Toast.LENGTH_SHORT).show();
                                toggleSubscribeButton(true);
                            }
                        });
                    }
                }
            }
            else {
                Toast.makeText(getActivity(), "Please enter card information", Toast.LENGTH_SHORT).show();
            }

        } else {
            Toast.makeText(getActivity(), "Please select subscription plan", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Enabled only with both a chosen plan and a card token. For example, in manage mode with
     * MONTHLY active and no new card entered, the button is disabled until a card is supplied.
     */
    private void checkSubscriptionButtonEnabled() {
        boolean subscribeEnabled = true;
        subscribeEnabled = subscribeEnabled && subscriptionPlan != SubscriptionPlanChoice.NONE;
        subscribeEnabled = subscribeEnabled && cardToken != null;

        toggleSubscribeButton(subscribeEnabled);
    }

    private void toggleSubscribeButton(boolean enable) {

        subscribeButton.setEnabled(enable);
        // The filter tints the existing background drawable, orange when enabled and light grey
        // when disabled, instead of replacing it.
        subscribeButton.getBackground().setColorFilter(getResources().getColor(enable ?
                R.color.orange : R.color.lightGrey), PorterDuff.Mode.SRC_ATOP);
        // The label depends only on manage mode and is reapplied on every toggle.
        String buttonText = manageSubscriptionMode ? "Update" : "Subscribe";
        subscribeButton.setText(buttonText);
    }

    /**
     * Cannot be dismissed by back or outside touch, so the user must pick OK or Cancel. Both paths
     * that drop the card entry, cancelling here or in the card dialog, put the selection back to
     * the active plan.
     */
    private void promptUpdateCard() {
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                .setCancelable(false)
                .setTitle("Update Plan")
                .setMessage("To update your subscription you need to re-enter your credit card")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        final StripeDialog stripeDialog = new StripeDialog(getActivity(), new StripeDialog.StripeDialogListener() {
                            @Override
                            public void onCardEntered(Token token) {
                                // A token entered here is kept and used for the plan change. The
                                // annual selection remains, and the subscribe button can now be
                                // enabled.
                                cardToken = token;
                                subscriptionCardText.setText("**** **** **** " + cardToken.getCard().getLast4());
                                checkSubscriptionButtonEnabled();
                            }

                            @Override
                            public void onDialogCancelled() {
                                subscriptionPlan = currentSubscriptionPlan;
                                refreshSubscriptionPlanButton();
                                checkSubscriptionButtonEnabled();
                            }
                        });

                        stripeDialog.show();
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        subscriptionPlan = currentSubscriptionPlan;
                        refreshSubscriptionPlanButton();
                        checkSubscriptionButtonEnabled();
                    }
                })
                .create();

        alertDialog.show();
    }
}

package us.jalrinor.exerguide.View.SignUpScreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;
import com.stripe.android.view.CardInputWidget;

import us.jalrinor.exerguide.R;

/**
 * Takes a payment card and turns it into a Stripe card token for its listener. No publishable key
 * ships with the app, so Stripe refuses the token request; the refusal is shown in the dialog,
 * which stays open until a token arrives or the user cancels.
 */
public class StripeDialog extends Dialog {

    private StripeDialogListener listener;
    private CardInputWidget cardInputWidget;
    private TextView errorText;

    public StripeDialog(Activity activity, StripeDialogListener listener) {
        super(activity);
        this.listener = listener;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corners);
        }
        setContentView(R.layout.dialog_stripe);

        this.cardInputWidget = findViewById(R.id.stripeCardInputWidget);
        this.errorText = findViewById(R.id.stripeErrorText);

        findViewById(R.id.stripeOkButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                requestToken();
            }
        });
        findViewById(R.id.stripeCancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // Back, a tap outside and the cancel button all end here.
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                StripeDialog.this.listener.onDialogCancelled();
            }
        });
    }

    private void requestToken() {
        Card card = this.cardInputWidget.getCard();
        if (card == null) {
            showError(getContext().getString(R.string.stripeDialogInvalidCard));
            return;
        }
        try {
            new Stripe(getContext()).createToken(card, new TokenCallback() {
                @Override
                public void onSuccess(Token token) {
                    dismiss();
                    listener.onCardEntered(token);
                }

                @Override
                public void onError(Exception error) {
                    showError(error.getMessage());
                }
            });
        } catch (IllegalArgumentException e) {
            // Stripe refuses a token request made without a publishable key.
            showError(e.getMessage());
        }
    }

    private void showError(String message) {
        this.errorText.setText(message);
        this.errorText.setVisibility(View.VISIBLE);
    }

    /**
     * Receives the outcome of the card entry.
     */
    public interface StripeDialogListener {
        /**
         * Called with the card token Stripe made for the entered card.
         */
        void onCardEntered(Token token);

        /**
         * Called when the user leaves without a card.
         */
        void onDialogCancelled();
    }
}

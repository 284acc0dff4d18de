/*
 * Shows a premium-upgrade prompt as soon as it is constructed. The constructor inflates
 * dialog_premium, binds its views through ButterKnife and fills the title. It picks the message by
 * whether ExerGuideController reports a logged-in user, and hides the sign-in button for logged-in
 * users. Every button handler ends by dismissing the dialog: one first opens an email chooser
 * addressed to the TrainerPlus company, one first asks ScreenController for the sign-in screen,
 * and cancel only dismisses.
 */
package us.jalrinor.exerguide.View;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;
import us.jalrinor.exerguide.View.Utility.ExerGuideConstants;
import us.jalrinor.exerguide.View.Utility.SimpleTextDialog;
import us.jalrinor.library.core.TrainerPlus;

public class PremiumDialog extends Dialog {
    TextView premiumHeaderTextView;
    TextView premiumDetailsTextView;
    Button signInButton;

    public PremiumDialog(@NonNull Context context) {
        super(context);
        // requestWindowFeature must run before setContentView below, or the framework rejects the
        // feature request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corners);
        }

        View view = View.inflate(context, R.layout.dialog_premium, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        // Binding must follow setContentView and precede the field uses below, or those fields are
        // still null.
        ButterKnife.bind(this, view);

        premiumHeaderTextView.setText(Html.fromHtml(ExerGuideConstants.kPREMIUM_TITLE));
        // isLogged is read twice, once for the message and once for the button, and both reads
        // reflect the state at construction time only.
        premiumDetailsTextView.setText(ExerGuideController.shared().isLogged() ? ExerGuideConstants.kPREMIUM_MESSAGE_SIGNED_IN : ExerGuideConstants.kPREMIUM_MESSAGE);

        signInButton.setVisibility(ExerGuideController.shared().isLogged() ? View.GONE : View.VISIBLE);
        // Because show() is called here, callers only need to construct the dialog.
        show();
    }

    public void onRequestButtonClicked(View view) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {TrainerPlus.shared().company().email()});
        intent.putExtra(Intent.EXTRA_SUBJECT, ExerGuideConstants.kPREMIUM_EMAIL_SUBJECT);
        // The body is a format string filled with the company name, so it is expected to hold one
        // string placeholder.
        intent.putExtra(Intent.EXTRA_TEXT, String.format(ExerGuideConstants.kPREMIUM_EMAIL_BODY, TrainerPlus.shared().company().getName()));
        try {
            // If no app can handle a mailto intent, an error dialog replaces the chooser, and the
            // dismiss below runs in either case.
            getContext().startActivity(Intent.createChooser(intent, "Send email using..."));
        } catch (ActivityNotFoundException ex) {
            new SimpleTextDialog(getContext(), "Error", ExerGuideConstants.kNO_MAIL_SERVICE_MSG).show();
        }
        dismiss();
    }

    public void onSignInButtonClicked(View view) {
        ScreenController.next(ScreenController.ScreenAction.signIn);
        dismiss();
    }

    public void onCancelButtonClick(View view) {
        dismiss();
    }

}

package us.jalrinor.exerguide.View.Utility;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import us.jalrinor.exerguide.R;

/**
 * A dialog with a title, a message and an OK button. It is not shown until show() is called. OK
 * dismisses it unless another OK listener is given, which then has to dismiss it itself.
 */
public class SimpleTextDialog extends Dialog {

    private Button okButton;

    public SimpleTextDialog(Context context, String title, String message) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corners);
        }
        setContentView(R.layout.dialog_simple_text);

        ((TextView) findViewById(R.id.simpleTextDialogTitle)).setText(title);
        ((TextView) findViewById(R.id.simpleTextDialogMessage)).setText(message);
        this.okButton = findViewById(R.id.simpleTextDialogOkButton);
        this.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * @param okListener replaces the default OK action, which dismisses the dialog
     */
    public SimpleTextDialog(Context context, String title, String message, View.OnClickListener okListener) {
        this(context, title, message);
        setOkButtonClickListener(okListener);
    }

    /**
     * Replaces the default OK action, which dismisses the dialog.
     * @param okListener called when OK is tapped
     */
    public void setOkButtonClickListener(View.OnClickListener okListener) {
        this.okButton.setOnClickListener(okListener);
    }
}

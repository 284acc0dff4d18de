/*
 * Builds and shows a full-screen, untitled dialog announcing a content update, with a textured
 * background and a scrollable description rendered from HTML. The constructor does all the work:
 * it inflates and binds the layout, formats two counted lists into one description string, and
 * wires both close buttons to dismiss. The optional callback is reached only through the dismiss
 * listener, so closing by either button or by touching outside ends in the same onDismiss call.
 */
package us.jalrinor.exerguide.View;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.text.method.ScrollingMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.bumptech.glide.Glide;

import java.util.ArrayList;

import us.jalrinor.exerguide.R;

public class ContentUpdateDialog extends Dialog {

    /**
     * Notified once the dialog has been dismissed, however it was closed.
     */
    public interface IContentUpdateCallback {
        void onDismiss();
    }

    /**
     * Package-visible so the view binder in the same package can assign these fields directly;
     * they are null until ButterKnife.bind runs in the constructor.
     */
    TextView contentUpdateDescription;
    Button contentUpdateCloseButton;
    Button contentUpdateTopCloseButton;
    ImageView contentUpdateBackgroundImageView;

    public ContentUpdateDialog(Context context) {
        // A null callback is allowed; the dismiss listener checks for it and then does nothing.
        this(context,null);
    }

    public ContentUpdateDialog(final Context context, final IContentUpdateCallback callback) {
        super(context, R.style.AppTheme_DialogFullScreen);
        // Window features must be requested before setContentView, or Android throws, so this
        // comes before the layout is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        //use the rounded corner background for the dialog window
        if (getWindow() != null){
            getWindow().setBackgroundDrawableResource(R.drawable.dialog_rounded_corners);
        }

        //now set up layout
        View view = View.inflate(context, R.layout.dialog_content_update, null);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        // Binding has to follow setContentView, and every field use below depends on it, since the
        // fields are null until now.
        ButterKnife.bind(this, view);

        Glide.with(getContext()).load(R.drawable.background_textured).into(contentUpdateBackgroundImageView);

        ArrayList<String> newExerciseTypes = new ArrayList<>();
        newExerciseTypes.add("Mini band, super band and handle band");
        newExerciseTypes.add("Bodyweight cardio");
        newExerciseTypes.add("New variations on glute exercises");
        int totalNewExercises = 130;
        // The count template receives the literal string as its first argument and the count as
        // its second, e.g. 130 here and 25 for the improved list below; the resource's
        // placeholders must take them in that order.
        String validExercisesString = String.format(getContext().getResources().getString(R.string.contentUpdateNewAmount), "#558E09", totalNewExercises);


        ArrayList<String> improvedTypes = new ArrayList<>();
        improvedTypes.add("More stretching and recovery");
        improvedTypes.add("Dynamic warm ups");
        improvedTypes.add("Kettlebell workouts");
        int improvedTotal = 25;
        String remainingExercisesString = String.format(getContext().getResources().getString(R.string.contentUpdateNewAmount), "#558E09", improvedTotal);

        String detailsString = "", improvedDetailsString = "";
        // Applies the item template once per entry and joins the results with nothing between
        // them, so three entries give three template copies back to back and an empty list gives
        // "".
        for (String details: newExerciseTypes) {
            detailsString += String.format(getContext().getResources().getString(R.string.contentUpdateNewType), details);
        }
        for (String details: improvedTypes) {
            improvedDetailsString += String.format(getContext().getResources().getString(R.string.contentUpdateNewType), details);
        }

        // The four arguments go in a fixed order (new count, new items, improved count, improved
        // items), which must match the placeholders in the contentUpdateDescription resource.
        String descriptionString = String.format(getContext().getResources().getString(R.string.contentUpdateDescription), validExercisesString, detailsString, remainingExercisesString, improvedDetailsString);
        // Parsed as HTML so any markup in the string resources shows as styling instead of raw
        // tags.
        contentUpdateDescription.setText(Html.fromHtml(descriptionString));
        // Lets the TextView scroll its own text when the description is taller than the view.
        contentUpdateDescription.setMovementMethod(new ScrollingMovementMethod());

        // Neither button calls the callback itself; dismiss() triggers the listener set below.
        contentUpdateCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        contentUpdateTopCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        // Touching outside cancels the dialog, and a cancelled dialog is also dismissed, so this
        // listener covers that case too.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null){
                    callback.onDismiss();
                }
            }
        });
    }

}

/*
 * Builds a full-screen loading dialog holding a progress spinner and a logo picked from the
 * company ExerGuideController reports. The constructor inflates and binds the layout, chooses the
 * image, and tints the spinner; it does not show the dialog, so callers must call show themselves.
 */
package us.jalrinor.exerguide.View;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Bind;
import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;
import us.jalrinor.library.utility.TPViewUtility;

public class LoadingScreen extends Dialog {

    @Bind(R.id.progressBar)
    ProgressBar spinner;

    @Bind(R.id.imageLoading)
    ImageView loadingImageView;

    public LoadingScreen(Context context) {
        super(context, android.R.style.Theme_Light_NoTitleBar_Fullscreen);
        LayoutInflater layoutInflater = LayoutInflater.from(context);
        View dialogView = layoutInflater.inflate(R.layout.dialog_loading_screen, null);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(dialogView);
        // Binding must follow setContentView and come before spinner and loadingImageView are used
        // below.
        ButterKnife.bind(this, dialogView);

        // Only trainerPlus and totum set an image; any other company keeps whatever the layout
        // provides.
        switch (ExerGuideController.shared().getCompany()) {
            case trainerPlus:
                loadingImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.trainerplus_loading_image));
                break;
            case totum:
                loadingImageView.setImageDrawable(context.getResources().getDrawable(R.drawable.totum_small_logo));
        }

        // SRC_IN replaces the spinner's colour with the main dark colour while keeping its shape.
        spinner.getIndeterminateDrawable().setColorFilter(TPViewUtility.TPColours.mainDarkColour().getColour(), PorterDuff.Mode.SRC_IN);
    }
}

/*
 * Binds the four views of a ContentUpdateDialog from its inflated layout into the dialog's
 * package-visible fields, and clears them again on unbind. ButterKnife.bind(this, view) in the
 * dialog's constructor reaches bind here, so the lookups run against the dialog's own inflated
 * view.
 */
package us.jalrinor.exerguide.View;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class ContentUpdateDialog$$ViewBinder<T extends ContentUpdateDialog>
    implements ButterKnife.ViewBinder<T>
{

    public ContentUpdateDialog$$ViewBinder()
    {
    }

    @Override
    public void bind(ButterKnife.Finder finder, T t, Object obj)
    {
        // Each lookup finds a required id and casts it to the field's widget type. The quoted
        // field name is only the description used in the error if the id is absent or has the
        // wrong type, so a layout change that drops an id fails here, not later.
        t.contentUpdateDescription = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.contentUpdateDescription, "field 'contentUpdateDescription'"), R.id.contentUpdateDescription, "field 'contentUpdateDescription'");
        t.contentUpdateCloseButton = (Button)finder.castView((View)finder.findRequiredView(obj, R.id.contentUpdateCloseButton, "field 'contentUpdateCloseButton'"), R.id.contentUpdateCloseButton, "field 'contentUpdateCloseButton'");
        t.contentUpdateTopCloseButton = (Button)finder.castView((View)finder.findRequiredView(obj, R.id.contentUpdateTopCloseButton, "field 'contentUpdateTopCloseButton'"), R.id.contentUpdateTopCloseButton, "field 'contentUpdateTopCloseButton'");
        t.contentUpdateBackgroundImageView = (ImageView)finder.castView((View)finder.findRequiredView(obj, R.id.contentUpdateBackgroundImageView, "field 'contentUpdateBackgroundImageView'"), R.id.contentUpdateBackgroundImageView, "field 'contentUpdateBackgroundImageView'");
    }

    @Override
    public void unbind(T t)
    {
        // Nulling all four fields drops the dialog's hold on the views; bind must run again before
        // the fields are used.
        t.contentUpdateDescription = null;
        t.contentUpdateCloseButton = null;
        t.contentUpdateTopCloseButton = null;
        t.contentUpdateBackgroundImageView = null;
    }
}

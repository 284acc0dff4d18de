/*
 * Binds the toolbar, its title text, the filter container and the notes header of a
 * FilterDetailActivity into its package-visible fields, and nulls them on unbind.
 * FilterDetailActivity calls ButterKnife.bind(this) right after setContentView, which runs these
 * lookups against its layout.
 */
package us.jalrinor.exerguide.View;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class FilterDetailActivity$$ViewBinder<T extends FilterDetailActivity>
    implements ButterKnife.ViewBinder<T>
{

    public FilterDetailActivity$$ViewBinder()
    {
    }

    @Override
    public void bind(ButterKnife.Finder finder, T t, Object obj)
    {
        // The toolbar field is found under R.id.app_bar; the quoted field name is only used in the
        // error if the view is missing or of another type.
        t.toolbar = (Toolbar)finder.castView((View)finder.findRequiredView(obj, R.id.app_bar, "field 'toolbar'"), R.id.app_bar, "field 'toolbar'");
        t.toolbarText = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.toolbar_text, "field 'toolbarText'"), R.id.toolbar_text, "field 'toolbarText'");
        t.filterLinearLayout = (LinearLayout)finder.castView((View)finder.findRequiredView(obj, R.id.filterLinearLayout, "field 'filterLinearLayout'"), R.id.filterLinearLayout, "field 'filterLinearLayout'");
        t.filterNotesHeader = (TextView)finder.castView((View)finder.findRequiredView(obj, R.id.filterNotesHeader, "field 'filterNotesHeader'"), R.id.filterNotesHeader, "field 'filterNotesHeader'");
    }

    @Override
    public void unbind(T t)
    {
        // After this the activity's view fields are null until bind runs again.
        t.toolbar = null;
        t.toolbarText = null;
        t.filterLinearLayout = null;
        t.filterNotesHeader = null;
    }
}

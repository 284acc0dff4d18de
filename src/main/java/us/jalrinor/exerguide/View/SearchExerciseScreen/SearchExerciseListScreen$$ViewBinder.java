/*
 * Wires the exercise search fragment's views through ButterKnife. bind looks up the clear-search
 * icon and the free-filter button by id, and findRequiredView fails if either is absent. It also
 * attaches a text watcher to the filter search field. unbind nulls only the two fields and leaves
 * the watcher attached.
 */
package us.jalrinor.exerguide.View.SearchExerciseScreen;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.ButterKnife;

import us.jalrinor.exerguide.R;

public class SearchExerciseListScreen$$ViewBinder<T extends SearchExerciseListScreen> implements ButterKnife.ViewBinder<T> {

    public void bind(final ButterKnife.Finder finder, final T target, Object source) {
        target.clearSearchButton = (ImageView) finder.castView((View) finder.findRequiredView(source, R.id.clearSearchButton, "field 'clearSearchButton'"), R.id.clearSearchButton, "field 'clearSearchButton'");
        target.filterFreeButton = (Button) finder.castView((View) finder.findRequiredView(source, R.id.filterFreeButton, "field 'filterFreeButton'"), R.id.filterFreeButton, "field 'filterFreeButton'");
        ((TextView) (View) finder.findRequiredView(source, R.id.filterSearch, "method 'afterTextChanged'")).addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence p0, int p1, int p2, int p3) {
                // Every text change is forwarded here, with the CharSequence cast to Editable, to
                // the fragment's afterTextChanged. The watcher's own before and after callbacks
                // stay empty.
                target.afterTextChanged((Editable) finder.castParam(p0, "onTextChanged", 0, "afterTextChanged", 0));
            }

            public void beforeTextChanged(CharSequence p0, int p1, int p2, int p3) {
            }

            public void afterTextChanged(Editable p0) {
            }
        });
    }

    public void unbind(T target) {
        target.clearSearchButton = null;
        target.filterFreeButton = null;
    }

}

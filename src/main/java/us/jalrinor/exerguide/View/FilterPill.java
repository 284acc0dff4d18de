package us.jalrinor.exerguide.View;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import us.jalrinor.exerguide.R;

/**
 * A rounded pill naming a selected filter; its owner makes a tap on it remove that filter.
 */
public class FilterPill extends LinearLayout {

    /**
     * Shows the filter's name.
     */
    public TextView filterPillName;

    /**
     * The whole pill, which takes the taps.
     */
    public View filterPillLayout;

    public FilterPill(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.filter_pill, this, true);
        this.filterPillName = findViewById(R.id.filterPillName);
        this.filterPillLayout = findViewById(R.id.filterPillLayout);
    }
}

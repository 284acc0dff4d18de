// Stand-in for SwipeRevealLayout's ViewBinderHelper (com.chauthai.swipereveallayout), written from the project's calls.
package com.chauthai.swipereveallayout;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the open or closed state of recycled SwipeRevealLayouts by the id of the row they show,
 * and can keep at most one of them open.
 */
public class ViewBinderHelper {

    private final Map<String, Boolean> openStates = new HashMap<>();
    private final Map<String, SwipeRevealLayout> layouts = new HashMap<>();
    private boolean openOnlyOne;

    /**
     * @param openOnlyOne true to close the other layouts when one opens
     */
    public void setOpenOnlyOne(boolean openOnlyOne) {
        this.openOnlyOne = openOnlyOne;
    }

    /**
     * Binds a layout to the row with the given id and gives it that row's state at once.
     */
    public void bind(SwipeRevealLayout layout, String id) {
        if (layout.bindId != null && this.layouts.get(layout.bindId) == layout) {
            this.layouts.remove(layout.bindId);
        }
        layout.binder = this;
        layout.bindId = id;
        this.layouts.put(id, layout);
        if (Boolean.TRUE.equals(this.openStates.get(id))) {
            layout.open(false);
        } else {
            layout.close(false);
        }
    }

    /**
     * Records a bound layout's new state; when it opens and only one may be open, closes the others.
     */
    void onStateChanged(SwipeRevealLayout layout, boolean opened) {
        if (layout.bindId == null || this.layouts.get(layout.bindId) != layout) {
            return;
        }
        if (opened && this.openOnlyOne) {
            this.openStates.clear();
            for (SwipeRevealLayout other : this.layouts.values()) {
                if (other != layout && other.isOpened()) {
                    other.close(true);
                }
            }
        }
        this.openStates.put(layout.bindId, opened);
    }
}

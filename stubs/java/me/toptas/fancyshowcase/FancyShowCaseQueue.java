// Stand-in for FancyShowCaseView (me.toptas.fancyshowcase), written from the project's calls.
package me.toptas.fancyshowcase;

import java.util.LinkedList;

/**
 * Shows its showcases one after another: the next one appears when the one before is dismissed.
 */
public class FancyShowCaseQueue {

    private final LinkedList<FancyShowCaseView> queue = new LinkedList<>();

    /**
     * Adds a showcase at the end of the queue.
     *
     * @return this queue
     */
    public FancyShowCaseQueue add(FancyShowCaseView showCaseView) {
        this.queue.add(showCaseView);
        return this;
    }

    /**
     * Shows the first showcase; each dismissal shows the next, until the queue is empty.
     */
    public void show() {
        FancyShowCaseView next = this.queue.poll();
        if (next != null) {
            next.show(this::show);
        }
    }
}

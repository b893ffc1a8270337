/*
 * Pins every subclass's PriorityAsyncTask priority at 3; the final override prevents changing it.
 */
package app.ui;

import com.solrovia.garrabex.widget.PriorityAsyncTask;

public abstract class MediumPriorityAsyncTask<Params, Progress, Result> extends PriorityAsyncTask<Params, Progress, Result> {

    @Override
    protected final int getPriority() {
        return 3;
    }

}

package com.solrovia.garrabex.sdk.player;

/**
 * A {@link PriorityAsyncTask} that always runs with a fixed priority of 3.
 */
public abstract class PriorityTask extends PriorityAsyncTask {

    /**
     * Final, so subclasses cannot change the fixed priority of 3.
     */
    @Override
    protected final int getPriority() {
        return 3;
    }

}

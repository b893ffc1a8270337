/*
 * Fixes task priority at 3, the middle of AsyncPriorityTask's 1–5 range.
 */
package app.pandora;

public abstract class MediumPriorityTask extends AsyncPriorityTask {
    @Override
    protected final int getPriority() {
        return 3;
    }

}

package veltabex.listeners;

/**
 * Implemented by Veltabex screens and tasks that reload their content when asked
 */
public interface Refreshable {
    void refresh();
}

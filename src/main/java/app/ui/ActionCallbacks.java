/*
 * Three no-argument callbacks for binding actions, unbinding them, and reporting changed data.
 */
package app.ui;

public interface ActionCallbacks {
    void onBindActions();

    void onUnbindActions();

    void onDataChanged();
}

package app.ui;

/**
 * Single toggled-state query; GarraBexFragment always answers false.
 */
public interface Toggleable {
    boolean isToggled();
}

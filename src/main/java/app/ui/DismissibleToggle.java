/*
 * Adds a dismissibility query to the inherited toggled-state query.
 */
package app.ui;

public interface DismissibleToggle extends Toggleable {
    boolean canDismiss();
}

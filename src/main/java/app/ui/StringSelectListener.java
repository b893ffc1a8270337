/*
 * Callback interface with one method that reports a selected string.
 */
package app.ui;

public interface StringSelectListener {
    public void onStringSelected(String s);
}

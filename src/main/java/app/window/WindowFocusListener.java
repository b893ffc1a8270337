/*
 * Callback contract with one method, told whether the window gained or lost focus.
 */
package app.window;

public interface WindowFocusListener {

    public void onWindowFocusChanged(boolean hasFocus);

}

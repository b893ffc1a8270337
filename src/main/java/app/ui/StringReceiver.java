/*
 * Callback interface with one method that receives a string.
 */
package app.ui;

public interface StringReceiver {
    public void onStringReceived(String s);
}

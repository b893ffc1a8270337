/*
 * Callback that receives one boolean telling whether an operation succeeded.
 */
package veltabex.listeners;

public interface ResultListener {

    void onResult(boolean success);
}

/*
 * Listener contract for a reset event and for boolean state changes.
 */
package playback.callback;

public interface StateListener {
    void onReset();
    void onStateChanged(boolean state);
}

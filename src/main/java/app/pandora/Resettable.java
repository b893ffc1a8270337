package app.pandora;

/**
 * Told on the main thread when the Pandora session is reset or the listener logs out, so the
 * screen holding it can go back to its start state.
 */
public interface Resettable {

    void reset();
}

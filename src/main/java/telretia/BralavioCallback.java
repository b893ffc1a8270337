package telretia;

/**
 * Told once, on the main thread, when the Bralavio player has been released.
 */
public interface BralavioCallback {
    void release();
}

package telretia;

/**
 * Hears the outcome of an automated test run started with BralavioFacade.isQueueable.
 */
public interface BralavioMediaItem {
    void onFailure();
}

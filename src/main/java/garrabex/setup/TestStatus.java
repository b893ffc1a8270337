package garrabex.setup;

/**
 * The various states of this setup operation
 */
public enum TestStatus {
    /**
     * CONNECTING is the in-progress state; FAILURE and SUCCESS are the two outcomes.
     */
    NOT_TESTING,
    CONNECTING,
    FAILURE,
    SUCCESS
}

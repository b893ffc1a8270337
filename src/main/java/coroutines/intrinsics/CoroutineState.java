package coroutines.intrinsics;

/**
 * COROUTINE_SUSPENDED is the marker value handed out by getCOROUTINE_SUSPENDED.
 */
public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final np.a_2 entries = np.b_2.a(values());
}

package coroutines.intrinsics;

/**
 * Three coroutine states, with COROUTINE_SUSPENDED returned as the marker by CoroutineIntrinsics.
 */
public enum CoroutineState {
    COROUTINE_SUSPENDED,
    UNDECIDED,
    RESUMED;

    private static final kotlin.enums.EnumEntries<CoroutineState> entries = kotlin.enums.EnumEntriesKt.enumEntries(values());
}

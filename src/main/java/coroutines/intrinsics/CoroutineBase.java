package coroutines.intrinsics;

/**
 * Public abstract entry point to the intrinsics hierarchy, adding no members.
 */
public abstract class CoroutineBase extends CoroutineIntrinsics {
}

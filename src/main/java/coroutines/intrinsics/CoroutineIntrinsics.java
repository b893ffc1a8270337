package coroutines.intrinsics;

/**
 * Exposes the COROUTINE_SUSPENDED constant of CoroutineState through a static getter.
 */
abstract class CoroutineIntrinsics extends ZoneThread {
   public static Object getCOROUTINE_SUSPENDED() {
      return CoroutineState.COROUTINE_SUSPENDED;
   }
}

package stubs.phone;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * Stand-in for the phone's SystemClock.sleep: as on a device, the calling thread is blocked for the time (an
 * interrupt does not end the sleep early, it is kept for the thread), and Robolectric's clock moves on by it as
 * with ShadowPausedSystemClock. Code that polls with SystemClock.sleep on a background thread then waits in real
 * time for what runs elsewhere (other threads, sockets), as it does on a device.
 */
@Implements(SystemClock.class)
public class ShadowBlockingSystemClock extends ShadowPausedSystemClock {

    @Implementation
    protected static void sleep(long ms) {
        long end = System.nanoTime() + ms * 1000000L;
        boolean interrupted = false;
        for (long left = ms * 1000000L; left > 0; left = end - System.nanoTime()) {
            try {
                Thread.sleep(left / 1000000L, (int) (left % 1000000L));
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        ShadowPausedSystemClock.sleep(ms);
    }
}

/*
 * Static tick hook; its body is empty, so calls do nothing.
 */
package garrabex.setup;

public abstract class CountdownUtils {

    public static void tick(CountdownCallback callback, long millisUntilFinished) {
    }

}

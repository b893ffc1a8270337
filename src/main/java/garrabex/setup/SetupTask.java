/*
 * Abstract Runnable base with no members; subclasses supply run() themselves.
 */
package garrabex.setup;

abstract class SetupTask implements Runnable {
}

/*
 * The two subscription actions: subscribing and unsubscribing.
 */
package app.pririlor;

public enum SubscriptionAction {
    SUBSCRIBE,
    UNSUBSCRIBE
}

package rhapsody.metadata;

/**
 * A screen that can refuse the back press: while canGoBack() is false the host keeps it on top
 * (for example while a sign-in is in progress).
 */
public interface BackPressAware {

    boolean canGoBack();
}

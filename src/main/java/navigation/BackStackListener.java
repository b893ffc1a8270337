package navigation;

/**
 * A screen that is told when it becomes the top of its activity's back stack again after the
 * screen above it was popped.
 */
public interface BackStackListener {
    void onBackStackChanged();
}

package menu;

/**
 * The owner of a one-at-a-time lookup, told when the lookup is over so it can start another.
 */
public interface ResettableCallback {

    void reset();
}

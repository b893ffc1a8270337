package callback;

/**
 * The listener slot of ModularListAdapter's constructor; the adapter keeps no reference to it and
 * its only caller passes null, so it declares nothing.
 */
public interface AdapterListener {
}

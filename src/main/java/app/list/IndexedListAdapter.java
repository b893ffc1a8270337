package app.list;

import android.content.Context;
import android.widget.SectionIndexer;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A list adapter which supports indexing the contents of the list. This class extends the
 * {@link ItemListAdapter} class and implements the standard {@link SectionIndexer} interface by
 * delegating to the indexer given at construction, which is held as a {@link WeakReference}.
 */
public class IndexedListAdapter extends ItemListAdapter implements SectionIndexer {

    /**
     * {@link WeakReference} to the {@link SectionIndexer} which answers the indexing calls for
     * this list.
     */
    private final WeakReference indexerRef;

    /**
     * Constructs an {@link IndexedListAdapter} which delegates indexing to the given
     * {@link SectionIndexer}.
     *
     * @see ItemListAdapter#ItemListAdapter(Context, List, int, ActionModeListener, PlayStateListener,
     * ItemListener, int, boolean).
     * @param indexer The indexer to delegate to. Once it is no longer reachable, positions and
     *                sections are reported as 0 and {@link #getSections()} returns null.
     */
    public IndexedListAdapter(Context context, List items, int defaultListIcon,
                              ActionModeListener menuListener, PlayStateListener playStateListener,
                              ItemListener itemListener, SectionIndexer indexer, int itemViewTypes, boolean overrideCountView) {
        super(context, items, defaultListIcon, menuListener, playStateListener, itemListener, itemViewTypes, overrideCountView);
        // The indexer is held weakly so the adapter does not keep it alive. The caller must keep
        // its own reference for indexing to keep working.
        this.indexerRef = new WeakReference<SectionIndexer>(indexer);
    }

    // region Indexer Implementation
    @Override
    public int getPositionForSection(final int sectionIndex) {
        // The reference is read once into a local here and in the methods below, so it cannot be
        // cleared between the null check and the call.
        final SectionIndexer indexer = (SectionIndexer) indexerRef.get();
        if (indexer != null) {
            return indexer.getPositionForSection(sectionIndex);
        }
        // With the indexer gone, every section maps to the top of the list.
        return 0;
    }

    @Override
    public int getSectionForPosition(final int position) {
        final SectionIndexer indexer = (SectionIndexer) indexerRef.get();
        if (indexer != null) {
            return indexer.getSectionForPosition(position);
        }
        return 0;
    }

    @Override
    public Object[] getSections() {
        final SectionIndexer indexer = (SectionIndexer) indexerRef.get();
        if (indexer != null) {
            return indexer.getSections();
        }
        return null;
    }
}

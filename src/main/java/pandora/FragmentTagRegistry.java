package pandora;

/**
 * Counts pending reloads of the Pandora collection lists. A station change (play, rename,
 * delete) adds a tag; a list that sees the collections updated reloads only when it can remove one.
 */
public class FragmentTagRegistry {

    private int pendingTags;

    private FragmentTagRegistry() {
    }

    public static FragmentTagRegistry getInstance() {
        return SingletonHolder.instance;
    }

    public synchronized void addTag() {
        pendingTags++;
    }

    /**
     * Returns false when no tag is pending; otherwise takes one away and returns true.
     */
    public synchronized boolean removeTag() {
        if (pendingTags == 0) {
            return false;
        }
        pendingTags--;
        return true;
    }

    private static abstract class SingletonHolder {
        private static final FragmentTagRegistry instance = new FragmentTagRegistry();
    }
}

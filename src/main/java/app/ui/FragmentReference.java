package app.ui;

import androidx.fragment.app.Fragment;

import java.lang.ref.WeakReference;

/**
 * The Class FragmentReference.
 */
public class FragmentReference {

    /**
     * The fragment ref.
     */
    private final WeakReference fragmentRef;

    /**
     * The tag.
     */
    private String tag;

    /**
     * Instantiates a new fragment reference.
     *
     * @param fragment the fragment
     * @param tag      the tag
     */
    public FragmentReference(Fragment fragment, String tag) {
        // Held weakly, so this reference does not keep the fragment alive. getFragment returns
        // null once it has been collected.
        fragmentRef = new WeakReference<>(fragment);
        // The tag is held strongly and stays available after the fragment is gone.
        this.tag = tag;
    }

    /**
     * Gets the fragment.
     *
     * @return the fragment
     */
    public Fragment getFragment() {
        return (Fragment) fragmentRef.get();
    }

    /**
     * Gets the tag.
     *
     * @return the tag
     */
    public String getTag() {
        return tag;
    }

}

package app.ui;

import androidx.fragment.app.Fragment;

/**
 * The Class FragmentReference.
 */
public class FragmentReference {

    /**
     * The fragment ref.
     */
    private final Fragment fragmentRef;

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
        // Held strongly: the pager's adapter has no other hold on the page until it adds it.
        fragmentRef = fragment;
        // The tag is held strongly and stays available after the fragment is gone.
        this.tag = tag;
    }

    /**
     * Gets the fragment.
     *
     * @return the fragment
     */
    public Fragment getFragment() {
        return fragmentRef;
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

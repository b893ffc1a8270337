package playback.util;

import java.util.ArrayList;
import java.util.List;

/**
 * <b>playback.util.PlaybackSourceNames</b>
 *
 * <p>
 * Names of playback sources.
 * </p>
 */
public abstract class PlaybackSourceNames {

    /**
     * List of playback sources.
     */
    public static final List sources = new ArrayList();

    static {
        // Entries keep insertion order; the list stays modifiable after this block.
        sources.add("production");   // NON NLS
        sources.add("ifttt");        // NON NLS
        sources.add("user input");   // NON NLS
    }
}

package app.zone.control;

/**
 * What a zone playing from a source lets the user do.
 */
public class PlaybackOptions {

    private final boolean controllable;
    private final boolean playPause;
    private final boolean next;
    private final boolean previous;
    private final boolean seek;
    private final boolean shuffle;
    private final boolean repeat;

    public PlaybackOptions(boolean controllable, boolean playPause, boolean next, boolean previous, boolean seek,
                           boolean shuffle, boolean repeat) {
        this.controllable = controllable;
        this.playPause = playPause;
        this.next = next;
        this.previous = previous;
        this.seek = seek;
        this.shuffle = shuffle;
        this.repeat = repeat;
    }

    public boolean isControllable() {
        return controllable;
    }

    public boolean supportsPlayPause() {
        return playPause;
    }

    public boolean supportsNext() {
        return next;
    }

    public boolean supportsPrevious() {
        return previous;
    }

    public boolean supportsSeek() {
        return seek;
    }

    public boolean supportsShuffle() {
        return shuffle;
    }

    public boolean supportsRepeat() {
        return repeat;
    }

    /** Icon of the previous button. */
    public int getPreviousIcon() {
        return android.R.drawable.ic_media_previous;
    }

    /** Icon of the play/pause button: pause where the source can pause, else play. */
    public int getPlayPauseIcon() {
        return playPause ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play;
    }

    /** Icon of the next button. */
    public int getNextIcon() {
        return android.R.drawable.ic_media_next;
    }
}

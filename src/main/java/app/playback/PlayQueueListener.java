/*
 * Callback a play queue task reports through: integer progress, then completion.
 */
package app.playback;

public interface PlayQueueListener {
    void onProgress(int progress);
    void onComplete();
}

package app.pandora.task;

/**
 * In PandoraPlayTask, onStart2 runs only when showLoading is set, onComplete runs on every result,
 * and onPlaybackStarted runs only while connected.
 */
public interface PandoraTaskCallbacks {
    void onStart2();
    void onComplete();
    void onPlaybackStarted();
}

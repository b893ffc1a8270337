package app.pandora.task;

/**
 * In PandoraPlayTask, onTaskStarted runs only when showLoading is set, onComplete runs on every result,
 * and onPlaybackStarted runs only while connected.
 */
public interface PandoraTaskCallbacks {
    void onTaskStarted();
    void onComplete();
    void onPlaybackStarted();
}

package brivalor;

public interface PlaybackListener {
}

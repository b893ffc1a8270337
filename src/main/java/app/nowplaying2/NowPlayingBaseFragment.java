package app.nowplaying2;

import android.content.Intent;

import com.solrovia.garrabex.widget.BasePlaybackFragment;

/**
 * Base of the JalsaLin now-playing screens (playlists and live radio): the playback frame of
 * {@link BasePlaybackFragment} plus what these screens add, a playlist queue, a scan control and
 * art that comes as a URL.
 */
public abstract class NowPlayingBaseFragment extends BasePlaybackFragment {

    /** Whether the screen plays a playlist, which has a queue. */
    protected boolean isPlaylistScreen() {
        return false;
    }

    /** The URL of the current art, offered with a preset; null while there is none. */
    protected String getAlbumArtUrl() {
        return null;
    }

    /** Whether the scan control is offered. */
    protected boolean isScanAvailable() {
        return false;
    }

    @Override
    protected boolean hasQueue() {
        return isPlaylistScreen();
    }

    @Override
    protected boolean isButtonVisible(ControlButton button) {
        return button != ControlButton.SCAN || isScanAvailable();
    }

    /** Asks the host to offer saving what plays as a preset. */
    @Override
    protected void showSavedPresetDialog() {
        Intent intent = new Intent();
        intent.setAction("com.solrovia.garrabex.jalsalin.show_saved_preset_dialog");
        intent.putExtra("audio_content_source_enum", getMediaSource());
        intent.putExtra("album_art_url_string", getAlbumArtUrl());
        intent.putExtra("service_icon_drawable_res", getServiceIconRes());
        CharSequence title = getTitleText();
        intent.putExtra("title_text_string", title == null ? null : title.toString());
        CharSequence subtitle = getSubtitle();
        intent.putExtra("sub_text_string", subtitle == null ? "" : subtitle.toString());
        getBroadcastManager().sendBroadcast(intent);
    }
}

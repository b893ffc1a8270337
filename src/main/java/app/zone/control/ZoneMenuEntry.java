package app.zone.control;

import com.solrovia.garrabex.ApplicationSingleton;
import com.solrovia.garrabex.R;

import java.io.Serializable;

/**
 * One music service of the registry as the source menu shows it: its type, title, icon, colour,
 * the activity that hosts it and, for line-in, what it streams.
 */
public class ZoneMenuEntry implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ApplicationSingleton.MusicServiceType type;

    public ZoneMenuEntry(ApplicationSingleton.MusicServiceType type) {
        this.type = type;
    }

    public ApplicationSingleton.MusicServiceType getZone() {
        return type;
    }

    public ApplicationSingleton.MusicServiceType getServiceType() {
        return type;
    }

    public String getTitle() {
        return type.getDisplayName();
    }

    public String getDisplayName() {
        return type.getDisplayName();
    }

    public String getName() {
        return type.name();
    }

    /** A second line for reports: the service's title and whether it needs an account. */
    public String getSubtitle() {
        return type.requiresAccount() ? type.getDisplayName() + " (account)" : type.getDisplayName();
    }

    public int getTitleStringRes() {
        switch (type) {
            case MUSIC: return R.string.shared_service_music;
            case DLNA: return R.string.shared_service_dlna;
            case STREAM_FROM: return R.string.shared_service_stream_from;
            default: return R.string.shared_service_other;
        }
    }

    /** The icon the menus show next to the title. */
    public int getTitleRes() {
        return getIconRes();
    }

    public int getIconRes() {
        switch (type) {
            case MUSIC: return R.drawable.shared_service_icon_music;
            case DLNA: return R.drawable.shared_service_icon_dlna;
            case STREAM_FROM: return R.drawable.shared_service_icon_stream_from;
            default: return R.drawable.shared_service_icon_other;
        }
    }

    /** The logo the home-screen widget shows. */
    public int getLogoResourceId() {
        return getIconRes();
    }

    public int getIconResId() {
        return getIconRes();
    }

    /** The large artwork behind the service's now-playing button. */
    public int getButtonRes() {
        return R.drawable.shared_service_button;
    }

    public int getAlbumArtResId() {
        return R.drawable.shared_default_album_art;
    }

    /** The colour of the service's tile text. */
    public int getSummaryRes() {
        return type.requiresAccount() ? R.color.shared_service_account_text : R.color.shared_service_text;
    }

    /** The activity that hosts the service, or null when this build has none. */
    public Class getTargetClass() {
        try {
            return Class.forName(type.getActivityClassName());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /** The URI opened when no activity hosts the service: the service app's store page. */
    public String getTag() {
        return getTargetClass() == null ? "market://details?id=com." + type.name().toLowerCase(java.util.Locale.US) + ".android" : null;
    }

    /** For line-in, the activity that streams it; null for the other services. */
    public String getStreamInfo() {
        return type == ApplicationSingleton.MusicServiceType.STREAM_FROM ? type.getActivityClassName() : null;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ZoneMenuEntry && ((ZoneMenuEntry) o).type == type;
    }

    @Override
    public int hashCode() {
        return type.hashCode();
    }

    @Override
    public String toString() {
        return "ZoneMenuEntry[" + type + "]";
    }
}

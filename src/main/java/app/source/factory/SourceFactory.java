/*
 * Builds SlingData from a media source, a name and an item list, for either a preset or a
 * controller zone, and reports whether a media source is supported.
 */
package app.source.factory;

import app.preset2.Preset;
import app.sling2.SlingData;

import com.solrovia.garrabex.sdk.controller.ZoneId;
import com.solrovia.garrabex.sdk.player.MediaSource;

import java.util.List;

public interface SourceFactory {
    SlingData createSource(Preset preset, MediaSource mediaSource, String name, List items);

    SlingData createSourceForController(ZoneId zoneId, MediaSource mediaSource, String name, List items);

    boolean isPlayerSupported(MediaSource mediaSource);
}

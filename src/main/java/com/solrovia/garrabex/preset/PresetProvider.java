package com.solrovia.garrabex.preset;

import app.preset2.Preset;

/**
 * An interface that will be used by all content services that implement presets and/or compare against existing presets.
 */

public interface PresetProvider
{
    /**
     * Returns whether this provider is enabled or not.
     *
     * @return true if enabled, false otherwise.
     */
    boolean isEnabled();

    /**
     * Returns the {@link PresetInfo} of this provider.
     *
     * @return The {@link PresetInfo}, or null if it wasn't found.
     */
    PresetInfo getPresetInfo();

    /**
     * Returns whether the first preset is the same preset as the second preset.
     *
     * @param first The first preset to compare.
     * @param second The second preset to compare.
     *
     * @return true if both presets are the same, false otherwise.
     */
    boolean isSamePreset(Preset first, Preset second);
}

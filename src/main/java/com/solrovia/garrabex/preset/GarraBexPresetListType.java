package com.solrovia.garrabex.preset;

import com.google.gson.reflect.TypeToken;
import com.solrovia.garrabex.preset.data.GarraBexPreset;

import java.util.ArrayList;

/**
 * {@link TypeToken} for a list of {@link GarraBexPreset} objects.
 */
class GarraBexPresetListType extends TypeToken<ArrayList<GarraBexPreset>> {
}

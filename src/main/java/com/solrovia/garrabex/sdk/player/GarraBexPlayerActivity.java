package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.GarraBexActivity;

public class GarraBexPlayerActivity extends GarraBexActivity {
}

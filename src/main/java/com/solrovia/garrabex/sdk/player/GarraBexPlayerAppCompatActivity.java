package com.solrovia.garrabex.sdk.player;

import com.solrovia.garrabex.sdk.controller.GarraBexAppCompatActivity;

public class GarraBexPlayerAppCompatActivity extends GarraBexAppCompatActivity {
}

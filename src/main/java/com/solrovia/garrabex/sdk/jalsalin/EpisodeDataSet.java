package com.solrovia.garrabex.sdk.jalsalin;

public class EpisodeDataSet {
}

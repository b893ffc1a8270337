package com.solrovia.garrabex.sdk.jalsalin;

public class Playlists {
}

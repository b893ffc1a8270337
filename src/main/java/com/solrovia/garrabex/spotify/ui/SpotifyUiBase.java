/*
 * Declares an empty abstract base type for the Spotify UI package.
 */
package com.solrovia.garrabex.spotify.ui;

public abstract class SpotifyUiBase {}

/*
 * Declares an empty abstract base type with no members or behavior.
 */
package com.solrovia.garrabex.spotify.ui;

public abstract class SpotifyFragmentBase {
}

/*
 * Three content scopes, ALL, OWN and FAVORITES, with no behavior attached.
 */
package app.tidal2;

public enum ContentScope {
    ALL,
    OWN,
    FAVORITES
}

/*
 * Names the two server environments: production and non-production.
 */
package app.pandora;

public enum ServerEnvironment {
    PRODUCTION_SERVER(),
    NON_PRODUCTION_SERVER
}

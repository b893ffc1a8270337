package com.solrovia.garrabex.sdk.player;

/**
 * Interface for PlayerControl implementations that do some kind of authentication against the streaming provider.
 */
public interface AuthenticatedPlayer extends PlayerControl {

// -- Classes & Enumerations ---------------------------------------------------------------------------------------
// -----------------------------------------------------------------------------------------------------------------
    
    /** Enumerator defining the types of authentication providers might have. **/
    enum AuthType {
        /**
         * Constants are declared as BASIC, O_AUTH, O_AUTH_2 and then NONE. Both values() and
         * ordinal() follow this order, not the order listed in the getAuthType doc.
         */
        BASIC,
        O_AUTH,
        O_AUTH_2,
        /**
         * NONE comes last, so its ordinal is 3, not 0. Code that stores or compares ordinals must
         * not treat the zero value as "no authentication".
         */
        NONE
    }
    
    
// -- Interface methods --------------------------------------------------------------------------------------------
// -----------------------------------------------------------------------------------------------------------------

    /**
     * Get the authentication state for the currently playing player.
     *
     * @return {@code true} if the provider is currently authenticated, {@code false} otherwise.
     */
    boolean isAuthenticated();

    /**
     * Gets the authentication type for the given player.
     *
     * @return Current authentication type that can be (NONE, BASIC, O_AUTH, O_AUTH_2).
     */
    AuthType getAuthType();

    /**
     * Is the player of the media source currently connected.
     *
     * @return true if the player of the media source is connected, otherwise false.
     */
    boolean isConnected();

    /**
     * Is the player of the media source currently logged in.
     *
     * @return true if the player of the media source is currently logged in, otherwise false.
     */
    boolean isLoggedIn();

    /***
     * Is the player of the media source waiting for a login from provider.
     *
     * @return True if player is waiting for a login from service provider, otherwise false.
     */
    boolean isRefreshing();

}

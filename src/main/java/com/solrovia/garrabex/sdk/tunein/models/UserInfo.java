/*
 * Holds a user's name, email and two status flags, with plain getters and setters and no
 * validation. The strings start null and both flags start false until set.
 */
package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

public final class UserInfo implements Serializable {

    public static final Companion Companion = new Companion();
    private static final long mSerialVersionUID = -8793061996759600280L;
    /**
     * The two flags are independent; being onboarded does not imply being registered, or the
     * reverse.
     */
    private boolean mbIsOnBoarded;
    private String mUsername;
    private String mEmail;
    private boolean mbIsRegisteredUser;

    public UserInfo() {
    }

    public final String getEmail() {
        return this.mEmail;
    }

    /**
     * Reads the flag written by setIsOnBoarded; the getter and setter names differ.
     */
    public final boolean getIsOnBoarder() {
        return this.mbIsOnBoarded;
    }

    public final boolean getIsRegisteredUser() {
        return this.mbIsRegisteredUser;
    }

    public final String getUsername() {
        return this.mUsername;
    }

    public final void setEmail(String emailTemp) {
        this.mEmail = emailTemp;
    }

    public final void setIsOnBoarded(boolean bActiveOnBoarder) {
        this.mbIsOnBoarded = bActiveOnBoarder;
    }

    public final void setIsRegisteredUser(boolean registeredUser) {
        this.mbIsRegisteredUser = registeredUser;
    }

    public final void setUsername(String usernameTemp) {
        this.mUsername = usernameTemp;
    }

    public String toString() {
        // Strings are quoted, so unset ones print as 'null'; the flags print as true or false.
        return "UserInfo{mbIsOnBoarded=" + this.mbIsOnBoarded + ", mUsername='" + this.mUsername + "', mEmail='" + this.mEmail + "', mbIsRegisteredUser=" + this.mbIsRegisteredUser + '}';
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

/*
 * Read-only profile of a name, an email and an image URL; there are no setters, so values are
 * fixed at construction.
 */
package com.solrovia.garrabex.sdk.tunein.models;

public final class UserDetails {
    private String userName = "";
    private String email = "";
    private String imageUrl = "";

    public UserDetails() {
    }

    public final String getEmail() {
        return this.email;
    }

    public final String getImageUrl() {
        return this.imageUrl;
    }

    public final String getUserName() {
        return this.userName;
    }

    public UserDetails(String userName, String email, String imageUrl) {
        // Null arguments replace the empty-string defaults as given, so the getters can return
        // null.
        this();
        this.userName = userName;
        this.email = email;
        this.imageUrl = imageUrl;
    }
}

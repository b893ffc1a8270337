package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * The signed-in user's profile.
 */
public class Profile implements Serializable
{
    private static final long serialVersionUID = 10484724727869L;

    private Error[] mErrors;
    private long mProfileId;
    private String mEmail;
    private String mName;

    public Profile()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public long getProfileId()
    { return (mProfileId); }

    public void setProfileId(long profileId)
    { mProfileId = profileId; }

    public String getEmail()
    { return (mEmail); }

    public void setEmail(String email)
    { mEmail = email; }

    public String getName()
    { return (mName); }

    public void setName(String name)
    { mName = name; }
}

package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Answer of a login: session and profile, or errors.
 */
public class Login implements Serializable
{
    private static final long serialVersionUID = 14320666035884L;

    private Error[] mErrors;
    private String mSessionId;
    private long mProfileId;
    private String mAccountType;
    private String mCountryCode;

    public Login()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public String getSessionId()
    { return (mSessionId); }

    public void setSessionId(String sessionId)
    { mSessionId = sessionId; }

    public long getProfileId()
    { return (mProfileId); }

    public void setProfileId(long profileId)
    { mProfileId = profileId; }

    public String getAccountType()
    { return (mAccountType); }

    public void setAccountType(String accountType)
    { mAccountType = accountType; }

    public String getCountryCode()
    { return (mCountryCode); }

    public void setCountryCode(String countryCode)
    { mCountryCode = countryCode; }
}

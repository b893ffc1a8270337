package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * The user's subscription, entitlements and client settings.
 */
public class UserSubscriptionInfo implements Serializable
{
    private static final long serialVersionUID = 21290507817667L;

    private Error[] mErrors;
    private String mHostName;
    private String mCountryCode;
    private String mZipRegex;
    private boolean mDisplayNumericKeyBoard;
    private ClientConfig mConfig;
    private Subscription mSubscription;

    public UserSubscriptionInfo()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public String getHostName()
    { return (mHostName); }

    public void setHostName(String hostName)
    { mHostName = hostName; }

    public String getCountryCode()
    { return (mCountryCode); }

    public void setCountryCode(String countryCode)
    { mCountryCode = countryCode; }

    public String getZipRegex()
    { return (mZipRegex); }

    public void setZipRegex(String zipRegex)
    { mZipRegex = zipRegex; }

    public boolean isDisplayNumericKeyBoard()
    { return (mDisplayNumericKeyBoard); }

    public void setDisplayNumericKeyBoard(boolean displayNumericKeyBoard)
    { mDisplayNumericKeyBoard = displayNumericKeyBoard; }

    public ClientConfig getConfig()
    { return (mConfig); }

    public void setConfig(ClientConfig config)
    { mConfig = config; }

    public Subscription getSubscription()
    { return (mSubscription); }

    public void setSubscription(Subscription subscription)
    { mSubscription = subscription; }

    public boolean shouldDisplayNumericKeyBoard()
    { return (mDisplayNumericKeyBoard); }
}

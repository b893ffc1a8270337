package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Profile of a registered device as the server sent it; once the device is activated it carries the session.
 */
public class DeviceProfile implements Serializable
{
    private static final long serialVersionUID = 28659769705250L;

    private Error[] mErrors;
    private boolean mSuccess;
    private String mDeviceId;
    private String mHostName;
    private String mSessionId;
    private long mProfileId;

    public DeviceProfile()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public boolean isSuccess()
    { return (mSuccess); }

    public void setSuccess(boolean success)
    { mSuccess = success; }

    public String getDeviceId()
    { return (mDeviceId); }

    public void setDeviceId(String deviceId)
    { mDeviceId = deviceId; }

    public String getHostName()
    { return (mHostName); }

    public void setHostName(String hostName)
    { mHostName = hostName; }

    public String getSessionId()
    { return (mSessionId); }

    public void setSessionId(String sessionId)
    { mSessionId = sessionId; }

    public long getProfileId()
    { return (mProfileId); }

    public void setProfileId(long profileId)
    { mProfileId = profileId; }
}

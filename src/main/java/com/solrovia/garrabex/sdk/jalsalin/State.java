package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * A state with live stations.
 */
public class State implements Serializable
{
    private static final long serialVersionUID = 13063231046417L;

    private String mStateId;
    private String mStateName;
    private String mStateTag;

    public State()
    {}

    public String getStateId()
    { return (mStateId); }

    public void setStateId(String stateId)
    { mStateId = stateId; }

    public String getStateName()
    { return (mStateName); }

    public void setStateName(String stateName)
    { mStateName = stateName; }

    public String getStateTag()
    { return (mStateTag); }

    public void setStateTag(String stateTag)
    { mStateTag = stateTag; }
}

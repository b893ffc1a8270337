package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * States of one response.
 */
public class StateDataSet implements Serializable
{
    private static final long serialVersionUID = 22398569861896L;

    private Error[] mErrors;
    private State[] mStateInfo;

    public StateDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public State[] getStateInfo()
    { return (mStateInfo); }

    public void setStateInfo(State[] stateInfo)
    { mStateInfo = stateInfo; }
}

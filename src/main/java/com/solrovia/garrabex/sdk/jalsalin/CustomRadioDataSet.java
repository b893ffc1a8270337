package com.solrovia.garrabex.sdk.jalsalin;

import java.io.Serializable;

/**
 * Custom stations of one response.
 */
public class CustomRadioDataSet implements Serializable
{
    private static final long serialVersionUID = 32311255718096L;

    private Error[] mErrors;
    private CustomRadio[] mCustomRadio;

    public CustomRadioDataSet()
    {}

    public Error[] getErrors()
    { return (mErrors); }

    public void setErrors(Error[] errors)
    { mErrors = errors; }

    public CustomRadio[] getCustomRadio()
    { return (mCustomRadio); }

    public void setCustomRadio(CustomRadio[] customRadio)
    { mCustomRadio = customRadio; }
}

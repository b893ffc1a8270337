package com.solrovia.garrabex.sdk.deezer.models;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A genre of radio channels.
 */
public class RadioCategory implements Serializable {

    @SerializedName("id")
    private long radioCategoryId;
    @SerializedName("title")
    private String radioCategoryTitle;
    @SerializedName("radios")
    private List<Radio> listOfRadios = new ArrayList<>();

    public long getRadioCategoryId() {
        return radioCategoryId;
    }

    public String getRadioCategoryTitle() {
        return radioCategoryTitle;
    }

    public List<Radio> getListOfRadios() {
        return listOfRadios;
    }
}

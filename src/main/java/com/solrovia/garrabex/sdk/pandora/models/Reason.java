package com.solrovia.garrabex.sdk.pandora.models;

public enum Reason {
    NORMAL
}

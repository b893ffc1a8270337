package com.solrovia.garrabex.sdk.pandora.models;

public enum AllowedFeatures {
    ST, SF, AR, AL, TR
}

package com.solrovia.garrabex.sdk.pandora.models;

public enum CategoryType {
    GENRE
}

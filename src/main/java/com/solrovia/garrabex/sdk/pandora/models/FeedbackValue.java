package com.solrovia.garrabex.sdk.pandora.models;

public enum FeedbackValue {
    UP, DOWN
}

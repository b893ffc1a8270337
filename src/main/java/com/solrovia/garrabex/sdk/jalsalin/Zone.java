package com.solrovia.garrabex.sdk.jalsalin;

public enum Zone {
    CR,LR,CT,DL;
}

package com.solrovia.garrabex.sdk.rhapsody.models;

/**
 * Time range of a chart.
 */
public enum RangeEnum {
    DAY(0),
    WEEK(1),
    MONTH(2),
    YEAR(3),
    LIFE(4);

    private final int value;

    RangeEnum(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}

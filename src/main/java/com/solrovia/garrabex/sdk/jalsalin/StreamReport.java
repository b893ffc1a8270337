package com.solrovia.garrabex.sdk.jalsalin;

/**
 * Stream reports sent while an item plays: the start report and the 15-second report.
 */
public enum StreamReport
{
    REPORT_STREAM_ONE,
    REPORT_STREAM_TWO;

    /**
     * Why a stream stopped.
     */
    public enum StopReason
    {
        STREAM_STOPPED
    }
}

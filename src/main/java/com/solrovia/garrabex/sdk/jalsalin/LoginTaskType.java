package com.solrovia.garrabex.sdk.jalsalin;

public enum LoginTaskType {
    LOG_IN,LOGIN_3RD_PARTY,REGISTRATION,GET_STATUS,GET_CODE;
}

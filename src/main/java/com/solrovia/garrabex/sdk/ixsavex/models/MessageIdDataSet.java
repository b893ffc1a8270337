package com.solrovia.garrabex.sdk.ixsavex.models;

import java.io.Serializable;

public class MessageIdDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String[] mMessageIds;

    public String[] getMessageIds() {
        return mMessageIds;
    }

    public void setMessageIds(String[] messageIds) {
        mMessageIds = messageIds;
    }
}

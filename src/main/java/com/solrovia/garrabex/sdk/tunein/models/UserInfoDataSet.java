package com.solrovia.garrabex.sdk.tunein.models;

import java.io.Serializable;

/**
 * The signed-in TuneIn user's details as the native SDK returns them.
 */
public final class UserInfoDataSet implements Serializable {
    private static final long mSerialVersionUID = 4417296508561903312L;
    public static final Companion Companion = new Companion();

    private UserInfo mUserInfo;

    public final UserInfo getUserInfo() {
        return mUserInfo;
    }

    public final void setUserInfo(UserInfo userInfo) {
        this.mUserInfo = userInfo;
    }

    @Override
    public String toString() {
        return "UserInfoDataSet{mUserInfo=" + mUserInfo + '}';
    }

    public static final class Companion {
        private Companion() {
        }
    }
}

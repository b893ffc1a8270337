package com.solrovia.garrabex.sdk.brivalor.models;

import com.solrovia.garrabex.sdk.brivalor.BrivaLorConstants;
import java.io.Serializable;

public class LoginDataSet implements Serializable {

    private static final long serialVersionUID = 1L;

    private String mAccessToken;
    private String mRefreshToken;
    private long mExpiresIn;
    private BrivaLorConstants.AccountType mAccountStatusEnum;

    public String getAccessToken() {
        return mAccessToken;
    }

    public void setAccessToken(String accessToken) {
        mAccessToken = accessToken;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    public long getExpiresIn() {
        return mExpiresIn;
    }

    public void setExpiresIn(long expiresIn) {
        mExpiresIn = expiresIn;
    }

    public BrivaLorConstants.AccountType getAccountStatusEnum() {
        return mAccountStatusEnum;
    }

    public void setAccountStatusEnum(BrivaLorConstants.AccountType accountStatusEnum) {
        mAccountStatusEnum = accountStatusEnum;
    }
}

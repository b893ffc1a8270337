package com.solrovia.garrabex.model;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.solrovia.garrabex.dto.Token;

/**
 * Object represents the token response NOTE: It is not exactly the same from what we receive.
 * We had to separate the just response and the representation of the json in the body.
 */
public class TokenResponse {
    /**
     * The body arrives as a JSON string and toDto parses it a second time.
     */
    @SerializedName("body")
    private String mBody;

    @SerializedName("statusCode")
    private Integer mStatusCode;

    public String getBody() {
        return mBody;
    }

    public Integer getStatusCode() {
        return mStatusCode;
    }

    public void setBody(String body) {
        this.mBody = body;
    }

    public void setStatusCode(Integer statusCode) {
        this.mStatusCode = statusCode;
    }

    public Token toDto() {
        com.solrovia.garrabex.dto.Token output = new com.solrovia.garrabex.dto.Token();
        TokenBody body;
        try {
            // A null body makes fromJson return null, which yields an empty token. Malformed JSON
            // throws, and the method returns null, so callers must handle both.
            body = new Gson().fromJson(this.mBody, TokenBody.class);
            if (body != null) {
                // expiresIn is added as milliseconds. For example, at time 1,000,000 an expiresIn
                // of 3,600 gives 1,003,600, and a missing expiresIn gives the current time.
                long expiration = System.currentTimeMillis() + body.getExpiresIn();
                output.setToken(body.getAuthToken());
                output.setExpiresIn(expiration);
            }
            return output;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}

package com.solrovia.garrabex.model;

import com.google.gson.annotations.SerializedName;

import org.json.JSONObject;

import okhttp3.ResponseBody;

// This object implements the error body form for the backend calls
@SuppressWarnings("WeakerAccess")
public class ErrorBody {

    @SerializedName("statusCode")
    private int mStatusCode;

    @SerializedName("message")
    private String mMessage;

    /**
     * Never returns null. The status code defaults to -1 and the message to empty, and a null body
     * returns those defaults.
     */
    public static ErrorBody errorBodyFromResponse(ResponseBody responseBody) {

        // Return an error body with the status code -1 if we wind up receiving null
        ErrorBody errorBody = new ErrorBody();
        errorBody.setStatusCode(-1);
        errorBody.setMessage("");

        if (responseBody == null) {
            return errorBody;
        }

        // Convert the body text to a JSONObject and manually extract the values
        try {
            // Text that is not a JSON object throws here and lands in the catch, keeping the
            // defaults.
            JSONObject jsonBody = new JSONObject(responseBody.string());

            // Set the status code to the given value OR -1
            if (jsonBody.has("statusCode")) {
                // A non-numeric statusCode throws. The status then stays -1 and the message stays
                // empty, even if a message is present.
                errorBody.setStatusCode(jsonBody.getInt("statusCode"));
            }
            else {
                errorBody.setStatusCode(-1);
            }
            // Set the message or default to an empty string
            if (jsonBody.has("message")) {
                errorBody.setMessage(jsonBody.getString("message"));
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        return errorBody;
    }

    public String getMessage() {
        return mMessage;
    }

    public int getStatusCode() {
        return mStatusCode;
    }

    public void setMessage(String message) {
        this.mMessage = message;
    }

    public void setStatusCode(int statusCode) {
        this.mStatusCode = statusCode;
    }
}

/*
 * Declares a Retrofit service of four POST endpoints, resolved against the Retrofit base URL.
 * signon returns a token. checkstringcompliance and checkappversion take that token through the
 * Authorization header, and compliance sends its text as a query parameter. registerapp sends only
 * a request body.
 */
package com.solrovia.garrabex.network;

import com.solrovia.garrabex.model.CheckVersionRequest;
import com.solrovia.garrabex.model.CheckVersionResponse;
import com.solrovia.garrabex.model.RegisterAppRequest;
import com.solrovia.garrabex.model.RegisterAppResponse;
import com.solrovia.garrabex.model.StringComplianceResponse;
import com.solrovia.garrabex.model.TokenRequest;
import com.solrovia.garrabex.model.TokenResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface PhilipsApi {
    @POST("signon")
    Call<TokenResponse> getToken(@Body TokenRequest request);

    @POST("checkstringcompliance")
    Call<StringComplianceResponse> checkStringCompliance(@Header("Authorization") String bearer, @Query("text") String text);

    @POST("checkappversion")
    Call<CheckVersionResponse> checkAppVersion(@Header("Authorization") String bearer, @Body CheckVersionRequest request);

    @POST("registerapp")
    Call<RegisterAppResponse> registerApp(@Body RegisterAppRequest request);
}

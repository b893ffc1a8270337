/*
 * Client for a remote service that registers the app, checks the app version and device-name
 * compliance, and starts an APK download service. The constructor builds a Retrofit API over
 * OkHttp, a repository with token storage and a shared PermissionManager, then reads ANDROID_ID.
 * startChecks and checkStringCompliance read the "Authtoken" JSON from preferences and branch
 * three ways. With no stored token they call registerApp, with a missing or expired token they
 * call getToken, and with a valid token they make the request directly. Each response is handed to
 * a callback object built with this instance.
 */
package com.solrovia.garrabex;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.provider.Settings;

import com.google.gson.Gson;
import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.dto.Token;
import com.solrovia.garrabex.model.CheckVersionRequest;
import com.solrovia.garrabex.model.RegisterAppRequest;
import com.solrovia.garrabex.model.TokenRequest;
import com.solrovia.garrabex.network.PhilipsApi;
import com.solrovia.garrabex.service.DownloadService;

import okhttp3.OkHttpClient;
import okhttp3.logging.HttpLoggingInterceptor;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class PhilipsSdk {

  /**
   * Every method casts this field to repository.PhilipsRepositoryImpl to reach its api and
   * tokenStorage fields, so it has to hold that class.
   */
  repository.PhilipsRepository mPhilipsRepository;

  /**
   * Overwritten by each startChecks or checkStringCompliance call, so only the latest caller's
   * callback is held.
   */
  IPhilipsCallback mVersionCheckCallback;
  private final String mVersion;
  private final String mDeviceId;
  private Context mContext;
  private PermissionManager mPermissionManager;

  public PhilipsSdk(Context context, String version) {
    // initializeSdk runs before mVersion and mDeviceId are assigned and reads neither of them.
    initializeSdk(context);
    mVersion = version;
    // This id is sent as the device id in the token, registration and version-check requests.
    mDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * Set to true, together with mNewDeviceName, when a compliance check has to wait for
   * registration or a fresh token.
   */
  boolean mbRecheckString = false;
  String mNewDeviceName = "";

  // Start Methods to handle checking version and compliance after Starting SDK
  final void getToken(){
    // The token request carries only the device id. Its result goes to a TokenResultCallback built
    // with this instance.
    TokenRequest tokenRequest = new TokenRequest();
    tokenRequest.setDeviceId(mDeviceId);
    ((repository.PhilipsRepositoryImpl) mPhilipsRepository).api.getToken(tokenRequest)
        .enqueue(new repository.TokenResponseCallback(new TokenResultCallback(this)));
  }

  final void checkAppVersion(String token) {
    CheckVersionRequest versionRequest = new CheckVersionRequest();
    versionRequest.setAppName("philipssound");
    versionRequest.setCurrentAppVersion(mVersion);
    versionRequest.setDeviceId(mDeviceId);
    // The token is passed with a "Bearer " prefix, alongside the app name, current version, device
    // id and platform.
    versionRequest.setPlatform("android");
    ((repository.PhilipsRepositoryImpl) mPhilipsRepository).api.checkAppVersion("Bearer " + token, versionRequest)
        .enqueue(new repository.CheckVersionResponseCallback(new AppVersionCallback(this)));
  }

  // Start Methods to handle registering app to get new token initially

  private void registerApp(){
    // Registration sends the same four fields as the version check but no token. Its result goes
    // to a PhilipsTokenRequestCallback.
    RegisterAppRequest registerRequest = new RegisterAppRequest();
    registerRequest.setAppName("philipssound");
    registerRequest.setPlatform("android");
    registerRequest.setDeviceId(mDeviceId);
    registerRequest.setCurrentAppVersion(mVersion);
    ((repository.PhilipsRepositoryImpl) mPhilipsRepository).api.registerApp(registerRequest)
        .enqueue(new repository.RegisterAppResponseCallback(new PhilipsTokenRequestCallback(this)));
  }

  private void initializeSdk(Context context){

    // Both base URLs come from system properties with defaults. Retrofit requires a base URL
    // ending in "/", which both defaults satisfy. BASIC logging records request lines and response
    // codes.
    Retrofit retrofit = new Retrofit.Builder()
        .baseUrl(System.getProperty("garrabex.philips.api_url", "https://api.example/"))
        .client(new OkHttpClient.Builder()
            .addInterceptor(new HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BASIC))
            .build())
        .addConverterFactory(GsonConverterFactory.create())
        .build();

    repository.TokenStorage tokenStorage = new repository.TokenStorage(context);
    PhilipsApi philipsApi = retrofit.create(PhilipsApi.class);
    mPhilipsRepository = new repository.PhilipsRepositoryImpl(philipsApi, tokenStorage);
    // One PermissionManager is shared by all instances, and the first context passed here creates
    // it.
    if (PermissionManager.instance == null) {
      PermissionManager.instance = new PermissionManager(context);
    }
    mPermissionManager = PermissionManager.instance;
    mContext = context;
  }

  public void onRequestPermission(int requestCode,
                                                  String[] permissions,
                                                  int[] grantResults) {
    // Request code used when asking for the storage permission
    if (requestCode == 1101) {
      // The loop indexes permissions with the index of grantResults, so the two arrays are read in
      // step. Only WRITE_EXTERNAL_STORAGE changes state: if it is denied, storageReady becomes
      // false and WRITE_PERM_DENIED is broadcast. After the loop, PERMISSION_FLOW_COMPLETED is
      // sent once, even when the arrays are empty.
      for (int i = 0; i < grantResults.length; i++) {
        boolean granted = grantResults[i] == PackageManager.PERMISSION_GRANTED;
        boolean isWritePermission = permissions[i].equals("android.permission.WRITE_EXTERNAL_STORAGE");
        if (isWritePermission && granted) {
          mPermissionManager.storageReady = true;
        } else if (isWritePermission) {
          mPermissionManager.storageReady = false;
          Intent intent = new Intent("WRITE_PERM_DENIED");
          mPermissionManager.broadcaster.sendBroadcast(intent);
        }
      }
      mPermissionManager.broadcaster.sendBroadcast(new Intent("PERMISSION_FLOW_COMPLETED"));
    }
  }

  public void startChecks(IPhilipsCallback callback){
    mVersionCheckCallback = callback;
    Gson gson = new Gson();
    SharedPreferences preferences = ((repository.PhilipsRepositoryImpl) mPhilipsRepository).tokenStorage.preferences;
    // The stored value is a JSON-serialised Token, and getString returns null when the key has
    // never been written.
    String storedToken = preferences.getString("Authtoken", null);
    Token token = null;
    if (storedToken != null) {
      token = gson.fromJson(storedToken, Token.class);
    }

    // With no stored token the app registers first, and the return skips the expiry check, which
    // would otherwise dereference null.
    if (token == null){
      registerApp();
      return;
    }

    // The token counts as valid only while getExpiresIn() is at or after the current time in
    // milliseconds. An expiry 1000 ms ahead leads to checkAppVersion, and one 1 ms in the past
    // leads to getToken.
    if (token.getToken() != null && token.getExpiresIn() >= System.currentTimeMillis()) {
      checkAppVersion(token.getToken());
    }else{
      getToken();
    }

  }
  // End Methods to handle registering app to get new token initially

  // Start Methods to Handle String compliance checks after SDK is started.

  public void checkStringCompliance(String deviceName, IPhilipsCallback callback){
    mVersionCheckCallback = callback;
    Gson gson = new Gson();
    SharedPreferences preferences = ((repository.PhilipsRepositoryImpl) mPhilipsRepository).tokenStorage.preferences;
    String storedToken = preferences.getString("Authtoken", null);
    Token token = null;
    if (storedToken != null) {
      token = gson.fromJson(storedToken, Token.class);
    }

    if (token == null) {
      // The device name is stored on the instance because registerApp takes no arguments, so it is
      // not sent with that request.
      mbRecheckString = true;
      mNewDeviceName = deviceName;
      registerApp();
    }else{
      // Uses the same expiry rule as startChecks. A valid token is sent straight to the compliance
      // endpoint with the device name, and the retry callback is given that name as well.
      if (token.getToken() != null && token.getExpiresIn() >= System.currentTimeMillis()) {
        ((repository.PhilipsRepositoryImpl) mPhilipsRepository).api.checkStringCompliance("Bearer " + token.getToken(), deviceName)
            .enqueue(new repository.ComplianceResponseCallback(new TokenRetryCallback(this, deviceName)));
      }else{
        mbRecheckString = true;
        mNewDeviceName = deviceName;
        getToken();
      }
    }

  }

  //**************************************************************************************
  // Checking the necessary permissions
  //**************************************************************************************

  public void checkRequiredPermission(){
    mPermissionManager.checkPermissions();
  }

  //**************************************************************************************
  // Methods to handle Downloading APK
  //**************************************************************************************

  public void startDownloadService(){
    // The APK URL comes from a system property, falling back to the default below.
    final String serviceUrl = System.getProperty("garrabex.philips.download_url", "https://downloads.example/app-release.apk");
    startDownload(serviceUrl);
  }

  public void stopService(){
    // Stopping goes through startService with a STOP_SERVICE action extra, so DownloadService
    // receives it as a command.
    Intent intent = new Intent(mContext, DownloadService.class);
    intent.putExtra("SERVICE_ACTION", "STOP_SERVICE");
    mContext.startService(intent);
  }

  private void startDownload(String url){
    // Starts the download service for the given APK URL.
    Intent intent = new Intent(mContext, DownloadService.class);
    intent.putExtra("SERVICE_ACTION", "START_SERVICE");
    intent.putExtra("extra_download_url", url);
    // ContextCompat uses startForegroundService on API 26 and above and plain startService below
    // that.
    androidx.core.content.ContextCompat.startForegroundService(mContext, intent);
  }

}

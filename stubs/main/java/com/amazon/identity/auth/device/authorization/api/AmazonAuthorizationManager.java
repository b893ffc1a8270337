package com.amazon.identity.auth.device.authorization.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.SignInPage;
import com.amazon.identity.auth.device.shared.APIListener;

import org.json.JSONObject;

/**
 * Stand-in for Login with Amazon's AmazonAuthorizationManager. authorize opens the sign-in page
 * (SignInPage); getToken answers with the signed-in account's access token, or an empty bundle
 * when no one is signed in; getProfile answers with its e-mail, name and id; clearAuthorizationState
 * signs out. Answers arrive on the main thread.
 */
public class AmazonAuthorizationManager {

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public AmazonAuthorizationManager(Context context, Bundle options) {
        this.context = context;
    }

    public void authorize(String[] scopes, Bundle options, final AuthorizationListener listener) {
        SignInPage.open(new SignInPage.Answer() {
            @Override
            public void granted(JSONObject account, String authorizationCode) {
                final Bundle result = new Bundle();
                result.putString(AuthzConstants.BUNDLE_KEY.AUTHORIZATION_CODE.val, authorizationCode);
                handler.post(() -> listener.onSuccess(result));
            }

            @Override
            public void refused(final AuthError error) {
                handler.post(() -> listener.onError(error));
            }

            @Override
            public void cancelled() {
                handler.post(() -> listener.onCancel(new Bundle()));
            }
        });
    }

    public void getToken(String[] scopes, final APIListener listener) {
        JSONObject account = SignInPage.signedInAccount();
        final Bundle result = new Bundle();
        if (account != null) {
            result.putString(AuthzConstants.BUNDLE_KEY.TOKEN.val, account.optString("accessToken"));
        }
        handler.post(() -> listener.onSuccess(result));
    }

    public void getProfile(final APIListener listener) {
        JSONObject account = SignInPage.signedInAccount();
        if (account == null) {
            final AuthError error = new AuthError("No one is signed in", AuthError.ERROR_TYPE.ERROR_UNAUTHORIZED_CLIENT);
            handler.post(() -> listener.onError(error));
            return;
        }
        Bundle profile = new Bundle();
        profile.putString(AuthzConstants.PROFILE_KEY.EMAIL.val, account.optString("email"));
        profile.putString(AuthzConstants.PROFILE_KEY.NAME.val, account.optString("name"));
        profile.putString(AuthzConstants.PROFILE_KEY.USER_ID.val, account.optString("userId"));
        final Bundle result = new Bundle();
        result.putBundle(AuthzConstants.BUNDLE_KEY.PROFILE.val, profile);
        handler.post(() -> listener.onSuccess(result));
    }

    public void clearAuthorizationState(final APIListener listener) {
        SignInPage.signOut();
        handler.post(() -> listener.onSuccess(new Bundle()));
    }
}

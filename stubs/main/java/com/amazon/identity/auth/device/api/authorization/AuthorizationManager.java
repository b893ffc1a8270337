package com.amazon.identity.auth.device.api.authorization;

import android.content.Context;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.SignInPage;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

import org.json.JSONObject;

/**
 * Stand-in for Login with Amazon's AuthorizationManager. authorize opens the sign-in page
 * (SignInPage); its answer reaches the listeners of the request's context. A granted access-token
 * request returns the account's token; a code request returns a fresh authorization code with the
 * account's client id and redirect URI.
 */
public final class AuthorizationManager {

    private static Region region = Region.AUTO;

    private AuthorizationManager() {
    }

    public static void authorize(final AuthorizeRequest request) {
        final RequestContext context = request.getRequestContext();
        SignInPage.Answer answer = new SignInPage.Answer() {
            @Override
            public void granted(JSONObject account, String authorizationCode) {
                final boolean code = request.getGrantType() == AuthorizeRequest.GrantType.AUTHORIZATION_CODE;
                final AuthorizeResult result = new AuthorizeResult(code ? null : account.optString("accessToken"),
                        code ? authorizationCode : null, account.optString("clientId"), account.optString("redirectUri"),
                        new User(account.optString("email"), account.optString("userId"), account.optString("name"),
                                account.optString("postalCode")));
                context.deliver(() -> {
                    for (AuthorizeListener listener : context.getListeners()) {
                        listener.onSuccess(result);
                    }
                });
            }

            @Override
            public void refused(final AuthError error) {
                context.deliver(() -> {
                    for (AuthorizeListener listener : context.getListeners()) {
                        listener.onError(error);
                    }
                });
            }

            @Override
            public void cancelled() {
                final AuthCancellation cancellation = new AuthCancellation("The user closed the sign-in page");
                context.deliver(() -> {
                    for (AuthorizeListener listener : context.getListeners()) {
                        listener.onCancel(cancellation);
                    }
                });
            }
        };
        SignInPage.open(answer, request.getCodeChallenge());
    }

    public static synchronized Region getRegion(Context context) {
        return region;
    }

    public static synchronized void setRegion(Context context, Region newRegion) {
        region = newRegion;
    }

    public static void signOut(Context context) {
        SignInPage.signOut();
    }
}

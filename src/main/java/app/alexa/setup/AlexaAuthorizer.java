package app.alexa.setup;

import androidx.fragment.app.Fragment;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizationManager;
import com.amazon.identity.auth.device.api.authorization.AuthorizeListener;
import com.amazon.identity.auth.device.api.authorization.AuthorizeRequest;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;
import com.amazon.identity.auth.device.api.authorization.ScopeFactory;
import com.amazon.identity.auth.device.api.workflow.RequestContext;

/**
 * Signs the user in to Amazon with Login with Amazon for the connected-speaker setup, asking for
 * an access token of the Alexa scope, and tells the listener how the sign-in ended.
 */
public class AlexaAuthorizer {

    private final RequestContext requestContext;

    public AlexaAuthorizer(Fragment fragment, final AuthorizationListener listener) {
        requestContext = RequestContext.create(fragment);
        requestContext.registerListener(new AuthorizeListener() {
            @Override
            public void onSuccess(AuthorizeResult result) {
                listener.onAuthorizationSuccess(result);
            }

            @Override
            public void onError(AuthError error) {
                listener.onAuthorizationError(error);
            }

            @Override
            public void onCancel(AuthCancellation cancellation) {
                listener.onAuthorizationCancelled(cancellation);
            }
        });
    }

    public void authorize() {
        AuthorizationManager.authorize(new AuthorizeRequest.Builder(requestContext)
                .addScope(ScopeFactory.scopeNamed("alexa:all"))
                .forGrantType(AuthorizeRequest.GrantType.ACCESS_TOKEN)
                .build());
    }

    /**
     * Call from the screen's onResume, so an answer that came while it was away is delivered.
     */
    public void resume() {
        requestContext.onResume();
    }
}

package app.alexa.setup;

import com.amazon.identity.auth.device.AuthError;
import com.amazon.identity.auth.device.api.authorization.AuthCancellation;
import com.amazon.identity.auth.device.api.authorization.AuthorizeResult;

/**
 * Told how an Amazon sign-in started by AlexaAuthorizer ended.
 */
public interface AuthorizationListener {

    void onAuthorizationSuccess(AuthorizeResult result);

    void onAuthorizationError(AuthError authError);

    void onAuthorizationCancelled(AuthCancellation cancellation);
}

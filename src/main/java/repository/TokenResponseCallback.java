package repository;

import com.solrovia.garrabex.data.IPhilipsCallback;
import com.solrovia.garrabex.model.TokenResponse;

/** Delivers the token (dto.Token) of a sign-on response. */
public class TokenResponseCallback extends ResponseCallback<TokenResponse> {
    public TokenResponseCallback(IPhilipsCallback callback) {
        super(callback);
    }

    @Override
    Object toResult(TokenResponse body) {
        return body.toDto();
    }
}

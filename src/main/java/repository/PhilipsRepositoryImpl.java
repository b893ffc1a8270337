package repository;

import com.solrovia.garrabex.network.PhilipsApi;

/**
 * Holds the Retrofit API of the app-version service and the store of its access token.
 */
public class PhilipsRepositoryImpl implements PhilipsRepository {
    public final PhilipsApi api;
    public final TokenStorage tokenStorage;

    public PhilipsRepositoryImpl(PhilipsApi api, TokenStorage tokenStorage) {
        this.api = api;
        this.tokenStorage = tokenStorage;
    }
}

package alexa.registration;

/**
 * Gives the scope string: every registered component as name/version, space separated.
 */
public interface ScopeProvider {
    String scopeString();
}

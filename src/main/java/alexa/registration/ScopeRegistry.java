package alexa.registration;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Components registered at run time, added to the scope string after the built-in ones.
 */
public class ScopeRegistry {

    private final Set<ComponentInfo> scopes = new HashSet<>();

    private ScopeRegistry() {
    }

    private static abstract class InstanceHolder {
        private static final ScopeRegistry INSTANCE = new ScopeRegistry();
    }

    public static ScopeRegistry getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public synchronized void register(String name, String version) {
        scopes.add(ComponentInfo.create(name, version));
    }

    public synchronized Set<ComponentInfo> getScopes() {
        return Collections.unmodifiableSet(new HashSet<>(scopes));
    }
}

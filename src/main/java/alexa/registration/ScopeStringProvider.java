package alexa.registration;

import java.util.Iterator;
import java.util.Set;

import oa.c_2;
import oa.e_2;
import oa.r_2;

public class ScopeStringProvider implements ScopeProvider {
    private final String scopes;
    private final ScopeRegistry source;

    ScopeStringProvider(Set<ComponentInfo> components, ScopeRegistry source) {
        this.scopes = joinScopes(components);
        this.source = source;
    }

    @Override public String scopeString() {
        // Registry scopes are re-read on every call. This check keeps a dangling space off the
        // result when the registry is empty.
        if (source.getScopes().isEmpty()) {
            return scopes;
        } else {
            return scopes + " " + joinScopes(source.getScopes());
        }
    }

    public static c_2 createComponent() {
        return c_2.c(ScopeProvider.class)
                .b(r_2.o(ComponentInfo.class))
                .f(e -> createInstance(e))
                .d();
    }

    private static ScopeProvider createInstance(e_2 c) {
        return new ScopeStringProvider(c.g(ComponentInfo.class), ScopeRegistry.getInstance());
    }

    /**
     * Joins each component as "name/version" with single spaces and no trailing space, in the
     * set's iteration order. For example, {a 1, b 2} gives "a/1 b/2", and an empty set gives "".
     */
    private static String joinScopes(Set<ComponentInfo> components) {
        StringBuilder sb = new StringBuilder();
        Iterator<ComponentInfo> iterator = components.iterator();
        while (iterator.hasNext()) {
            ComponentInfo component = iterator.next();
            sb.append(component.getName()).append('/').append(component.getVersion());
            if (iterator.hasNext()) sb.append(' ');
        }
        return sb.toString();
    }
}

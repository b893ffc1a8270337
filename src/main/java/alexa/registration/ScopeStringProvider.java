/*
 * Produces one space-separated scope string from every ComponentInfo in the Firebase component
 * set, each written as name/version, followed by any scopes held in the ScopeRegistry singleton.
 * createComponent registers the factory that gathers that set.
 */
package alexa.registration;

import java.util.Iterator;
import java.util.Set;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public class ScopeStringProvider implements ScopeProvider {
    private final String scopes;
    private final ScopeRegistry source;

    /**
     * The component scopes are joined once here, while the registry scopes are re-read on every
     * scopeString call, so later registry additions still show up.
     */
    ScopeStringProvider(Set<ComponentInfo> components, ScopeRegistry source) {
        this.scopes = joinScopes(components);
        this.source = source;
    }

    @Override public String scopeString() {
        // The empty check keeps a trailing space off the result when the registry holds nothing.
        if (source.getScopes().isEmpty()) {
            return scopes;
        } else {
            return scopes + " " + joinScopes(source.getScopes());
        }
    }

    public static Component createComponent() {
        return Component.builder(ScopeProvider.class)
                .add(Dependency.setOf(ComponentInfo.class))
                .factory(e -> createInstance(e))
                .build();
    }

    private static ScopeProvider createInstance(ComponentContainer c) {
        return new ScopeStringProvider(c.setOf(ComponentInfo.class), ScopeRegistry.getInstance());
    }

    /**
     * The order of the output follows the set's iterator. For example, entries a with version 1
     * and b with version 2 give "a/1 b/2", and an empty set gives an empty string.
     */
    private static String joinScopes(Set<ComponentInfo> components) {
        StringBuilder sb = new StringBuilder();
        Iterator<ComponentInfo> iterator = components.iterator();
        while (iterator.hasNext()) {
            ComponentInfo component = iterator.next();
            sb.append(component.getName()).append('/').append(component.getVersion());
            // A space goes only between entries, never after the last one.
            if (iterator.hasNext()) sb.append(' ');
        }
        return sb.toString();
    }
}

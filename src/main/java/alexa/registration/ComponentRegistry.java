/*
 * Builds Firebase components that each add one ComponentInfo to the set collected under that
 * class. createFromStrings fixes both name and version up front. createWithMapper declares a
 * required Context dependency and computes the version from that Context only when the container
 * runs the factory.
 */
package alexa.registration;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Dependency;

public abstract class ComponentRegistry {
    public interface StringMapper {
        String map(Object ctx);
    }

    public static Component createFromStrings(String name, String version) {
        return Component.intoSet(ComponentInfo.create(name, version), ComponentInfo.class);
    }

    public static Component createWithMapper(final String name, final StringMapper staticVersion) {
        return Component.intoSetBuilder(ComponentInfo.class)
                .add(Dependency.required(Context.class))
                .factory(e -> buildFromContext(name, staticVersion, e))
                .build();
    }

    /**
     * The container supplies the Context declared as a required dependency, and the mapper turns
     * it into the version string.
     */
    private static ComponentInfo buildFromContext(String name, StringMapper mapper, ComponentContainer c) {
        return ComponentInfo.create(name, mapper.map(c.get(Context.class)));
    }
}

/*
 * Wraps each component of a Firebase ComponentRegistrar so that creating a named component runs
 * inside a trace section labelled with its name. processRegistrar returns a new list in the
 * registrar's order and passes components without a name through unchanged. runInTrace pushes the
 * section, calls the original factory with the container, and pops the section in a finally block,
 * so it closes even when the factory throws.
 */
package app.trace;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.ComponentRegistrar;
import com.google.firebase.components.ComponentRegistrarProcessor;
import com.google.firebase.tracing.FirebaseTrace;

import java.util.ArrayList;
import java.util.List;

public class TracingComponentRegistrar implements ComponentRegistrarProcessor {

    private static Object runInTrace(String name, Component component, ComponentContainer container) {
        try {
            FirebaseTrace.pushTrace(name);
            return component.getFactory().create(container);
        } finally {
            FirebaseTrace.popTrace();
        }
    }

    @Override
    public List<Component<?>> processRegistrar(final ComponentRegistrar registrar) {
        final List<Component<?>> wrappedComponents = new ArrayList<>();

        for (final Component<?> component : registrar.getComponents()) {
            final String name = component.getName();

            Component resolved = component;
            if (name != null) {
                // Named components get their factory wrapped in a trace section
                resolved = resolved.withFactory((container) -> runInTrace(name, component, container));
            }

            wrappedComponents.add(resolved);
        }

        return wrappedComponents;
    }
}

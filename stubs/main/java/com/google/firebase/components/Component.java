package com.google.firebase.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Firebase's Component (no Maven Central artifact): a provided interface, what it
 * depends on and the factory that makes it; "into set" components add to a set of that interface.
 * A component may carry a name; withFactory gives a copy that makes its instance another way.
 */
public final class Component<T> {

    private final Class<T> providedInterface;
    private final List<Dependency> dependencies;
    private final ComponentFactory<T> factory;
    private final boolean intoSet;
    private final String name;

    private Component(String name, Class<T> providedInterface, List<Dependency> dependencies, ComponentFactory<T> factory, boolean intoSet) {
        this.name = name;
        this.providedInterface = providedInterface;
        this.dependencies = Collections.unmodifiableList(dependencies);
        this.factory = factory;
        this.intoSet = intoSet;
    }

    public static <T> Builder<T> builder(Class<T> anInterface) {
        return new Builder<>(anInterface, false);
    }

    public static <T> Builder<T> intoSetBuilder(Class<T> anInterface) {
        return new Builder<>(anInterface, true);
    }

    public static <T> Component<T> intoSet(final T value, Class<T> anInterface) {
        return intoSetBuilder(anInterface).factory(container -> value).build();
    }

    public Class<T> getProvidedInterface() {
        return providedInterface;
    }

    public List<Dependency> getDependencies() {
        return dependencies;
    }

    public ComponentFactory<T> getFactory() {
        return factory;
    }

    public boolean isValue() {
        return intoSet;
    }

    public String getName() {
        return name;
    }

    public Component<T> withFactory(ComponentFactory<T> newFactory) {
        return new Component<>(name, providedInterface, dependencies, newFactory, intoSet);
    }

    public static final class Builder<T> {
        private final Class<T> providedInterface;
        private final boolean intoSet;
        private final List<Dependency> dependencies = new ArrayList<>();
        private ComponentFactory<T> factory;
        private String name;

        private Builder(Class<T> providedInterface, boolean intoSet) {
            this.providedInterface = providedInterface;
            this.intoSet = intoSet;
        }

        public Builder<T> name(String name) {
            this.name = name;
            return this;
        }

        public Builder<T> add(Dependency dependency) {
            dependencies.add(dependency);
            return this;
        }

        public Builder<T> factory(ComponentFactory<T> factory) {
            this.factory = factory;
            return this;
        }

        public Component<T> build() {
            if (factory == null) {
                throw new IllegalStateException("Missing factory");
            }
            return new Component<>(name, providedInterface, dependencies, factory, intoSet);
        }
    }
}

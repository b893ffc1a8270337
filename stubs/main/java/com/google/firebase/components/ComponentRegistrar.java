package com.google.firebase.components;

import java.util.List;

/**
 * Stand-in for Firebase's ComponentRegistrar (no Maven Central artifact): a source of components.
 */
public interface ComponentRegistrar {
    List<Component<?>> getComponents();
}

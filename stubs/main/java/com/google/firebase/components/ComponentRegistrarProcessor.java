package com.google.firebase.components;

import java.util.List;

/**
 * Stand-in for Firebase's ComponentRegistrarProcessor (no Maven Central artifact): turns a
 * registrar's components into the ones to register, for instance with decorated factories.
 */
public interface ComponentRegistrarProcessor {
    List<Component<?>> processRegistrar(ComponentRegistrar registrar);
}

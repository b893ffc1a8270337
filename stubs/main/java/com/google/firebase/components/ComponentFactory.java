package com.google.firebase.components;

/**
 * Stand-in for Firebase's ComponentFactory.
 */
public interface ComponentFactory<T> {
    T create(ComponentContainer container);
}

/*
 * Declares an abstract class with no fields or methods for subclasses to inherit.
 */
package com.solrovia.garrabex.speaker;

public abstract class SpeakerConfig {
}

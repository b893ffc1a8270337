/*
 * Declares an empty abstract class with no fields or methods.
 */
package com.solrovia.garrabex;

public abstract class GarraBexBase {
}

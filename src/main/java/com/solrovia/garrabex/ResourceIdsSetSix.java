/*
 * Declares an abstract class with no fields, so it holds nothing.
 */
package com.solrovia.garrabex;

public abstract class ResourceIdsSetSix {
}

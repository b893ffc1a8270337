/*
 * Declares an empty abstract holder with no fields, holding no ids.
 */
package com.solrovia.garrabex;

public abstract class ResourceIdsSetFour {
}

/*
 * Declares an empty abstract holder that has no fields and stores no ids.
 */
package com.solrovia.garrabex;

public abstract class ResourceIdsSetEight {
}

/*
 * Empty abstract base type with no fields or methods of its own.
 */
package com.solrovia.garrabex.sdk.amazon;

public abstract class AmazonBaseModel {
}

/*
 * Empty abstract base type with no members or behaviour of its own.
 */
package com.solrovia.garrabex.sdk.player;

public abstract class AbstractPlayer {

}

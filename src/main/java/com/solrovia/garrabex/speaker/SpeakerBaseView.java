/*
 * Empty abstract base type in the speaker package, with no members.
 */
package com.solrovia.garrabex.speaker;

public abstract class SpeakerBaseView {
}

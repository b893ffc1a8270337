/*
 * Declares an empty abstract base type with no members.
 */
package app.multidevice;

public abstract class SetupFragmentBase {
}

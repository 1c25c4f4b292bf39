/*
 * Stand-in for the "pocketx" toolkit's marker interface (not served): it marks the toolkit's own
 * screens and has no members.
 */
package ray.toolkit.pocketx.base;

public interface PocketxMarker {
}

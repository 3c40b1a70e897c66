/*
 * Declares no members; the interface only extends base.FunctionMarker.
 */
package app.functional;

public interface Resettable extends base.FunctionMarker {
}

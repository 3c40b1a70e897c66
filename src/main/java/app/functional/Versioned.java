/*
 * Declares no members; its only content is extending base.FunctionMarker.
 */
package app.functional;

public interface Versioned extends base.FunctionMarker {
}

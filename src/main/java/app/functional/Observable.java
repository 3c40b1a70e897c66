/*
 * Declares nothing itself and inherits only from base.FunctionMarker.
 */
package app.functional;

public interface Observable extends base.FunctionMarker {
}

/*
 * Contains no methods; it only extends the base.FunctionMarker interface.
 */
package app.functional;

public interface Sizable extends base.FunctionMarker {
}

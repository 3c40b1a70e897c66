/*
 * Declares nothing of its own beyond extending base.FunctionMarker.
 */
package app.functional;

public interface Sorter extends base.FunctionMarker {
}

/*
 * An empty interface that only extends base.FunctionMarker.
 */
package app.functional;

public interface Sortable extends base.FunctionMarker {
}

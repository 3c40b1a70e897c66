/*
 * Merges two Objects into one result through combine; extends base.FunctionMarker.
 */
package app.functional;

public interface Combiner extends base.FunctionMarker {

    Object combine(Object first, Object second);
}

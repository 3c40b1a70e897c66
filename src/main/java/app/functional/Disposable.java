/*
 * Empty interface whose whole content is extending base.FunctionMarker.
 */
package app.functional;

public interface Disposable extends base.FunctionMarker {
}

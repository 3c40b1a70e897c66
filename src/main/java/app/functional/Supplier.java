/*
 * Produces an Object on demand through a single no-argument get method.
 */
package app.functional;

public interface Supplier extends base.FunctionMarker {

    Object get();
}

/*
 * Maps one Object to another through transform; extends base.FunctionMarker.
 */
package app.functional;

public interface Transformer extends base.FunctionMarker {

    Object transform(Object data);
}

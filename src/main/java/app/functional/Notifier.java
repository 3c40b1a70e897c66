/*
 * Empty interface extending base.FunctionMarker, with no declared members.
 */
package app.functional;

public interface Notifier extends base.FunctionMarker {
}

package base;

/**
 * Common super-interface of the app.functional interfaces; it has no members.
 */
public interface FunctionMarker {
}

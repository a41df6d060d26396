/*
 * Empty class; it declares no fields or methods.
 */
package tv.evnono.fiesta.api.models;

public class EventUtils {
}

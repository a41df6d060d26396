/*
 * Declares an empty class with no fields or methods of its own.
 */
package tv.evnono.fiesta.live;

public class LivePlaceholder {
}

/*
 * Has no fields or methods, so an instance carries only its type.
 */
package tv.evnono.fiesta.event.room;

public class EmptyAck {
}

/*
 * Marker event that makes AccountEventHandler reload the friend list.
 */
package tv.evnono.fiesta.api.events;

public class FriendsChangedEvent {
}

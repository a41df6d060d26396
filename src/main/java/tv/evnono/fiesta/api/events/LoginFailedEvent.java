/*
 * Marker event posted when the online request for a resume event fails.
 */
package tv.evnono.fiesta.api.events;

public class LoginFailedEvent {
}

/*
 * Marker event that ends the heartbeat and MQTT, clears the account and opens login.
 */
package tv.evnono.fiesta.api.events;

public class LogoutEvent {
}

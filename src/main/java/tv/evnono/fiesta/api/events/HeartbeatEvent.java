/*
 * Marker event that makes AccountEventHandler send one heartbeat immediately.
 */
package tv.evnono.fiesta.api.events;

public class HeartbeatEvent {
}

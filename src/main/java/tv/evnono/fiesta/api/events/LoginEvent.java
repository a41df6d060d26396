/*
 * Marker event, posted after going online, that loads user data and connects MQTT.
 */
package tv.evnono.fiesta.api.events;

public class LoginEvent {
}

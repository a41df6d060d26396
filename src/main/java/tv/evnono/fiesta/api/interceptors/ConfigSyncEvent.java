/*
 * Marker event with no state; passing an instance to ConfigSync.syncConfig starts the config
 * fetch.
 */
package tv.evnono.fiesta.api.interceptors;

public class ConfigSyncEvent {
}

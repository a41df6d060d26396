/*
 * Three online states: offline, a pending online request, and online.
 */
package tv.evnono.fiesta.data.login;

public enum OnlineState {
    OFFLINE, ONLINE_REQUESTING, ONLINE
}

/*
 * Two stream modes, broadcast and trailer, with no further data.
 */
package tv.evnono.fiesta.data.login;

public enum StreamMode {
    BROADCAST,
    TRAILER
}

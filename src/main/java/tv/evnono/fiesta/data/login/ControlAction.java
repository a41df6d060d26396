/*
 * Names four control actions; the enum holds no data beyond its constants.
 */
package tv.evnono.fiesta.data.login;

public enum ControlAction {
    ALLOW,
    REJECT,
    SWITCH,
    CLOSE
}

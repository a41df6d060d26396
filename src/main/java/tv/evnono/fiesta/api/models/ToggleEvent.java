/*
 * Carries one on-or-off flag, fixed at construction since there is no setter.
 */
package tv.evnono.fiesta.api.models;

public class ToggleEvent {
    private boolean active;

    public ToggleEvent(boolean active) {
        this.active = active;
    }

    public boolean isActive() {
        return active;
    }
}

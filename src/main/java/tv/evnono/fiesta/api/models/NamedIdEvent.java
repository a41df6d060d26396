/*
 * Immutable pair of an id and a name.
 */
package tv.evnono.fiesta.api.models;

public class NamedIdEvent {
    final int id;
    final String name;

    public NamedIdEvent(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        // A null name comes back as an empty string, so callers never receive null.
        return name == null ? "" : name;
    }
}

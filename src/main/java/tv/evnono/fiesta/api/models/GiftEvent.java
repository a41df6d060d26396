/*
 * Names the item that EventHandler sends, by its pid, as a gift in the current room.
 */
package tv.evnono.fiesta.api.models;

import tv.evnono.fiesta.data.model.app.Item;

public class GiftEvent {
    Item item;

    public GiftEvent(Item item) {
        this.item = item;
    }

    public Item getItem() {
        return item;
    }
}

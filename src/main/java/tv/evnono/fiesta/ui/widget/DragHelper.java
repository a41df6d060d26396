package tv.evnono.fiesta.ui.widget;

/**
 * Dragging support for the live room's floating views. Only its callback type is used: the room
 * keeps a field of it for the board's transform and starts it unset.
 */
public class DragHelper {

    /**
     * Told about a dragged view's moves.
     */
    public interface Callback {
    }
}

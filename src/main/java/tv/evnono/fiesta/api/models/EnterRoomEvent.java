/*
 * Carries what EventHandler needs to enter a live room: the room, the context that starts the
 * living screen, whether the user is the host, and the mute choices. The host flag decides whether
 * entry first goes through the server.
 */
package tv.evnono.fiesta.api.models;

import android.content.Context;

import tv.evnono.fiesta.data.model.live.Room;

public class EnterRoomEvent {
    final boolean host;
    final Room room;
    final Context context;
    /**
     * Boxed values passed unchanged into EnterRoomRequest for a guest; the host path never reads
     * them.
     */
    final Boolean muteAudio, muteVideo;

    public EnterRoomEvent(boolean host, Context context, Room room, Boolean muteAudio, Boolean muteVideo) {
        this.host = host;
        this.room = room;
        this.context = context;
        this.muteAudio = muteAudio;
        this.muteVideo = muteVideo;
    }

    public Room getRoom() {
        return room;
    }

    public Context getContext() {
        return context;
    }

    public Boolean getMuteAudio() {
        return muteAudio;
    }

    public Boolean getMuteVideo() {
        return muteVideo;
    }

    public boolean isHost() {
        return host;
    }
}

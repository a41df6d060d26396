package tv.evnono.fiesta.api.models;

/**
 * An answer card opened in a room. The card id is kept as the room's token and the instance id as
 * its stream key, which the answer sheet page reads back.
 */
public class AnswerCardEvent {
    final String token;
    final String streamKey;
    final String roomId;

    public AnswerCardEvent(String cardId, String instanceId, String roomId) {
        // The card id is stored as token and the instance id as streamKey; the getters hand them
        // out under those names.
        this.token = cardId;
        this.streamKey = instanceId;
        this.roomId = roomId;
    }

    public String getToken() {
        return token;
    }

    public String getStreamKey() {
        return streamKey;
    }
}

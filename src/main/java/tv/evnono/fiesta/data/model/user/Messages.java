/*
 * One batch of messages with a timestamp; unlike each Message it holds, this class is not
 * Serializable.
 */
package tv.evnono.fiesta.data.model.user;

import java.util.List;

public class Messages {

    public long timestamp;
    public List<Message>  messageList;

}

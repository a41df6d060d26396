package tv.evnono.fiesta.common.header;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The headers and keys the stream push sends with its request, filled in by the live room before
 * capture starts: the headers in the order they are put, and the live and session keys.
 */
public class HeaderStore {
    /**
     * Made by the first getInstance call; every caller after that shares the same store.
     */
    private static HeaderStore instance;

    /**
     * Insertion order is kept, so headers go out in the order they were put; putting a name again
     * replaces its value but keeps its first position.
     */
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String liveKey;
    private String sessionKey;

    public static synchronized HeaderStore getInstance() {
        if (instance == null) {
            instance = new HeaderStore();
        }
        return instance;
    }

    /** The headers themselves; changes to the map are changes to the store. */
    public Map<String, String> headers() {
        return headers;
    }

    public void put(String name, String value) {
        headers.put(name, value);
    }

    public void setKeys(String liveKey, String sessionKey) {
        this.liveKey = liveKey;
        this.sessionKey = sessionKey;
    }

    public String getLiveKey() {
        return liveKey;
    }

    public String getSessionKey() {
        return sessionKey;
    }
}

/*
 * Contract for SDK results: onResult receives a JSON object whose "type" holds a TYPE_ value and
 * "state" a STATE_ value, plus an optional "msg" text.
 */
package tv.evnono.fiesta.sdk;

import org.json.JSONObject;

public interface Callback {

    void onResult(JSONObject data);

    int TYPE_LOGIN = 1;
    int TYPE_BROADCAST = 3;
    int TYPE_WATCH = 2;
    int STATE_FAILED = -1;
    int STATE_SUCCESS = 0;
    int STATE_PENDING = 1;
    int STATE_CANCELLED = 2;
    int STATE_TIMEOUT = 3;
    int STATE_UNKNOWN = 4;

    String STATUS_OK = "OK";
    String TYPE_KEY = "type";
    String STATE_KEY = "state";
    String MSG_KEY = "msg";
    String ROOM_KEY = "room";
    String ID_KEY = "id";
    String TITLE_KEY = "title";
    String COVER_KEY = "cover";
    String START_KEY = "start";
}

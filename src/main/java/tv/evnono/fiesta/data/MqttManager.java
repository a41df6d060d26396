/*
 * Keeps one MQTT connection to the app's message broker, keeps the list of topics the app wants,
 * and turns arriving messages into app events. initialize() must run before getInstance() returns
 * anything. connect() builds the client and connects asynchronously. Topics added with subscribe()
 * are remembered in subscribedTopics and replayed by resubscribeAll() after each connect or
 * reconnect. Each arriving message goes through onMessageArrived(), which routes it by the second
 * topic segment to handleUserMessage() or handleRoomMessage(). Those parse the payload and post a
 * typed event on one of two event buses.
 */
package tv.evnono.fiesta.data;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

import org.eclipse.paho.android.service.MqttAndroidClient;
import org.eclipse.paho.client.mqttv3.DisconnectedBufferOptions;
import org.eclipse.paho.client.mqttv3.IMqttActionListener;
import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.IMqttToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.MqttSecurityException;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.json.JSONObject;

import tv.evnono.fiesta.BuildConfig;
import tv.evnono.fiesta.rx.EventBus;
import tv.evnono.fiesta.config.AppConfig;
import tv.evnono.fiesta.event.RxEventBus;
import tv.evnono.fiesta.api.models.AnswerCardEvent;
import tv.evnono.fiesta.api.models.EventUtils;
import tv.evnono.fiesta.api.models.InviteEvent;
import tv.evnono.fiesta.event.room.AssociationApplyNotice;
import tv.evnono.fiesta.event.room.AssociationCloseNotice;
import tv.evnono.fiesta.event.room.AssociationReadyNotice;
import tv.evnono.fiesta.event.room.AssociationSwitchNotice;
import tv.evnono.fiesta.event.room.BanNotice;
import tv.evnono.fiesta.event.room.BinaryMessage;
import tv.evnono.fiesta.event.room.ContentNotice;
import tv.evnono.fiesta.event.room.EmptyAck;
import tv.evnono.fiesta.event.room.EmptyMarker;
import tv.evnono.fiesta.event.room.EmptyPayload;
import tv.evnono.fiesta.event.room.EmptySignal;
import tv.evnono.fiesta.event.room.EmptyToken;
import tv.evnono.fiesta.event.room.FlagBase;
import tv.evnono.fiesta.event.room.FlagWrapper;
import tv.evnono.fiesta.event.room.FlaggedNotice;
import tv.evnono.fiesta.event.room.GuestInfoHolder;
import tv.evnono.fiesta.event.room.JoinNotice;
import tv.evnono.fiesta.event.room.KickNotice;
import tv.evnono.fiesta.event.room.LeaveNotice;
import tv.evnono.fiesta.event.room.MuteNotice;
import tv.evnono.fiesta.event.room.NamedNotice;
import tv.evnono.fiesta.event.room.PresentNotice;
import tv.evnono.fiesta.event.room.ProductHolder;
import tv.evnono.fiesta.event.room.RoomEvent;
import tv.evnono.fiesta.event.room.TextHolder;
import tv.evnono.fiesta.event.room.TextUserNotice;
import tv.evnono.fiesta.event.room.TitleNotice;
import tv.evnono.fiesta.api.events.FriendsChangedEvent;
import tv.evnono.fiesta.api.events.HeartbeatEvent;
import tv.evnono.fiesta.network.http.HostResolver;
import tv.evnono.fiesta.data.model.live.InviteToRoom;
import tv.evnono.fiesta.data.model.live.Room;
import tv.evnono.fiesta.data.model.live.helper.GuestInfo;
import tv.evnono.fiesta.data.model.live.props.Present;
import tv.evnono.fiesta.data.model.live.shop.Product;
import tv.evnono.fiesta.data.model.user.User;

/**
 * Singleton: the only constructor is private and is called only from initialize(); all connection
 * and subscription state lives in the one instance.
 */
public final class MqttManager {

    private static final String LOG_TAG = "MQTT";

    private static final int PORT = 80;

	private static String brokerHost;
    /**
     * Chooses the broker host once per process from the build type; the "beta" build type gets its
     * own host. connect() only uses this value when HostResolver returns no address.
     */
    static
    {
    	if(BuildConfig.BUILD_TYPE.equals("beta"))
    	{
    		brokerHost = "203.0.113.10";
    	}
    	else
    	{
    		brokerHost = "mqtt.broker.example";
    	}
    }

    /**
     * Topic segment names. onMessageArrived() compares the second segment of an incoming topic
     * with USER_TOPIC, ROOM_TOPIC and BUCKET_TOPIC. The handlers compare the fourth segment with
     * the remaining names.
     */
    public static final String USER_TOPIC = "user";
    public static final String ROOM_TOPIC = "room";
    public static final String BUCKET_TOPIC = "bucket";
    public static final String ANDROID_TOPIC = "android";
    public static final String MESSAGE_TOPIC = "message";
    public static final String ACCESS_TOPIC = "access";
    public static final String GUEST_TOPIC = "guest";
    public static final String FRIEND_TOPIC = "friend";
    public static final String HEARTBEAT_TOPIC = "heartbeat";
    public static final String COMMENT_TOPIC = "comment";
    public static final String VOICE_TOPIC = "voice";
    public static final String PROPS_TOPIC = "props";
    public static final String LEAVE_TOPIC = "leave";
    public static final String ANSWER_CARD_TOPIC = "answercard";
    public static final String GOODS_TOPIC = "goods";

    public static final String LIVE_TOPIC = "live";
    public static final String CLOSE_TOPIC = "close";
    public static final String BREAK_TOPIC = "break";
    public static final String RECOVER_TOPIC = "recover";
    public static final String KICKOFF_TOPIC = "kickoff";
    public static final String SILENT_TOPIC = "silent";
    public static final String END_TOPIC = "end";
    public static final String VOICE_SWITCH_TOPIC = "voiceswitch";
    public static final String PIC_TOPIC = "pic";
    public static final String ASSOCIATION_TOPIC = "association";
    public static final String GUEST_INFO_TOPIC = "guestInfo";

    /**
     * Values expected in the fifth topic segment under the access, guest and association labels.
     */
    public static final String APPLY = "apply";
    public static final String ALLOW = "allow";
    public static final String REJECT = "reject";
    public static final String INVITE = "invite";

    /**
     * Values expected in the fifth segment of room guest topics; END is compared there, while
     * END_TOPIC is matched against the fourth segment.
     */
    public static final String START = "start";
    public static final String SUCCESS = "success";
    public static final String STOP = "stop";

    public static final String END = "end";

    /**
     * Fifth-segment values for room association topics.
     */
    public static final String READY = "ready";
    public static final String CLOSE = "close";
    public static final String SWITCH = "switch";

    public static final String UPLOAD = "upload";

    public static final String POINT = "point";

    /**
     * Fifth-segment values for room props topics. PUSH is checked in the sixth segment of user
     * android message topics.
     */
    public static final String COMMENT = "comment";
    public static final String VOICE = "voice";
    public static final String REDPACKAGE = "redpackge";
    public static final String PRESENT = "present";
    public static final String RECOMMEND = "recommend";
    public static final String PUSH = "push";

    /**
     * Topics the app wants, kept whether or not a client is connected, so they can be replayed on
     * connect. addSubscription() keeps the entries unique.
     */
    private ArrayList<String> subscribedTopics = new ArrayList<>();
    /**
     * Set by connect() and cleared by disconnect() or a failed connect. Its being non-null is what
     * isConnected() reports and what stops connect() from running twice.
     */
    private MqttAndroidClient mqttClient;
    private String keyStorePath;
    private Context context;
    private boolean useSsl = true;
    /**
     * Passed to setCleanSession; with false the broker is asked to keep session state for this
     * client id between connections.
     */
    private boolean cleanSession = false;
    private static MqttManager instance;

    /**
     * Synchronized and null-checked, so repeated calls keep the first Context and the first
     * instance.
     */
    public static synchronized void initialize(Context context) {
        if (instance == null)
            instance = new MqttManager(context);
    }

    /**
     * Returns null until initialize() has run.
     */
    public static MqttManager getInstance() {
        return instance;
    }

    private MqttManager(Context context) {
        this.context = context;
    }

    /**
     * True as soon as connect() has stored a client, even before the broker accepts it. After
     * disconnect() or a failed connect attempt it is false again.
     */
    public boolean isConnected() {
        return mqttClient != null;
    }

    /**
     * Connect to the broker.
     */
    public synchronized void connect() {
        // A second call while a client exists does nothing. Call disconnect() first to rebuild the
        // connection with new settings.
        if (mqttClient != null)
            return;

        MqttConnectOptions mqttConnectOptions = new MqttConnectOptions();

        // Uses the first resolved address. For example, with [A, B] the URI uses A, and with null
        // or an empty list it falls back to brokerHost.
        List<String> serverHosts = HostResolver.getInstance().resolve(brokerHost);
        String serverHost = serverHosts != null && !serverHosts.isEmpty() ? serverHosts.get(0) : brokerHost;

        // The Android id is the MQTT client id. Together with cleanSession false, this lets the
        // broker tie a stored session to this device.
        String androidId = DeviceInfo.getAndroidId();
        if (useSsl)
            Log.e("SSLConnection", "Doing an SSL Connect");
        String serverURI = (useSsl ? "ssl://" : "tcp://") + serverHost + ":" + PORT;
        MqttAndroidClient client =
            new MqttAndroidClient(context, serverURI, androidId, new MemoryPersistence());

        if (useSsl) {
            try {
                if (keyStorePath != null && !keyStorePath.equalsIgnoreCase("")) {
                    InputStream socketFactoryFile = new FileInputStream(keyStorePath);
                    SSLSocketFactory socketFactory = client.getSSLSocketFactory(socketFactoryFile, "KEYSTORE_PASSWORD");
                    mqttConnectOptions.setSocketFactory(socketFactory);
                }
            } catch (MqttSecurityException e) {
                Log.e(LOG_TAG, "MqttException Occured: ", e);
            } catch (FileNotFoundException e) {
                Log.e(LOG_TAG, "MqttException Occured: SSL Key file not found", e);
            }
        }

        String clientHandle = serverURI + androidId;
        String[] actionArgs = new String[1];
        actionArgs[0] = androidId;
        mqttConnectOptions.setMqttVersion(MqttConnectOptions.MQTT_VERSION_3_1_1);
        // With automatic reconnect, the Paho client reconnects by itself after a lost connection,
        // and connectComplete then gets reconnect true.
        mqttConnectOptions.setAutomaticReconnect(true);
        mqttConnectOptions.setCleanSession(cleanSession);
        mqttConnectOptions.setUserName("MQTT_USERNAME");
        mqttConnectOptions.setPassword("MQTT_PASSWORD".toCharArray());
        // Callbacks come from the Paho Android client. messageArrived hands every message to
        // onMessageArrived(), and exceptions thrown there propagate back to the client.
        client.setCallback(new MqttCallbackExtended() {
            @Override
            public void connectComplete(boolean reconnect, String serverURI) {
                // After the first connect, subscriptions are replayed in the connect listener's
                // onSuccess. After an automatic reconnect only this branch replays them.
                if (reconnect) {
                    if (AppConfig.logEnabled)
                        Log.d(LOG_TAG, "Reconnected to : " + serverURI);

                    // subscribe again to the remembered topics after reconnecting
                    resubscribeAll();
                } else {
                    if (AppConfig.logEnabled)
                        Log.d(LOG_TAG, "Connected to : " + serverURI);
                }
            }

            @Override
            public void connectionLost(Throwable cause) {
                if (AppConfig.logEnabled)
                    Log.d(LOG_TAG, "connection lost");
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) throws Exception {
                onMessageArrived(topic, message);
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
                if (AppConfig.logEnabled)
                    Log.d(LOG_TAG, "delivery complete");
            }
        });

        try {
            // Asynchronous: this call returns before the broker answers. mqttClient is assigned
            // below, and the listener reads it later.
            client.connect(mqttConnectOptions, null, new IMqttActionListener() {
                @Override
                public void onSuccess(IMqttToken asyncActionToken) {
                    // Skips the setup if disconnect() cleared the client while the connect was
                    // still pending.
                    if (mqttClient != null) {
                        // Keeps up to 5000 outgoing messages in memory while the connection is
                        // down, and drops the oldest once that limit is reached. The buffer is not
                        // persisted, so it is lost with the process.
                        DisconnectedBufferOptions disconnectedBufferOptions = new DisconnectedBufferOptions();
                        disconnectedBufferOptions.setBufferEnabled(true);
                        disconnectedBufferOptions.setBufferSize(5000);
                        disconnectedBufferOptions.setPersistBuffer(false);
                        disconnectedBufferOptions.setDeleteOldestMessages(true);
                        mqttClient.setBufferOpts(disconnectedBufferOptions);

                        resubscribeAll();
                    }
                }

                @Override
                public void onFailure(IMqttToken asyncActionToken, Throwable exception) {
                    // Not connected: the client is dropped, so isConnected() is false and the next
                    // connect() tries again; the remembered topics stay for it.
                    synchronized (MqttManager.this) {
                        // Only clears the field if it still holds this attempt's client. A late
                        // failure from an old attempt then cannot drop a newer client created by a
                        // later connect().
                        if (mqttClient == client) {
                            client.unregisterResources();
                            mqttClient = null;
                        }
                    }
                }
            });
        } catch (MqttException e) {
            if (AppConfig.logEnabled)
                Log.e(LOG_TAG, "MqttException Occured", e);
        }
        // The client is stored right after the connect request is issued, so a second connect()
        // made while this one is pending returns early.
        mqttClient = client;

        if (AppConfig.logEnabled)
            Log.d(LOG_TAG, "Mqtt client connected");
    }

    /**
     * Clears the remembered topics first, so a later connect() starts with no subscriptions.
     * mqttClient is nulled in finally, so even when unregister or disconnect throws, the next
     * connect() builds a fresh client.
     */
    public void disconnect() {
        try {
            subscribedTopics.clear();
            if (mqttClient != null) {
                mqttClient.unregisterResources();
                mqttClient.disconnect();
            }
        } catch (Exception e) {
            if (AppConfig.logEnabled)
                e.printStackTrace();
        } finally {
            mqttClient = null;
            if (AppConfig.logEnabled)
                Log.d(LOG_TAG, "Mqtt client disconnected");
        }
    }

    /**
     * Returns false for a duplicate and true when the topic was newly added; subscribe() uses this
     * to skip topics it already has.
     */
    private boolean addSubscription(@NonNull String topicStr) {
        for (String topic : subscribedTopics) {
            if (topicStr.equals(topic)) {
                return false;
            }
        }
        subscribedTopics.add(topicStr);
        return true;
    }

    /**
     * Does nothing if the topic is not in the list.
     */
    private void removeSubscription(@NonNull String topicStr) {
        for (String topic : subscribedTopics) {
            if (topicStr.equals(topic)) {
                subscribedTopics.remove(topicStr);
                // Leaving the for-each loop right after remove() is needed, because continuing to
                // iterate an ArrayList after changing it would throw
                // ConcurrentModificationException.
                break;
            }
        }
    }

    /**
     * Returns true whenever the topic is new to the list, even when no client is connected or the
     * broker call fails. The topic stays remembered in both cases, and resubscribeAll() sends it
     * on the next connect. A topic already in the list returns false and is not sent again here.
     */
    public boolean subscribe(String topicStr) {
        if (addSubscription(topicStr)) {
            if (mqttClient != null && mqttClient.isConnected()) {
                try {
                    // QoS 1: the broker delivers at least once, so the handlers can see a message
                    // twice.
                    mqttClient.subscribe(topicStr, 1);
                    if (AppConfig.logEnabled)
                        Log.d(LOG_TAG, String.format("subscribe topic : %s", topicStr));
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        Log.d(LOG_TAG, String.format("failed to subscribe topic : %s", topicStr));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Used only by resubscribeAll(); it only logs the result and never changes subscribedTopics.
     */
    private IMqttActionListener subscribeListener = new IMqttActionListener() {
        @Override
        public void onSuccess(IMqttToken token) {
            if (AppConfig.logEnabled) {
                StringBuilder messageBuilder = new StringBuilder();
                messageBuilder.append("success to subscribe topic : \r\n");
                String[] topics = token.getTopics();
                for (String topic : topics) {
                    messageBuilder.append(topic).append("\r\n");
                }
                Log.d(LOG_TAG, messageBuilder.toString());
            }
        }

        @Override
        public void onFailure(IMqttToken token, Throwable exception) {
            if (AppConfig.logEnabled)
                Log.d(LOG_TAG, String.format("fail to subscribe topic : %s", token.getException()));
        }
    };

    /**
     * The topic leaves the list even if the broker call fails. It returns true only when a client
     * existed and unsubscribe did not throw.
     */
    public boolean unsubscribe(String topicStr) {
        removeSubscription(topicStr);

        if (mqttClient != null) {
            try {
                mqttClient.unsubscribe(topicStr);
                return true;
            } catch (Exception e) {

            }
        }
        return false;
    }

    /**
     * Drops all room and bucket topics, both locally and at the broker, and keeps user topics.
     * Topics are matched by their "/room" or "/bucket" prefix.
     */
    public void unsubscribeRoomAndBucket() {
        // Walks from the end, so remove(i) never shifts an element that is still to be checked.
        // For example, with [a, b], removing index 1 leaves index 0 in place.
        for (int i = subscribedTopics.size() - 1; i >= 0; i--) {
            String topic = subscribedTopics.get(i);
            if (topic.startsWith("/room") || topic.startsWith("/bucket")) {
                if (mqttClient != null) {
                    try {
                        mqttClient.unsubscribe(topic);
                    } catch (Exception e) {

                    }
                }
                subscribedTopics.remove(i);
            }
        }
    }

    /**
     * Publishes at QoS 1 without the retained flag. With no client the message is silently
     * skipped, while the log line still reads as a publish without the "failed to" prefix.
     */
    public void publish(String topicStr, byte[] message) {
        StringBuilder logBuilder = new StringBuilder();
        if (mqttClient != null) {
            try {
                mqttClient.publish(topicStr, message, 1, false);
            } catch (Exception e) {
                logBuilder.append("failed to ");
            }
        }
        // new String(message) decodes the bytes with the platform default charset; that is only
        // for the log.
        logBuilder.append(String.format("publish on %s : %s", topicStr, new String(message)));
        if (AppConfig.logEnabled)
            Log.d(LOG_TAG, logBuilder.toString());
    }

    /**
     * Topics start with "/", so the first element of the split is empty. For example
     * "/room/42/comment" gives ["", "room", "42", "comment"], topicName is "room", and the room id
     * is in topics[2]. Topic names other than user, room and bucket are ignored.
     */
    public void onMessageArrived(String topicStr, MqttMessage message) throws Exception {
        if (AppConfig.logEnabled)
            Log.d(LOG_TAG, String.format("%s %s", topicStr, new String(message.getPayload(), "UTF-8")));
        String[] topics = topicStr.split("/");

        String topicName = topics[1];
        switch (topicName) {
            case USER_TOPIC:
                // 发给用户的消息
                handleUserMessage(topics, message);
                break;
            case ROOM_TOPIC:
            case BUCKET_TOPIC:
                // 发给房间和观众的消息
                handleRoomMessage(topics, message);
                break;
            default:
                break;
        }
    }

    /**
     * Expects "/user/<id>/<label>[/<sub>...]" and reads the label from topics[3]. Friend,
     * heartbeat and android push events go to EventBus, while access, guest and association events
     * go to RxEventBus.
     */
    private void handleUserMessage(String[] topics, MqttMessage message) {
        RxEventBus eventBus = RxEventBus.getInstance();
        String label = topics[3];
        switch (label) {
            case FRIEND_TOPIC:
                // 好友消息
                EventBus.getInstance().post(new FriendsChangedEvent());
                break;
            case ACCESS_TOPIC: {
                User user = User.parse(message.getPayload());
                if (user == null) {
                    if (AppConfig.logEnabled)
                        Log.d("TAG", "this message will discard");
                    if (AppConfig.logEnabled)
                        Toast.makeText(context, "MQTT消息内容与期望不符", Toast.LENGTH_SHORT).show();
                    break;
                }

                // The payload is parsed as a user before the sub-action is checked. An unknown
                // value in topics[4] posts nothing.
                switch (topics[4]) {
                    case REJECT:
                        eventBus.post(new RoomEvent(RoomEvent.RoomEventType.EVENT_REJECT_ROOM, user));
                        break;
                    case ALLOW:
                        eventBus.post(new RoomEvent(RoomEvent.RoomEventType.EVENT_ALLOW_ROOM, user));
                        break;
                    case APPLY:
                        eventBus.post(new RoomEvent(RoomEvent.RoomEventType.EVENT_APPLY_ROOM, user));
                        break;
                    case INVITE:
                        // The sixth segment is checked only when it exists. For example
                        // ".../access/invite/private" posts EVENT_INVITE_PRIVATE_ROOM, and
                        // ".../access/invite" posts EVENT_INVITE_ROOM.
                        if (topics.length >= 6 && topics[5].equals("private"))
                            eventBus.post(new RoomEvent(RoomEvent.RoomEventType.EVENT_INVITE_PRIVATE_ROOM, user));
                        else
                            eventBus.post(new RoomEvent(RoomEvent.RoomEventType.EVENT_INVITE_ROOM, user));
                        break;
                }
                break;
            }
            // Here the user sits under the "user" key of a JSON object, whereas the access branch
            // parses the whole payload as the user.
            case GUEST_TOPIC:
                try {
                    JSONObject obj = new JSONObject(new String(message.getPayload(), "UTF-8"));
                    User user = User.parse(obj.getString("user"));
                    eventBus.post(new JoinNotice(user));
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }
                break;
            case HEARTBEAT_TOPIC:
                EventBus.getInstance().post(new HeartbeatEvent());
                break;
            // Only the apply sub-action posts an event. A parse failure is caught and only logged.
            case ASSOCIATION_TOPIC:
                try {
                    User user = User.parse(new String(message.getPayload(), "UTF-8"));
                    switch (topics[4]) {
                        case APPLY:
                            eventBus.post(new AssociationApplyNotice(user));
                            break;
                    }

                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }
                break;
            case ANDROID_TOPIC:
                if (topics.length >= 5 && MESSAGE_TOPIC.equals(topics[4])) {
                    if (topics.length >= 6 && PUSH.equals(topics[5])) {
                        try {
                            // && binds tighter than ||, so this reads (flavor A and segment "xq")
                            // or (flavor B and segment "cch"). If topics[6] is missing, the
                            // out-of-bounds exception is caught below, and nothing is posted.
                            if (BuildConfig.FLAVOR.equals("fiesta") && topics[6].equals("xq") ||
                                    BuildConfig.FLAVOR.equals("rosenmontag") && topics[6].equals("cch")) {
                                InviteToRoom inviteToRoom =
                                        new Gson().fromJson(new String(message.getPayload(), "UTF-8"), InviteToRoom.class);

                                EventBus.getInstance().post(new InviteEvent(inviteToRoom));
                            }
                        } catch(Exception e) {
                            if(AppConfig.logEnabled)
                                e.printStackTrace();
                        }
                    }
                }
                break;
        }
    }

    /**
     * Drops any message whose room id is not the id of the room in LiveRoomState. Each branch
     * below sets at most one event, and it is posted once at the end. An event that stays null
     * means nothing is posted.
     */
    private void handleRoomMessage(String[] topics, MqttMessage message) {
        RxEventBus eventBus = RxEventBus.getInstance();

        try {
            // A bucket segment holds the room id before the first colon. For example "42:7" gives
            // "42". Without a colon, substring(0, -1) throws, and the message is dropped by the
            // catch below.
            String roomId = topics[1].equals(ROOM_TOPIC) ? topics[2] : topics[2].substring(0, topics[2].indexOf(':'));
            Room room = LiveRoomState.getInstance().getRoom();
            if (room == null || !room.getRoomId().equals(roomId)) {
                // we have no room, it is not in room now
                return;
            }
        } catch (Exception e) {
            // malformed topic, ignore the message
            return;
        }
        String label = topics[3];
        Object event = null;
        switch (label) {
            // A null user or a bad payload leaves event null, so nothing is posted.
            case ACCESS_TOPIC: {// 新用户进入房间的消息
                try {
                    JSONObject object = new JSONObject(new String(message.getPayload(), "UTF-8"));
                    User user = User.parse(object.getString("user"));
                    if (user == null) {
                        if (AppConfig.logEnabled)
                            Log.d("TAG", "this message will discard");
                        if (AppConfig.logEnabled)
                            Toast.makeText(context, "MQTT消息内容与期望不符", Toast.LENGTH_SHORT).show();
                        break;
                    }

                    event = new RoomEvent(RoomEvent.RoomEventType.EVENT_ENTER_ROOM, user);
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }

                break;
            }
            case BREAK_TOPIC: {
                event = new EmptyToken();
                break;
            }
            case RECOVER_TOPIC: {
                event = new EmptyAck();
                break;
            }
            case CLOSE_TOPIC: {
                event = new FlagWrapper(false);
                break;
            }
            case END_TOPIC: {
                event = new FlagWrapper(true);
                break;
            }
            // These labels share one payload form: a JSON object whose "user" key holds the user.
            // Any extra field is read from the same object.
            case COMMENT_TOPIC:
            case VOICE_TOPIC:
            case PROPS_TOPIC:
            case LEAVE_TOPIC:
            case SILENT_TOPIC:
            case KICKOFF_TOPIC:
            case GUEST_TOPIC:
                try {
                    JSONObject object = new JSONObject(new String(message.getPayload(), "UTF-8"));
                    User user = User.parse(object.getString("user"));

                    if (user == null) {
                        if (AppConfig.logEnabled)
                            Log.d("TAG", "this message will discard");
                        if (AppConfig.logEnabled)
                            Toast.makeText(context, "MQTT消息内容与期望不符", Toast.LENGTH_SHORT).show();
                        // Returns at once instead of breaking, so nothing is posted for these
                        // labels when the user cannot be parsed.
                        return;
                    }

                    switch (label) {
                        case LEAVE_TOPIC: {
                            event = new RoomEvent(RoomEvent.RoomEventType.EVENT_LEAVE_ROOM, user);
                            break;
                        }
                        case COMMENT_TOPIC: {
                            event = new FlaggedNotice(user, object.getString("comment"), false);
                            break;
                        }
                        case VOICE_TOPIC: {
                            event = new BinaryMessage(user, Base64.decode(object.getString("voice"), Base64.DEFAULT));
                            break;
                        }
                        case SILENT_TOPIC: {
                            event = new NamedNotice(topics[4], user);
                            break;
                        }
                        case PROPS_TOPIC: {
                            // The sub-action in topics[4] picks the event. Voice data is Base64
                            // text under "voice". The PresentNotice kind passed is 2 for a present
                            // and 1 for a red package.
                            switch (topics[4]) {
                                case VOICE: {
                                    event = new BinaryMessage(user, Base64.decode(object.getString("voice"), Base64.DEFAULT));
                                    break;
                                }
                                case COMMENT: {
                                    event = new FlaggedNotice(user, object.getString("comment"), true);
                                    break;
                                }
                                case PRESENT: {
                                    Present present = Present.parse(object.getString("present"));
                                    event = new PresentNotice(user, 2, present);
                                    break;
                                }
                                case REDPACKAGE: {
                                    event = new PresentNotice(user, 1);
                                    break;
                                }
                            }
                            break;
                        }
                        case KICKOFF_TOPIC: {
                            event = new KickNotice(user);
                            break;
                        }
                        case GUEST_TOPIC: {
                            // For invite, the text passed to TextUserNotice is topics[5]. If that
                            // segment is missing, the out-of-bounds exception is caught below, and
                            // nothing is posted.
                            switch (topics[4]) {
                                case INVITE: {
                                    event = new TextUserNotice(topics[5], user);
                                    break;
                                }
                                case START: {
                                    event = new BanNotice(user);
                                    break;
                                }
                                case SUCCESS: {
                                    event = new TitleNotice(user.getUserId());
                                    break;
                                }
                                case STOP: {
                                    event = new MuteNotice(user);
                                    break;
                                }
                                case END: {
                                    event = new LeaveNotice(user);
                                    break;
                                }
                            }
                            break;
                        }
                    }

                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }
                break;
            case LIVE_TOPIC: {
                event = new EmptyPayload();
                break;
            }
            case VOICE_SWITCH_TOPIC: {
                // parseBoolean gives true only for "true", in any case. For example "TRUE" gives
                // true, while "on" or "1" gives false.
                event = new FlagBase(Boolean.parseBoolean(topics[4]));
                break;
            }
            // Point expects a JSON object with a "name" field. Upload needs no payload. Any other
            // sub-action posts nothing.
            case PIC_TOPIC: {
                switch (topics[4]) {
                    case POINT: {
                        try {
                            JSONObject object = new JSONObject(new String(message.getPayload(), "UTF-8"));
                            String name = object.getString("name");
                            if (name != null) {
                                event = new TextHolder(name);
                            }
                        } catch (Exception e) {
                            if (AppConfig.logEnabled)
                                e.printStackTrace();
                        }
                        break;
                    }
                    case UPLOAD: {
                        event = new EmptyMarker();
                        break;
                    }
                }
                break;
            }
            // Each sub-action carries the same JSON field "uid", and the sub-action in topics[4]
            // decides which notice wraps it.
            case ASSOCIATION_TOPIC: {
                try {
                    JSONObject object = new JSONObject(new String(message.getPayload(), "UTF-8"));
                    String uid = object.getString("uid");
                    switch (topics[4]) {
                        case READY: {
                            event = new AssociationReadyNotice(uid);
                            break;
                        }
                        case CLOSE: {
                            event = new AssociationCloseNotice(uid);
                            break;
                        }
                        case SWITCH: {
                            event = new AssociationSwitchNotice(uid);
                            break;
                        }
                    }
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }
                break;
            }
            case GUEST_INFO_TOPIC: {
                try {
                    String responseJson = new String(message.getPayload(), "UTF-8");
                    GuestInfo guestInfo = GuestInfo.parse(responseJson);
                    event = new GuestInfoHolder(guestInfo);
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }
                break;
            }
            // A close sub-action posts EventUtils without reading the payload. Otherwise the
            // payload must hold "cardId", "instanceId" and "roomid", and a missing field drops the
            // message.
            case ANSWER_CARD_TOPIC: {
                if(topics.length >= 5 && topics[4].equals(CLOSE)) {
                    event = new EventUtils();
                    break;
                }

                try {
                    JSONObject object = new JSONObject(new String(message.getPayload(), "UTF-8"));
                    String cardId = object.getString("cardId");
                    String instanceId = object.getString("instanceId");
                    String roomid = object.getString("roomid");

                    event = new AnswerCardEvent(cardId, instanceId, roomid);
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }

                break;
            }
            // A close sub-action posts EmptySignal. Any other message is parsed by Gson as a whole
            // Product.
            case GOODS_TOPIC: {
                if(topics.length >= 5 && topics[4].equals(CLOSE)) {
                    event = new EmptySignal();
                    break;
                }

                try {
                    Product product = new Gson().fromJson(new String(message.getPayload(), "UTF-8"), Product.class);
                    event = new ProductHolder(product);
                } catch (Exception e) {
                    if (AppConfig.logEnabled)
                        e.printStackTrace();
                }
                break;
            }
        }


        // Every event built above goes to RxEventBus.
        if (event != null) {
            eventBus.post(event);
        }
    }

    /**
     * Subscribes every remembered topic at QoS 1, each through the shared logging listener. This
     * sends every entry again, including topics the broker session may already hold. Callers reach
     * it only after a connect, so mqttClient is expected to be set. A failure on one topic is
     * printed, and the loop goes on with the rest.
     */
    private void resubscribeAll() {
        for (String topic : subscribedTopics) {
            try {
                mqttClient.subscribe(topic, 1, null, subscribeListener);
            } catch (MqttException e) {
                e.printStackTrace();
            }
        }
    }
}

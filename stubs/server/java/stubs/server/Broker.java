/*
 * Part of the replacement server of the app's REST API for local runs and tests (see LiveHostServer):
 * the server's MQTT side. It publishes the room and user messages that the real server would send
 * (topics and payloads as MqttManager.onMessageArrived reads them) to the local mosquitto broker, and
 * hands the clients' "/post/..." messages (comments, voice) to the server to pass on to the room.
 * A broker that is absent or refuses is tolerated: messages are then dropped and logged.
 */
package stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.function.BiConsumer;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallbackExtended;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

/**
 * Publishing, connecting and handing over incoming post messages each run as tasks on one
 * single-threaded worker, so client, downUntil and warned are changed there, except in close. The
 * constructor queues a first connection attempt, and each publish calls ensureConnected. After a
 * failed connect, ensureConnected makes no new attempt for 5000 ms and logs the failure only once
 * until a connect succeeds. Paho runs on its own six-thread daemon pool, and an automatic
 * reconnect subscribes to the post topics again.
 */
final class Broker implements LiveHostServer.Publisher, MqttCallbackExtended {

    private static final String POST_TOPICS = "/post/#";

    private final String url;
    private final String user;
    private final String password;
    private final BiConsumer<String, byte[]> postHandler;
    private final ExecutorService worker = Executors.newSingleThreadExecutor(LiveHostServer.daemon("stubs-mqtt"));
    private final ScheduledExecutorService pahoThreads =
            Executors.newScheduledThreadPool(6, LiveHostServer.daemon("stubs-paho"));
    private MqttClient client;
    private long downUntil;
    private boolean warned;

    Broker(String url, String user, String password, BiConsumer<String, byte[]> postHandler) {
        this.url = url;
        this.user = user;
        this.password = password;
        this.postHandler = postHandler;
        worker.execute(this::ensureConnected);
    }

    @Override
    public void publish(final String topic, final String payload) {
        final byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        worker.execute(() -> {
            if (!ensureConnected()) {
                LiveHostServer.log("[mqtt] dropped (no broker) " + topic + " " + payload);
                return;
            }
            try {
                client.publish(topic, data, 1, false);
                LiveHostServer.log("[mqtt] " + topic + " " + payload);
            } catch (MqttException e) {
                LiveHostServer.log("[mqtt] failed " + topic + ": " + e.getMessage());
            }
        });
    }

    @Override
    public void close() {
        worker.shutdownNow();
        MqttClient c = client;
        client = null;
        if (c != null) {
            try {
                if (c.isConnected()) {
                    c.disconnect(500);
                }
                c.close(true);
            } catch (MqttException ignored) {
            }
        }
        pahoThreads.shutdownNow();
    }

    private boolean ensureConnected() {
        if (client != null && client.isConnected()) {
            return true;
        }
        if (System.currentTimeMillis() < downUntil) {
            return false;
        }
        try {
            if (client == null) {
                client = new MqttClient(url, "livehost-stubs-" + Long.toHexString(System.nanoTime()),
                        new MemoryPersistence(), pahoThreads);
                client.setCallback(this);
            }
            MqttConnectOptions options = new MqttConnectOptions();
            options.setUserName(user);
            options.setPassword(password.toCharArray());
            options.setCleanSession(true);
            options.setConnectionTimeout(3);
            options.setAutomaticReconnect(true);
            client.connect(options);
            client.subscribe(POST_TOPICS, 1);
            LiveHostServer.log("[mqtt] connected to " + url);
            warned = false;
            return true;
        } catch (MqttException e) {
            downUntil = System.currentTimeMillis() + 5000;
            if (!warned) {
                LiveHostServer.log("[mqtt] broker " + url + " not available (" + e.getMessage()
                        + "); messages are dropped until it is");
                warned = true;
            }
            return false;
        }
    }

    @Override
    public void connectComplete(boolean reconnect, String serverURI) {
        if (reconnect) {
            worker.execute(() -> {
                try {
                    client.subscribe(POST_TOPICS, 1);
                } catch (Exception ignored) {
                }
            });
        }
    }

    @Override
    public void connectionLost(Throwable cause) {
        LiveHostServer.log("[mqtt] connection lost: " + cause);
    }

    @Override
    public void messageArrived(final String topic, MqttMessage message) {
        final byte[] payload = message.getPayload();
        // Handled on the worker: publishing from Paho's callback thread would wait on itself.
        worker.execute(() -> postHandler.accept(topic, payload));
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
    }
}

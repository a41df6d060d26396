/*
 * Drives XQLiveSDK from outside the app, using only a plain Application and a plain Activity. The
 * MQTT service is bound by hand before init. Two users are then created through the login API, the
 * first of whom opens and starts a room. Every SDK call reports through one Callback that counts
 * its answers. Because the login answers arrive asynchronously, the test drains the main looper in
 * timed loops while it waits, and it reads the screens the SDK starts from the host activity's
 * shadow.
 */
package tv.evnono.fiesta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import java.util.Collections;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import org.eclipse.paho.android.service.MqttService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.LiveHostServer;
import tv.evnono.fiesta.data.model.CodeToken;
import tv.evnono.fiesta.data.model.Phone;
import tv.evnono.fiesta.data.model.login.PwdWithCode;
import tv.evnono.fiesta.network.http.ApiClient;
import tv.evnono.fiesta.sdk.Callback;
import tv.evnono.fiesta.sdk.XQLiveSDK;

/**
 * XQLiveSDK as another app uses it: init, login (a wrong and a right password), broadcast, watch, stop. The user is
 * registered first with the replacement server, and a second user opens and starts the room that is watched. Run:
 *   mvn -B test -Dtest=SdkExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class SdkExample {

    @BeforeClass
    public static void startServer() {
        LiveHostServer.start();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part that Robolectric leaves out: the service MqttAndroidClient binds.
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        // From here on, binding this component gets the binder of the service created above, so
        // the client's bind succeeds without a real system service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqtt.onBind(new Intent(app, MqttService.class)));
        // init must come before the ApiClient calls below, which are made right after it.
        XQLiveSDK.init(app);
        // The uid returned by register is also used as the room id: createRoom and startLive take
        // it, and watch is later given it.
        String room = register("13800000008", "secret2");
        // RequestBody.create takes the media type first and then the text. The title goes as a
        // text/plain multipart part keyed "title".
        ApiClient.getLiveApi().createRoom(room, null, Collections.singletonMap("title",
                RequestBody.create(MediaType.parse("text/plain"), "Second user's room"))).blockingFirst();
        // Starting the room is what lets watch find a live room.
        ApiClient.getLiveApi().startLive(room).blockingFirst();
        // This is the user who logs in below. Only its password "secret1" matches, so the "wrong"
        // login should produce an error answer.
        register("13800000009", "secret1");

        // A one-element array, because the lambda can only capture effectively final locals but
        // still has to count.
        final int[] answers = {0};
        Callback print = data -> {
            answers[0]++;
            System.out.println("SDK result: " + data);
        };
        XQLiveSDK.login("13800000009", "wrong", print);
        XQLiveSDK.login("13800000009", "secret1", print);
        // Waits until both logins have answered or 10 seconds pass. Each turn drains the main
        // looper, where answers can be posted, then sleeps 20 ms so background threads can
        // progress.
        for (long end = System.currentTimeMillis() + 10000; answers[0] < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        // A bare Activity stands in for the calling app. Whatever it starts is recorded on its
        // shadow.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XQLiveSDK.broadcast(host, print);
        // This reads the started intent right away, so broadcast has to start its screen
        // synchronously. getNextStartedActivity also removes the intent from the queue, so the
        // next read sees only later starts.
        System.out.println("Screen started: " + shadowOf(host).getNextStartedActivity().getComponent().getShortClassName());
        XQLiveSDK.watch(host, room, print);
        Intent watching = null;
        // watch starts its screen only after asynchronous work, so the loop polls for up to 10
        // seconds while draining the main looper.
        for (long end = System.currentTimeMillis() + 10000; watching == null && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            watching = shadowOf(host).getNextStartedActivity();
            Thread.sleep(20);
        }
        System.out.println("Screen started: " + watching.getComponent().getShortClassName() + " (room " + room + ")");
        XQLiveSDK.stop();
    }

    /** Registers a user with the replacement server; returns the uid. */
    private static String register(String phone, String password) {
        // Registration takes two steps: the phone number gets a token, then the token plus the
        // code the server issued for that phone and the password give the account's uid.
        CodeToken token = ApiClient.getLoginApi().register(new Phone(phone)).blockingFirst();
        return ApiClient.getLoginApi().register(token.token,
                new PwdWithCode(LiveHostServer.lastCode(phone), password)).blockingFirst().uid;
    }
}

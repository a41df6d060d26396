package tv.evnono.fiesta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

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
 * XQLiveSDK as another app uses it: init, login (a wrong and a right password), broadcast, stop. The user is
 * registered first with the replacement server. Run:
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
        XQLiveSDK.init(app);
        CodeToken token = ApiClient.getLoginApi().register(new Phone("13800000009")).blockingFirst();
        ApiClient.getLoginApi().register(token.token,
                new PwdWithCode(LiveHostServer.lastCode("13800000009"), "secret1")).blockingFirst();

        final int[] answers = {0};
        Callback print = data -> {
            answers[0]++;
            System.out.println("SDK result: " + data);
        };
        XQLiveSDK.login("13800000009", "wrong", print);
        XQLiveSDK.login("13800000009", "secret1", print);
        for (long end = System.currentTimeMillis() + 10000; answers[0] < 2 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        XQLiveSDK.broadcast(host, print);
        System.out.println("Screen started: " + shadowOf(host).getNextStartedActivity().getComponent().getShortClassName());
        XQLiveSDK.stop();
    }
}

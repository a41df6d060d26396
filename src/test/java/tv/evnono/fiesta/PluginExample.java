/*
 * Runs plugin actions the way Cordova would, but in a Robolectric test. The server is started
 * once, and MainActivity is launched from the app's launch intent. After that, each action goes
 * through execute, which builds a new XQLivePlugin and CallbackContext for it. The main looper is
 * drained before the answer is read, so anything posted to the main thread has already run by the
 * time the line is printed.
 */
package tv.evnono.fiesta;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import org.apache.cordova.CallbackContext;
import org.json.JSONArray;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import stubs.server.LiveHostServer;

/**
 * Does Cordova's part for XQLivePlugin: with MainActivity running, calls execute with an action name and JSON
 * arguments and prints the callback's answer. Run one action:
 *   mvn -B test -Dtest=PluginExample -Dsurefire.failIfNoSpecifiedTests=false -Daction=setProperty -Dargs='["k",42]'
 * or, without -Daction, a few in a row.
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PluginExample {

    @BeforeClass
    public static void startServer() {
        // Runs once, before the activity is built, so the server is already up for everything
        // run() does.
        LiveHostServer.start();
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Builds MainActivity from the package's launch intent, as a launcher would, and takes it
        // through setup() so that it is running before any plugin action.
        Robolectric.buildActivity(MainActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        if (System.getProperty("action") != null) {
            // When -Dargs is missing, the default "[]" gives the action an empty argument array.
            execute(System.getProperty("action"), System.getProperty("args", "[]"));
        } else {
            // Writes a key and reads it back, then reads a key that was never written, so both the
            // stored and the missing case get printed.
            execute("setProperty", "[\"greeting\", \"hello\"]");
            execute("getProperty", "[\"greeting\"]");
            execute("getProperty", "[\"missing\"]");
            execute("live", "[]");
            execute("token", "[\"my-token\"]");
        }
    }

    static void execute(String action, String args) throws Exception {
        // There is no web view behind this callback (null). Its id is only a label.
        CallbackContext callback = new CallbackContext("XQLivePlugin1", null);
        boolean known = new XQLivePlugin().execute(action, new JSONArray(args), callback);
        // Runs everything queued on the main looper, so an answer the plugin posts there is in the
        // callback before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // There are three outcomes. false from execute means the action is unknown, and a null
        // result means nothing has answered yet. Otherwise status 1 (Cordova's OK) prints OK and
        // any other status prints ERROR, each followed by the message.
        System.out.println(action + " " + args + " -> " + (!known ? "invalid action"
                : callback.getResult() == null ? "(no answer yet)"
                : (callback.getResult().getStatus() == 1 ? "OK " : "ERROR ") + callback.getResult().getMessage()));
    }
}

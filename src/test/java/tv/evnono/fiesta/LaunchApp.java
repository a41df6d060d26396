/*
 * Boots the app under Robolectric against the stub host server and keeps feeding the main looper
 * until it has been quiet for three seconds. Paho's MqttService is created by hand and its binder
 * is registered with the shadow application, so the client's bindService reaches a real service.
 * Each loop pass runs queued main-thread work and then takes the next started intent. A permission
 * request is granted and answered as if the user allowed it. An explicit intent replaces the
 * current screen, and each of these events restarts the quiet window.
 */
package tv.evnono.fiesta;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.eclipse.paho.android.service.MqttService;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;

import stubs.server.LiveHostServer;

/**
 * Starts the app under Robolectric: XQApp from the manifest, the launcher activity from the launch intent, then
 * drives the main looper as Android would, answering the permission request as the system does when the user
 * allows it and opening each screen the app starts. Prints what the last screen shows and saves its screenshot
 * to target/screenshot.png. Run: mvn -B test -Dtest=LaunchApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {

    /**
     * Static and run once before any test in the class, so the server is up before the first
     * activity is built.
     */
    @BeforeClass
    public static void startServer() {
        LiveHostServer.start();
    }

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The host's part that Robolectric leaves out: the service MqttAndroidClient binds.
        MqttService mqtt = Robolectric.setupService(MqttService.class);
        // Without this mapping, bindService to that component would find nothing, because
        // Robolectric does not start services on its own.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, MqttService.class),
                mqtt.onBind(new Intent(app, MqttService.class)));

        Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
        // quietSince moves forward on every permission answer or new screen, so the loop ends only
        // after 3000 ms with neither; for example, a request at 2.9 s restarts the full window.
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            // idle() runs everything posted to the main looper, so the current screen's queued
            // work has started its activities before the intent queue is read.
            shadowOf(Looper.getMainLooper()).idle();
            // getNextStartedActivity removes the intent from the queue, so each intent is handled
            // once and intents that match neither branch are dropped.
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(next.getAction())) {
                String[] names = next.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
                shadowOf(app).grantPermissions(names);
                System.out.println("Permission asked and allowed: " + String.join(", ", names));
                // new int[names.length] is all zeros, which is PERMISSION_GRANTED, so every
                // requested name is reported as granted.
                shadowOf(screen).receiveResult(next, Activity.RESULT_OK, new Intent()
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[names.length]));
                quietSince = System.currentTimeMillis();
            } else if (next != null && next.getComponent() != null) {
                screen = open(next);
                quietSince = System.currentTimeMillis();
            }
            // The pause gives background threads such as network and MQTT time to post their
            // results between idle passes.
            Thread.sleep(20);
        }

        View root = screen.getWindow().getDecorView();
        System.out.println("Screen: " + screen.getClass().getSimpleName());
        printTexts(root);
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect; the target directory
            // must exist, or FileOutputStream throws.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
    }

    private static Activity open(Intent intent) throws Exception {
        System.out.println("Opening " + intent.getComponent().getShortClassName());
        // asSubclass throws ClassCastException if the intent names a class that is not an
        // Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() drives the new activity through create, start, resume and visible; the previous
        // screen is left as it is, not paused or destroyed.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void printTexts(View view) {
        // isShown is false if this view or any ancestor is not visible, so a hidden subtree is
        // skipped as a whole.
        if (!view.isShown()) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // The hint is printed, in brackets, only when the text is empty.
            if (text.length() > 0) System.out.println("  " + text.getText());
            else if (text.getHint() != null) System.out.println("  [" + text.getHint() + "]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}

/*
 * Hosts the Cordova web view and decides, from update results and session callbacks, whether to
 * open the login screen or load the launch page. onCreate attaches itself to XQApp as the bridge
 * target, registers on the default EventBus for update events and asks for the phone-state
 * permission. A session refresh through XQApp starts only once an update result has arrived and
 * the permission callback has run, whichever comes second. The bridge callbacks set needLogin and
 * statusKnown together, and checkLoginAndLoad turns them into either LoginActivity or a single
 * page load; onDestroy unregisters and detaches so nothing calls back afterwards.
 */
package tv.evnono.fiesta;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.nordnetab.chcp.main.events.NothingToUpdateEvent;
import com.nordnetab.chcp.main.events.URLRedirectEvent;
import com.nordnetab.chcp.main.events.UpdateDownloadErrorEvent;
import com.nordnetab.chcp.main.events.UpdateInstallationErrorEvent;
import com.tbruyelle.rxpermissions2.RxPermissions;

import io.reactivex.functions.Consumer;

import org.apache.cordova.CordovaActivity;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import tv.evnono.fiesta.ui.activity.LoginActivity;

public class MainActivity extends CordovaActivity implements XQCordovaPlugin {
    /**
     * Set by the first update-finished event only; together with permissionGranted it gates the
     * single refreshLogin call.
     */
    boolean updateHandled = false;
    /**
     * Written together with statusKnown by each bridge callback; checkLoginAndLoad ignores
     * needLogin until statusKnown is true, and onLogout clears statusKnown again.
     */
    boolean needLogin = true;
    boolean statusKnown = false;
    /**
     * Keeps checkLoginAndLoad from loading the page twice: set before the load is posted, reset
     * only by onLogout.
     */
    boolean pageLoaded = false;
    boolean permissionGranted = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Attached before super.onCreate, so XQApp.getCurrentActivity already returns this
        // activity once the Cordova setup runs.
        XQApp.attachPlugin(this);
        super.onCreate(savedInstanceState);
        getWindow().setFormat(PixelFormat.TRANSLUCENT);
        // Must be registered before any update event is posted, or the onEvent handlers below
        // never fire and no refresh starts.
        EventBus.getDefault().register(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestPhoneStatePermission();
        } else {
            // Below API 23 there is no runtime prompt, so the permission half of the refresh gate
            // counts as passed.
            permissionGranted = true;
        }
        // This first load does not set pageLoaded, so a later successful status check loads
        // launchUrl again, picking up any URL set by a redirect event.
        loadUrl(launchUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity resumes after this: onResume forwards its push event.
        setIntent(intent);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void requestPhoneStatePermission(){
        new RxPermissions(this)
                .request(Manifest.permission.READ_PHONE_STATE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean aBoolean) throws Exception {
                        // Set whatever the Boolean is, so a refusal also lets the refresh go
                        // ahead.
                        permissionGranted = true;
                        // If the update result came first, onUpdateFinished skipped the refresh
                        // and it happens here instead.
                        if (updateHandled) {
                            XQApp.refreshLogin();
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Intent intent = this.getIntent();
        // Push events arriving with the launch or a new intent are forwarded once, when the
        // activity is in front; PluginBridge holds them until the app is online.
        if (intent.hasExtra("key_push_event")) {
            XQApp.sendEvent(intent.getSerializableExtra("key_push_event"));
            // Removing the extra keeps later resumes with the same intent from forwarding the
            // event again.
            intent.removeExtra("key_push_event");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
        // Disposes the bridge, so later refreshLogin, sendEvent and sendJs calls through XQApp do
        // nothing.
        XQApp.attachPlugin(null);
    }

    @Subscribe
    public void onEvent(NothingToUpdateEvent e) {
        onUpdateFinished();
    }

    @Subscribe
    public void onEvent(UpdateInstallationErrorEvent e) {
        onUpdateFinished();
    }

    @Subscribe
    public void onEvent(UpdateDownloadErrorEvent e) {
        onUpdateFinished();
    }

    @Subscribe
    public void onEvent(URLRedirectEvent e) {
        // Only replaces the field; the new URL is used at the next loadUrl(launchUrl) in
        // checkLoginAndLoad.
        launchUrl = e.getUrl();
    }

    /**
     * Example: update result first with permission pending sets updateHandled and skips the
     * refresh, then the permission callback sees it and refreshes; in the reverse order the
     * refresh runs here. Repeated update events are ignored.
     */
    private void onUpdateFinished() {
        if (!updateHandled) {
            updateHandled = true;
            if (permissionGranted) XQApp.refreshLogin();
        }
    }

    /**
     * Example: onRefreshFailed sets needLogin, so each call opens LoginActivity;
     * onRefreshCompleted clears web user data on every call but loads the page only the first
     * time.
     */
    private void checkLoginAndLoad() {
        if (!statusKnown) {
            return;
        }
        if (needLogin) {
            Log.d("DEBUG", "call login from needLogin");
            LoginActivity.start(this);
        } else {
            XQApp.clearUserData();
            if (pageLoaded) {
                return;
            }
            pageLoaded = true;
            // The bridge's EventBus subscription sets no scheduler, so these callbacks may arrive
            // off the main thread; the load is posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    loadUrl(launchUrl);
                }
            });
        }
    }

    @Override
    public void runJs(String js) {
        // The string is handed to the web view's loadUrl unchanged, so callers must pass a form
        // that loadUrl runs as script, such as a javascript: URL.
        appView.loadUrl(js);
    }

    @Override
    public void onRefreshCompleted() {
        needLogin = false;
        statusKnown = true;
        checkLoginAndLoad();
    }

    @Override
    public void onRefreshFailed() {
        needLogin = true;
        statusKnown = true;
        checkLoginAndLoad();
    }

    @Override
    public void onOnlineCompleted() {
        needLogin = false;
        statusKnown = true;
        checkLoginAndLoad();
    }

    @Override
    public void onOnlineFailed() {
        needLogin = true;
        statusKnown = true;
        checkLoginAndLoad();
    }

    @Override
    public void onLogout() {
        // Only resets state: nothing is shown or loaded until a later callback makes the status
        // known again.
        pageLoaded = false;
        needLogin = true;
        statusKnown = false;
    }

    @Override
    public void onLoginFailed() {
        needLogin = true;
        statusKnown = true;
        checkLoginAndLoad();
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}

/*
 * Callbacks through which PluginBridge drives the host activity's script and session state.
 */
package tv.evnono.fiesta;

public interface XQCordovaPlugin {
    void runJs(String js);
    void onRefreshCompleted();
    void onRefreshFailed();
    void onOnlineCompleted();
    void onOnlineFailed();
    void onLogout();
    void onLoginFailed();
}

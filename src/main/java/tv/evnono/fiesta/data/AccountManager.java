package tv.evnono.fiesta.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.gson.Gson;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import tv.evnono.fiesta.XQApp;
import tv.evnono.fiesta.data.login.LoginType;
import tv.evnono.fiesta.data.model.payment.Account;
import tv.evnono.fiesta.data.model.user.Friend;
import tv.evnono.fiesta.data.model.user.User;
import tv.evnono.fiesta.social.data.login.SnsLoginToken;

/**
 * The signed-in account: user id, authorization, login type, sns token and user profile are kept
 * in preferences so a restart can go online again; accounts, friends, the auth code token and the
 * extras live only in memory. The web pages read the same session from their localStorage
 * ("xq.d", "xq.uid", "xq.user", "xq.a"), which the script builders and notify methods fill.
 */
public class AccountManager {

    /**
     * File and key names of what earlier runs stored; renaming any of them loses that state on the
     * next start.
     */
    private static final String PREFS_NAME = "account";
    private static final String KEY_UID = "uid";
    private static final String KEY_AUTHORIZATION = "authorization";
    private static final String KEY_LOGIN_TYPE = "login_type";
    private static final String KEY_USER = "user";
    private static final String KEY_SNS_TOKEN = "sns_token";

    private static AccountManager instance;

    private final SharedPreferences prefs;

    private String userId;
    private String authorization;
    private LoginType loginType;
    private SnsLoginToken snsToken;
    private User user;
    private String codeToken;
    /**
     * Zero-balance accounts of both types from the start, so the getters have an account before
     * the server loads one.
     */
    private Account primaryAccount = new Account(Account.ACCOUNT_TYPE_CONSUMER);
    private Account secondaryAccount = new Account(Account.ACCOUNT_TYPE_INCOME);
    private List<Friend> friends = new ArrayList<>();
    private final Map<String, String> extras = new HashMap<>();

    /**
     * Only the first call creates the manager, reading back what an earlier run stored.
     */
    public static synchronized void init(Context context) {
        if (instance == null) {
            instance = new AccountManager(context.getApplicationContext());
        }
    }

    /**
     * Returns null until init has run.
     */
    public static AccountManager getInstance() {
        return instance;
    }

    private AccountManager(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        userId = prefs.getString(KEY_UID, null);
        authorization = prefs.getString(KEY_AUTHORIZATION, null);
        // When fromValue gives null for the stored int, the type falls back to NONE, as on a first
        // run.
        LoginType storedType = LoginType.fromValue(prefs.getInt(KEY_LOGIN_TYPE, LoginType.NONE.getValue()));
        loginType = storedType != null ? storedType : LoginType.NONE;
        user = User.parse(prefs.getString(KEY_USER, null));
        // The sns token is stored as Base64 of its Java serialization; a stored value that fails
        // to read back gives null.
        snsToken = readSnsToken(prefs.getString(KEY_SNS_TOKEN, null));
    }

    public synchronized String getUserId() {
        return userId;
    }

    public synchronized void setUid(String uid) {
        this.userId = uid;
        // apply updates the preferences in memory at once and writes to disk in the background.
        prefs.edit().putString(KEY_UID, uid).apply();
    }

    public synchronized boolean isLoggedIn() {
        // Only the user id decides this; the authorization may still be null.
        return userId != null;
    }

    /**
     * The authorization sent with each request; null until the server gave one.
     */
    public synchronized String getAuthorization() {
        return authorization;
    }

    /**
     * The authorization for text that is built around it (scripts, stream signatures): empty
     * instead of null.
     */
    public synchronized String getAuthorizationOrEmpty() {
        return authorization != null ? authorization : "";
    }

    public synchronized void setAuthorization(String authorization) {
        this.authorization = authorization;
        prefs.edit().putString(KEY_AUTHORIZATION, authorization).apply();
    }

    /**
     * A token handed in from outside after a login (the web page's, through XQApp.ut) becomes the
     * authorization of the following requests.
     */
    public void handleLoginResponse(String token) {
        setAuthorization(token);
    }

    public synchronized LoginType getLoginType() {
        return loginType;
    }

    public synchronized void setLoginType(LoginType loginType) {
        this.loginType = loginType;
        // Stored as its int value and read back through LoginType.fromValue.
        prefs.edit().putInt(KEY_LOGIN_TYPE, loginType.getValue()).apply();
    }

    public synchronized SnsLoginToken getSnsToken() {
        return snsToken;
    }

    public synchronized void setSnsToken(SnsLoginToken snsToken) {
        this.snsToken = snsToken;
        // When serializing fails, null is stored, while the field still holds the token for this
        // run.
        prefs.edit().putString(KEY_SNS_TOKEN, writeSnsToken(snsToken)).apply();
    }

    public synchronized User getUser() {
        return user;
    }

    public synchronized void setUser(User user) {
        this.user = user;
        // A null user stores null, which removes the key, so the next start reads no user.
        prefs.edit().putString(KEY_USER, user != null ? new Gson().toJson(user) : null).apply();
    }

    /**
     * The token of the last auth code request, which the following code login, register or
     * password change sends back.
     */
    public synchronized String getCodeToken() {
        return codeToken;
    }

    public synchronized void setCodeToken(String codeToken) {
        this.codeToken = codeToken;
    }

    /**
     * The consumer account (type 1), which pays for props; a zero balance until it is loaded.
     */
    public synchronized Account getPrimaryAccount() {
        return primaryAccount;
    }

    public synchronized Account getAccount() {
        // The same account as getPrimaryAccount.
        return primaryAccount;
    }

    public synchronized void setPrimaryAccount(Account account) {
        // Kept in memory only; a restart starts again from a zero-balance account.
        this.primaryAccount = account;
    }

    /**
     * The income account (type 2).
     */
    public synchronized void setSecondaryAccount(Account account) {
        this.secondaryAccount = account;
    }

    public synchronized List<Friend> getFriends() {
        // The list itself is returned; changes to it change the stored friends.
        return friends;
    }

    public synchronized void setFriends(List<Friend> friends) {
        this.friends = friends;
    }

    public synchronized void putExtra(String key, String value) {
        extras.put(key, value);
    }

    /**
     * Null when nothing is stored under the key.
     */
    public synchronized String getExtra(String key) {
        return extras.get(key);
    }

    public synchronized void removeExtra(String key) {
        extras.remove(key);
    }

    /**
     * Forgets the signed-in account, in memory and in preferences.
     */
    public synchronized void clear() {
        userId = null;
        authorization = null;
        // NONE rather than null, matching what a first run reads back.
        loginType = LoginType.NONE;
        snsToken = null;
        user = null;
        codeToken = null;
        // New objects instead of null, so callers still get an account and a list after sign-out.
        primaryAccount = new Account(Account.ACCOUNT_TYPE_CONSUMER);
        secondaryAccount = new Account(Account.ACCOUNT_TYPE_INCOME);
        friends = new ArrayList<>();
        extras.clear();
        // Removes every key in the "account" file, not only the five written above.
        prefs.edit().clear().apply();
    }

    /**
     * Script lines that put the device id, the user id and the user into the page's
     * localStorage; as a "javascript:" url when asUrl is set, else for a script element.
     */
    public synchronized String buildLocalStorageScript(boolean asUrl) {
        StringBuilder script = new StringBuilder();
        if (asUrl) {
            // With the prefix the text can be loaded as a url; without it the lines go into a
            // script element as they are.
            script.append("javascript:");
        }
        // Each value is JSON first: a null user id becomes the text null, and a uid abc is stored
        // as "abc", quotes included.
        script.append(setItemLine("xq.d", new Gson().toJson(DeviceInfo.getAndroidId())))
                .append(setItemLine("xq.uid", new Gson().toJson(userId)))
                .append(setItemLine("xq.user", new Gson().toJson(user)));
        return script.toString();
    }

    /**
     * The script line that puts the authorization into the page's localStorage.
     */
    public synchronized String buildAuthScript() {
        // With no authorization the stored value is "" (two quote marks), not null.
        return setItemLine("xq.a", new Gson().toJson(getAuthorizationOrEmpty()));
    }

    /**
     * Gives the current page the authorization.
     */
    public void notifyWebAuthRefresh() {
        // The prefix is added here because buildAuthScript returns a bare line.
        XQApp.sendJs("javascript:" + buildAuthScript());
    }

    /**
     * Gives the current page the device id, user id and user.
     */
    public void notifyWebUserRefresh() {
        XQApp.sendJs(buildLocalStorageScript(true));
    }

    /**
     * The page stores JSON text under each key, so the value is JSON, written as a JS string.
     */
    private static String setItemLine(String key, String json) {
        // Backslashes are escaped first, so the ones added for quotes and newlines are not
        // doubled; the JSON "a" is written as \"a\".
        return String.format("window.localStorage.setItem(\"%s\", \"%s\");\n", key,
                json.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n"));
    }

    private static String writeSnsToken(SnsLoginToken token) {
        if (token == null) {
            return null;
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            ObjectOutputStream out = new ObjectOutputStream(bytes);
            out.writeObject(token);
            out.close();
            // NO_WRAP keeps the text on one line; readSnsToken decodes with the same flag.
            return Base64.encodeToString(bytes.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            return null;
        }
    }

    private static SnsLoginToken readSnsToken(String stored) {
        if (stored == null) {
            return null;
        }
        try {
            ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(stored, Base64.NO_WRAP)));
            return (SnsLoginToken) in.readObject();
        } catch (Exception e) {
            return null;
        }
    }
}

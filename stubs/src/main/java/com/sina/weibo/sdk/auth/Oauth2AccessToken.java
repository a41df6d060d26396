// Stand-in for the Sina Weibo Android SDK (not served): an OAuth 2 token read from the sign-in
// result (a Bundle) or from the token endpoint's JSON answer, under the OAuth 2 field names.
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class Oauth2AccessToken {

    private String uid;
    private String token;
    private String refreshToken;

    private Oauth2AccessToken() {
    }

    public static Oauth2AccessToken parseAccessToken(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        Oauth2AccessToken accessToken = new Oauth2AccessToken();
        accessToken.uid = bundle.getString("uid");
        accessToken.token = bundle.getString("access_token");
        // expires_in is not read; the SDK keeps the expiry for isSessionValid.
        accessToken.refreshToken = bundle.getString("refresh_token");
        return accessToken;
    }

    /** Null when the text is not a JSON object. */
    public static Oauth2AccessToken parseAccessToken(String json) {
        if (json == null) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Oauth2AccessToken accessToken = new Oauth2AccessToken();
            accessToken.uid = object.optString("uid", null);
            accessToken.token = object.optString("access_token", null);
            accessToken.refreshToken = object.optString("refresh_token", null);
            return accessToken;
        } catch (JSONException e) {
            return null;
        }
    }

    public String getUid() {
        return uid;
    }

    public String getToken() {
        return token;
    }

    public String getRefreshToken() {
        return refreshToken;
    }
}

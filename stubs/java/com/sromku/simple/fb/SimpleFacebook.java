/*
 * Stand-in for Simple Facebook's SimpleFacebook (com.sromku.simple.fb, not served by any registry
 * here), written from LoginActivity's calls. No Facebook sign-in service is rebuilt: Facebook
 * cannot be reached here, so login() succeeds only when a test has given it an access token
 * through setAccessToken; otherwise it reports onFail with the reason. logout() ends the login,
 * and the token stays for the next one.
 */
package com.sromku.simple.fb;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;

public class SimpleFacebook {

    private static SimpleFacebook instance;
    private static SimpleFacebookConfiguration configuration;
    private static String accessToken;
    private boolean loggedIn;

    public interface OnLoginListener {
        void onFail(String reason);

        void onException(Throwable throwable);

        void onThinking();

        void onNotAcceptingPermissions();

        void onLogin();
    }

    public interface OnLogoutListener {
        void onLogout();

        void onThinking();

        void onException(Throwable throwable);

        void onFail(String reason);
    }

    /**
     * The activity is ignored; the real getInstance keeps it for later logins.
     */
    public static synchronized SimpleFacebook getInstance(Activity activity) {
        if (instance == null)
            instance = new SimpleFacebook();
        return instance;
    }

    public static void setConfiguration(SimpleFacebookConfiguration conf) {
        configuration = conf;
    }

    public static Session getOpenSession() {
        return Session.getActiveSession();
    }

    /** Test hook: the token a Facebook sign-in would have given; null forgets it. */
    public static void setAccessToken(String token) {
        accessToken = token;
    }

    public boolean isLogin() {
        return loggedIn;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void login(OnLoginListener listener) {
        if (accessToken == null) {
            listener.onFail("Facebook zde není dostupný, přihlášení přes Facebook nelze provést.");
            return;
        }
        loggedIn = true;
        listener.onThinking();
        listener.onLogin();
    }

    public void logout(OnLogoutListener listener) {
        // The token stays here; a real logout closes the session and clears its token.
        loggedIn = false;
        listener.onLogout();
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        // No sign-in activity is started, so there is no result to handle.
    }
}

/*
 * Signs a customer in by email and password or through Facebook, and can sign in automatically
 * from stored credentials when the screen is created. Every path posts to "customer/login".
 * getUser then exchanges the returned auth token for the profile via "customer/profile", stores
 * both in preferences and in MyApplication, and opens MainActivity in a cleared task. The MyUtils
 * progress bar acts as shared busy state: handlers check it to ignore repeated taps and dismiss it
 * on each outcome. mSimpleFacebook is only assigned in onResume, so Facebook calls depend on the
 * activity having resumed first.
 */
package cz.renrotix.android;

import android.app.ActionBar;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.devspark.appmsg.AppMsg;
import com.facebook.Session;
import com.facebook.SessionLoginBehavior;
import com.google.gson.Gson;
import com.mobsandgeeks.saripaar.Rule;
import com.mobsandgeeks.saripaar.Validator;
import com.mobsandgeeks.saripaar.annotation.Email;
import com.mobsandgeeks.saripaar.annotation.Required;
import com.sromku.simple.fb.Permissions;
import com.sromku.simple.fb.SimpleFacebook;
import com.sromku.simple.fb.SimpleFacebookConfiguration;

import cz.renrotix.classes.PepaProfile;
import cz.renrotix.enums.Tags;
import cz.renrotix.interfaces.MyAsyncLisener;
import cz.renrotix.tools.MyApplication;
import cz.renrotix.tools.MyHttpClient;
import cz.renrotix.tools.MyUtils;
import cz.renrotix.view.RobotoTextView;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements Validator.ValidationListener {
    ActionBar bar;
    Validator validator;

    /**
     * The order values rank the Saripaar rules, so an empty email is reported before a malformed
     * one, and both before an empty password.
     */
    @Email(messageResId = R.string.wrong_email, order = 2)
    @Required(messageResId = R.string.empty_email, order = 1)
    EditText email;

    @Required(messageResId = R.string.empty_password, order = 3)
    EditText password;

    /**
     * Null until onResume runs; the Facebook button handler, the login listener and
     * onActivityResult all dereference it.
     */
    private SimpleFacebook mSimpleFacebook;

    /**
     * Receives every Facebook login outcome. Each callback first dismisses whatever progress bar
     * is showing, so the busy state never leaks past a result.
     */
    SimpleFacebook.OnLoginListener login = new SimpleFacebook.OnLoginListener() {
        @Override
        public void onFail(String reason) {
            MyUtils.dissmisAllProgressBars(LoginActivity.this);
            Log.v("LoginDebug", "onFail");
            MyUtils.showFacebookErrorMessage(LoginActivity.this, reason, null);
        }

        @Override
        public void onException(Throwable throwable) {
            MyUtils.dissmisAllProgressBars(LoginActivity.this);
            Log.v("LoginDebug", "onException");
            throwable.printStackTrace();
            MyUtils.showFacebookErrorMessage(LoginActivity.this, null, throwable);
        }

        @Override
        public void onThinking() {
            // Swaps the ordinary progress bar for the no-timeout variant while the Facebook SDK
            // works.
            MyUtils.dissmisAllProgressBars(LoginActivity.this);
            MyUtils.showProgressBarNoTimeout(LoginActivity.this);
            Log.v("LoginDebug", "onThinking");
        }

        @Override
        public void onNotAcceptingPermissions() {
            MyUtils.dissmisAllProgressBars(LoginActivity.this);
            Log.v("LoginDebug", "onNotAcceptingPermissions");
            Toast.makeText(LoginActivity.this, getString(R.string.facebook_no_login), Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onLogin() {
            try {
                MyUtils.dissmisAllProgressBars(LoginActivity.this);
                MyUtils.showProgressBar(LoginActivity.this);
                JSONObject main = new JSONObject();
                // The backend gets the Facebook access token rather than an email and password;
                // "type" selects that login mode.
                main.put("oauth_token", mSimpleFacebook.getAccessToken());
                main.put("type", "facebook");
                // Recorded before the server answers. The Facebook button reads this value to
                // decide whether to log out first.
                MyUtils.SavePreferences("facebook", "login", LoginActivity.this);
                MyHttpClient.post(LoginActivity.this, "customer/login", main, new MyAsyncLisener() {
                    @Override
                    public void onComplete(JSONObject data) {
                        if (data != null) {
                            // isFB true makes a rejected login show the Facebook-specific "not
                            // registered" message instead of the generic wrong-login text.
                            getUser(data, true);
                        } else {
                            MyUtils.dissmisAllProgressBars(LoginActivity.this);
                            MyUtils.showFacebookErrorMessage(LoginActivity.this, getString(R.string.pepa_no_fb_login), null);
                        }
                    }
                });
            } catch (Exception e) {
                // A JSONException from put or a failure starting the post ends here; only the
                // progress bar is cleared and no message is shown.
                e.printStackTrace();
                MyUtils.dissmisAllProgressBars(LoginActivity.this);
            }
        }
    };


    /**
     * Closes any session left open so that login starts from a fresh session rather than reusing
     * the old one.
     */
    private void facebookLogin() {
        Session session = SimpleFacebook.getOpenSession();
        if (session != null) {
            session.close();
        }

        mSimpleFacebook.login(login);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        MyUtils.tagManagerInitContainer(this);

        // An empty string means nothing was saved, so the application defaults stay.
        // Integer.valueOf throws NumberFormatException if the stored text is not numeric.
        String sortBy = MyUtils.LoadPreferences("filter_sort_by", this);
        if (!sortBy.isEmpty())
            ((MyApplication) getApplicationContext()).setSortBy(Integer.valueOf(sortBy));

        String distance = MyUtils.LoadPreferences("filter_distance", this);
        if (!distance.isEmpty())
            ((MyApplication) getApplicationContext()).setFilterDistance(Integer.valueOf(distance));


        // Auto-login runs only if getUser once stored "isLogin" and an email login saved both
        // "pass" and "email". Facebook logins never save those two keys. The stored pass is
        // already the double SHA-1 hash, so it is sent without hashing again.
        if (!MyUtils.LoadPreferences("isLogin", this).isEmpty()) {
            final String pass = MyUtils.LoadPreferences("pass", this);
            final String emailString = MyUtils.LoadPreferences("email", this);
            if (!pass.isEmpty() && !emailString.isEmpty()) {
                MyUtils.showProgressBar(this);
                JSONObject main = new JSONObject();
                try {
                    main.put("password", pass);
                    main.put("email", emailString);
                    main.put("type", "email");
                    MyHttpClient.post(LoginActivity.this, "customer/login", main, new MyAsyncLisener() {
                        @Override
                        public void onComplete(JSONObject data) {
                            if (data != null) {
                                getUser(data, false);
                            } else {
                                // A null response leaves the user on the login form with no
                                // message.
                                MyUtils.dissmisAllProgressBars(LoginActivity.this);
                            }
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }

        // validate() reads the annotated email and password fields, which are assigned just below;
        // that is in time because validation only starts from the login button.
        validator = new Validator(this);
        validator.setValidationListener(this);
        email = (EditText) findViewById(R.id.email_address);
        password = (EditText) findViewById(R.id.password);

        bar = MyUtils.setActionBar(this);
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setGravity(Gravity.CENTER);
        ((RobotoTextView) bar.getCustomView().findViewById(R.id.action_main_text)).setText(R.string.app_name);

        ((Button) findViewById(R.id.login_fb_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Ignores taps while any progress bar is visible, which blocks a second login
                // while one is pending.
                if (!MyUtils.progressBarIsVisible()) {


                    MyUtils.showProgressBar(LoginActivity.this);
                    // The setup runs 25 ms later on the UI thread, after the progress bar has been
                    // shown.
                    v.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            String applicationId = "YOUR_FACEBOOK_APP_ID";
                            String FBNamespace = "pepa_cz_prihlaseni";

                            // Only the email permission is requested from Facebook.
                            Permissions[] values = new Permissions[]{
                                    Permissions.EMAIL,
                            };

                            SimpleFacebookConfiguration.Builder builder = new SimpleFacebookConfiguration.Builder()
                                    .setAppId(applicationId)
                                    .setNamespace(FBNamespace)
                                    .setPermissions(values);

                            // SUPPRESS_SSO makes login go through the web dialog instead of single
                            // sign-on through the Facebook app.
                            builder.setLoginBehavior(SessionLoginBehavior.SUPPRESS_SSO);
                            SimpleFacebookConfiguration configuration = builder.build();
                            // The configuration is rebuilt and set globally on every tap, before
                            // any login or logout call.
                            SimpleFacebook.setConfiguration(configuration);
                            // If the last login was through Facebook, or no Facebook login is
                            // active, login starts directly. Otherwise the current Facebook user
                            // is logged out first, and every logout outcome except onThinking
                            // continues into facebookLogin.
                            if ("login".equals(MyUtils.LoadPreferences("facebook", LoginActivity.this)) || !mSimpleFacebook.isLogin()) {
                                facebookLogin();
                            } else {
                                mSimpleFacebook.logout(new SimpleFacebook.OnLogoutListener() {
                                    @Override
                                    public void onLogout() {
                                        facebookLogin();
                                    }

                                    @Override
                                    public void onThinking() {
                                        // Reuses the login listener's busy handling, so the
                                        // no-timeout progress bar also covers the logout.
                                        login.onThinking();
                                    }

                                    @Override
                                    public void onException(Throwable throwable) {
                                        facebookLogin();
                                    }

                                    @Override
                                    public void onFail(String reason) {
                                        facebookLogin();
                                    }
                                });

                            }
                        }
                    }, 25);


                }
            }
        });

        ((TextView) findViewById(R.id.begin_without_login)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MyApplication) getApplicationContext()).setProfile(null);
                ((MyApplication) getApplicationContext()).setAuthToken(null);
                // Profile and token were just cleared, so MainActivity starts without a signed-in
                // customer; the startActivity override clears the task.
                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                startActivity(intent);
            }
        });

        ((Button) findViewById(R.id.login_button)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saripaar then calls either onValidationSucceeded or onValidationFailed on this
                // listener.
                validator.validate();
            }
        });

        ((RobotoTextView) findViewById(R.id.lost_password)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Password recovery bypasses the validator: only emptiness is checked, so a
                // malformed address is still sent to the server.
                if (!email.getText().toString().isEmpty()) {
                    JSONObject main = new JSONObject();
                    try {
                        main.put("email", email.getText().toString());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    MyUtils.showProgressBar(LoginActivity.this);
                    try {
                        MyHttpClient.post(LoginActivity.this, "customer/forgotten-password", main, new MyAsyncLisener() {
                            @Override
                            public void onComplete(JSONObject data) {
                                try {
                                    // SUCCESS true reports that the password was sent, and false
                                    // reports an unregistered email. A null response shows
                                    // nothing. If the key is missing, getBoolean throws and the
                                    // exception is caught. The bar is dismissed in every case at
                                    // the end.
                                    if (data != null && data.getBoolean(Tags.SUCCESS.toString())) {
                                        MyUtils.createAppMessage(LoginActivity.this, R.string.send_password_to_email, AppMsg.STYLE_ALERT);

                                    } else if (data != null && !data.getBoolean(Tags.SUCCESS.toString())) {
                                        MyUtils.createAppMessage(LoginActivity.this, R.string.non_registred, AppMsg.STYLE_ALERT);
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();

                                }
                                MyUtils.dissmisAllProgressBars(LoginActivity.this);
                            }
                        });
                    } catch (Exception e) {
                        // Reached only if starting the post throws; the progress bar shown above
                        // then stays visible.
                        e.printStackTrace();

                    }
                } else {
                    MyUtils.createAppMessage(LoginActivity.this, R.string.empty_email, AppMsg.STYLE_ALERT);
                }
            }
        });


    }

    public void preValidation() {

    }

    /**
     * The busy check repeats the Facebook button's guard against double submission. The password
     * is hashed twice with SHA-1 before it leaves the device, and the same double hash is what
     * gets stored for auto-login.
     */
    @Override
    public void onValidationSucceeded() {
        try {
            if (!MyUtils.progressBarIsVisible()) {
                MyUtils.showProgressBar(this);
                JSONObject main = new JSONObject();
                main.put("password", MyUtils.SHA1(MyUtils.SHA1(password.getText().toString())));
                main.put("email", email.getText().toString());
                main.put("type", "email");
                MyHttpClient.post(LoginActivity.this, "customer/login", main, new MyAsyncLisener() {
                    @Override
                    public void onComplete(JSONObject data) {
                        if (data != null) {
                            try {
                                if (data.getBoolean(Tags.SUCCESS.toString())) {
                                    // Credentials are saved only when SUCCESS is true, so onCreate
                                    // later replays only a login the server accepted. The hash is
                                    // recomputed from the current field text.
                                    MyUtils.SavePreferences("pass", MyUtils.SHA1(MyUtils.SHA1(password.getText().toString())), LoginActivity.this);
                                    MyUtils.SavePreferences("email", email.getText().toString(), LoginActivity.this);
                                }

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Called whatever SUCCESS says, because getUser shows the wrong-login
                            // message itself.
                            getUser(data, false);
                        } else {
                            MyUtils.dissmisAllProgressBars(LoginActivity.this);
                        }
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onValidationFailed(View failedView, Rule<?> failedRule) {
        // Shows the message of the failed rule reported by Saripaar, taken from the messageResId
        // on the annotation.
        String message = failedRule.getFailureMessage();
        MyUtils.createAppMessage(this, message, AppMsg.STYLE_ALERT);
    }

    public void onValidationCancelled() {

    }

    @Override
    public void startActivity(Intent intent) {
        // Applies to every activity started from here. CLEAR_TASK with NEW_TASK removes this
        // screen from the back stack, so Back from MainActivity does not return to login.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        super.startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Besides fetching the SimpleFacebook instance, clears the offer, variant, history and
        // category held in MyApplication, so browsing state from an earlier session does not carry
        // over.
        MyApplication.newLogin(this);
        mSimpleFacebook = SimpleFacebook.getInstance(this);
        ((MyApplication) getApplicationContext()).setActualPepaOffer(null);
        ((MyApplication) getApplicationContext()).setActualVariant(null);
        ((MyApplication) getApplicationContext()).setHistorii(null);
        ((MyApplication) getApplicationContext()).setSelectedCategory(null);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Forwards the Facebook login dialog result to SimpleFacebook, which then calls the login
        // listener.
        mSimpleFacebook.onActivityResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Shared by all three login paths. On SUCCESS it saves the auth token, then fetches the
     * profile with it. A rejected login gets a message chosen by isFB. The progress bar started by
     * the caller is handed over and dismissed here.
     */
    void getUser(JSONObject data, Boolean isFB) {
        try {
            if (data.getBoolean(Tags.SUCCESS.toString())) {
                String authToken = data.getString(Tags.AUTH_TOKEN.toString());
                JSONObject main = new JSONObject();
                main.put("auth_token", authToken);
                // The token goes into preferences and MyApplication before the profile request, so
                // it stays stored even if that request fails.
                MyUtils.SavePreferences("auth_token", authToken, this);
                ((MyApplication) getApplicationContext()).setAuthToken(authToken);
                MyHttpClient.post(LoginActivity.this, "customer/profile", main, new MyAsyncLisener() {
                    @Override
                    public void onComplete(JSONObject data) {
                        // The bar is dismissed first and shown again after MainActivity is
                        // launched, so the screen still shows busy during the switch.
                        MyUtils.dissmisAllProgressBars(LoginActivity.this);
                        if (data != null) {
                            try {
                                Gson gson = new Gson();
                                String s = data.toString();
                                // Gson maps the whole response onto PepaProfile, and the raw JSON
                                // is kept under "profile". "isLogin" is what enables auto-login in
                                // onCreate.
                                PepaProfile profile = gson.fromJson(s, PepaProfile.class);
                                MyUtils.SavePreferences("isLogin", "true", LoginActivity.this);
                                MyUtils.SavePreferences("profile", s, LoginActivity.this);
                                MyUtils.tagManagerPushEventLogin(LoginActivity.this, profile.getId());
                                ((MyApplication) getApplicationContext()).setProfile(profile);

                                Intent intent = new Intent(LoginActivity.this, MainActivity.class);
                                startActivity(intent);
                                MyUtils.showProgressBar(LoginActivity.this);
                            } catch (Exception e) {
                                e.printStackTrace();
                                // A Gson parse error or any failure in the steps above leaves the
                                // user here with the login-failed message.
                                MyUtils.showFacebookErrorMessage(LoginActivity.this, getString(R.string.pepa_no_fb_login), null);
                            }
                        } else {
                            MyUtils.dissmisAllProgressBars(LoginActivity.this);
                            MyUtils.showFacebookErrorMessage(LoginActivity.this, getString(R.string.pepa_no_fb_login), null);
                        }

                    }
                });


            } else {
                MyUtils.dissmisAllProgressBars(LoginActivity.this);
                // isFB picks the message: a Facebook user unknown to the backend, or a wrong email
                // or password.
                if (isFB) {
                    MyUtils.createAppMessage(LoginActivity.this, R.string.non_registred_fb, AppMsg.STYLE_ALERT);
                } else {
                    MyUtils.createAppMessage(LoginActivity.this, R.string.wrong_login, AppMsg.STYLE_ALERT);
                }

            }
        } catch (Exception e) {
            // A missing SUCCESS or auth_token key throws JSONException; the bar is cleared but no
            // message is shown.
            MyUtils.dissmisAllProgressBars(LoginActivity.this);
            e.printStackTrace();
        }
    }
}

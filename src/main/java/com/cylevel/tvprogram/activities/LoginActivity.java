/*
 * Signs a user in either with email and password or with a Facebook account, then stores the
 * outcome and closes. Password login checks the input locally, encodes the password and posts it
 * on a background task to the sign-in endpoint. Facebook login first fetches the profile with a
 * Graph "me" request, then posts the email, name, Facebook id and the locally stored regions and
 * favourite channels to a separate endpoint. Both tasks share one progress dialog. On success each
 * task saves the login to GlobalPreferences and writes the server's favourites and regions into
 * the Database: always for password login, and only for an existing account on the Facebook path.
 * A valid existing token or a token change opens a confirmation dialog before the Facebook path
 * runs.
 */
package com.cylevel.tvprogram.activities;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.cylevel.tvprogram.App;
import com.cylevel.tvprogram.Database;
import com.cylevel.tvprogram.GlobalPreferences;
import com.cylevel.tvprogram.R;
import com.cylevel.tvprogram.datahandling.XMLProgramRequest;
import com.cylevel.tvprogram.util.ThemeSupport;
import com.cylevel.tvprogram.util.TypefaceSpan;
import com.cylevel.tvprogram.util.Util;
import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

    /**
     * Non-null while a password login is in flight; StartLoginTask uses it to refuse a second
     * start, and onPostExecute clears it.
     */
    private LoginTask loginTask = null;

    // Input fields for email and password.
    EditText loginBox = null;
    EditText passwordBox = null;

    /**
     * Once true, the AccessTokenTracker no longer opens the confirmation dialog. It is set when a
     * login from the button starts or when an existing token has already been handled.
     */
    private boolean ignoreFacebookTokenChanges = false;
    /**
     * Kept so that an earlier dialog can be dismissed before a new one is shown, and so that
     * onDestroy can dismiss it before the window goes away.
     */
    protected AlertDialog facebookConfirmationDialog = null;
    private static final String TAG = "custom";
    @SuppressWarnings("deprecation")
    CallbackManager callbackManager;
    /**
     * Shared by both login tasks: each Start method replaces it with a new dialog, and each
     * onPostExecute dismisses it.
     */
    protected ProgressDialog progressDialog = null;
    private FBLoginTask fbLoginTask = null;
    private AccessTokenTracker accessTokenTracker = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The SDK is initialized before the CallbackManager and the LoginButton are used;
        // callbackManager later receives the login result through onActivityResult.
        FacebookSdk.sdkInitialize(getApplicationContext());
        callbackManager = CallbackManager.Factory.create();

        setContentView(R.layout.login);
        View contentview = findViewById(R.id.login_root);
        ThemeSupport.SetBackgroundColor(contentview, ThemeSupport.GetBackgroundColor());
        // Applies the theme background and action bar styling before the home button is enabled
        // below.
        ThemeSupport.SetActionBar(this, getActionBar());

        ActionBar ab = getActionBar();
        ab.setHomeButtonEnabled(true);
        ab.setDisplayHomeAsUpEnabled(true);

        Util.SetTitle(this, getTitle().toString());

        App.GetInstance().StartTracking("Login");

        // Set up the login form.
        loginBox = (EditText) findViewById(R.id.email);
        passwordBox = (EditText) findViewById(R.id.password);

        Button register = (Button) findViewById(R.id.registration);
        Button forgetPassword = (Button) findViewById(R.id.forgottenPassword);

        register.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                Intent registration = new Intent(LoginActivity.this, RegistrationActivity.class);
                LoginActivity.this.startActivity(registration);
                // The login screen closes once registration opens, so going back from registration
                // does not return here.
                finish();
            }
        });

        forgetPassword.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Password recovery is handed to the sign-in page in an external browser instead
                // of being handled in the app.
                String url = XMLProgramRequest.BASE_SECURE_URL + "/SignIn.aspx";
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setData(Uri.parse(url));
                startActivity(i);
            }
        });

        Button mSignInButton = (Button) findViewById(R.id.login);
        mSignInButton.setOnClickListener(new OnClickListener() {
            public void onClick(View view) {

                String email = loginBox.getText().toString();
                // Both checks run before any network work; if one fails, a toast is shown and the
                // form stays as it is.
                if (App.IsValidEmail(email) == false) {
                    Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Registration_EmailWrongFormat), Toast.LENGTH_LONG).show();
                    return;
                }

                String password = passwordBox.getText().toString();
                if (App.IsPasswordLongEnough(password) == false) {
                    Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Registration_PasswordTooShort), Toast.LENGTH_LONG).show();
                    return;
                }

                // LoginActivity.this is passed as the context so the progress dialog and the
                // toasts attach to this window.
                StartLoginTask(LoginActivity.this, email, password);
            }
        });

        loginBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                String email = loginBox.getText().toString();
                // An empty field also shows the error icon; the icon clears only once
                // App.IsValidEmail accepts the text.
                if (!App.IsValidEmail(email) || s.length() <= 0) {
                    loginBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.input_icon_error, 0);
                } else {
                    loginBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        passwordBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                // Same pattern for the password, using the length rule that the sign-in button
                // enforces.
                if (!App.IsPasswordLongEnough(s.toString())) {
                    passwordBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.input_icon_error, 0);
                } else {
                    passwordBox.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
            }
        });

        LoginButton authButton;

        authButton = (LoginButton) findViewById(R.id.authButton);
        // Email is requested because PerformTivikoFBLogin rejects profiles that come back without
        // an email.
        authButton.setReadPermissions("email", "public_profile");

        authButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Set before the server login starts, so the tracker does not open the
                // confirmation dialog on top of a login that is already running when the SDK
                // stores the new token.
                ignoreFacebookTokenChanges = true;
                PerformTivikoFBLogin(loginResult.getAccessToken());
            }

            @Override
            public void onCancel() {
                Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(FacebookException exception) {
                Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
            }
        });


        // Reacts when the current Facebook token changes while this screen is open, unless a login
        // here has already set ignoreFacebookTokenChanges; onDestroy stops it.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (!ignoreFacebookTokenChanges) {
                    HandleAlreadyLoggedUser(currentAccessToken);
                }
            }
        };

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A still-valid token means the user is already signed in to Facebook; instead of logging
        // in silently, the user is asked to confirm, and later token events are ignored.
        if (accessToken != null && !accessToken.isExpired()) {
            ignoreFacebookTokenChanges = true; //handle immediately, then ignore
            HandleAlreadyLoggedUser(accessToken);
        }

        // When the theme defines a header font, the Facebook button gets it too, so it matches the
        // rest of the screen.
        String fontName = ThemeSupport.GetFontHeader();
        if (fontName != null)
            authButton.setTypeface(TypefaceSpan.CreateTypeface(this, fontName));

    }

    /**
     * Keeps at most one confirmation dialog open. Cancel logs out of Facebook so the token is
     * dropped, and OK runs the Facebook login with the token given here. The dialog is not shown
     * if the activity is already finishing, because showing a window for a closing activity would
     * fail.
     */
    private void HandleAlreadyLoggedUser(final AccessToken accessToken) {

        if (facebookConfirmationDialog != null && facebookConfirmationDialog.isShowing())
            facebookConfirmationDialog.dismiss();

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.ACTIVITIES_Login_UsingFacebook);
        builder.setMessage(getString(R.string.ACTIVITIES_Login_UsingFacebookToLogin));
        builder.setNegativeButton(R.string.COMMON_Cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                ClearFacebookAccess(LoginActivity.this);
                dialog.dismiss();
            }
        });

        builder.setPositiveButton(R.string.COMMON_OK, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                PerformTivikoFBLogin(accessToken);
            }
        });

        facebookConfirmationDialog = builder.create();
        if (!isFinishing())
            facebookConfirmationDialog.show();
    }

    /**
     * Fetches the profile for the token asynchronously, and the callback decides whether the
     * server login starts. getString throws JSONException when id or a name is missing, so those
     * cases end in the catch with the generic failure message, as does a null object. A missing
     * email instead logs out of Facebook and shows its own message, because the server login needs
     * the email.
     */
    private void PerformTivikoFBLogin(AccessToken accessToken) {

        GraphRequest request = GraphRequest.newMeRequest(
                accessToken,
                new GraphRequest.GraphJSONObjectCallback() {
                    @Override
                    public void onCompleted(
                            JSONObject object,
                            GraphResponse response) {
                        if (object != null) {
                            try {
                                String id = object.getString("id");
                                // Email is optional in the profile, so a missing field becomes ""
                                // and is rejected below instead of throwing.
                                String email = object.has("email") ? object.getString("email") : "";
                                String firstName = object.getString("first_name");
                                String lastName = object.getString("last_name");


                                // Example: first name "Ann" and last name "Lee" give "Ann Lee".
                                String name = firstName != null ? ""+firstName : "";
                                name = lastName != null ? name + " " + lastName : name;

                                if (id != null) {
                                    if (email != null && email.length() > 0) {
                                        // The locally stored region and favourite-channel ids go
                                        // with the request; on success the server's lists replace
                                        // them only for an existing account.
                                        List<String> regions = Database.getInstance().convertRegions(Database.getInstance().getAllRegions(true));
                                        List<String> favouriteChannels = Database.getInstance().convertChannels(Database.getInstance().getFavouriteChannels());
                                        StartFBLoginTask(LoginActivity.this, email, name, id, regions, favouriteChannels);
                                    } else {
                                        ClearFacebookAccess(LoginActivity.this);
                                        Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Login_FailedFbMailMissing), Toast.LENGTH_SHORT).show();
                                    }
                                } else {
                                    Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
                                }
                            } catch (JSONException e) {
                                Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
                            }
                        } else
                            Toast.makeText(LoginActivity.this, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
                    }
                });

        Bundle parameters = new Bundle();
        // Only these four fields are requested; the email comes back only if the user granted the
        // email permission.
        parameters.putString("fields", "id,first_name,last_name,email");
        request.setParameters(parameters);
        request.executeAsync();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Forwards the Facebook login activity's result; without this the LoginButton callback
        // registered in onCreate would never run.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {

        // Dismisses both dialogs before the window goes away, and stops the tracker so it no
        // longer calls back into this activity.
        if (facebookConfirmationDialog != null && facebookConfirmationDialog.isShowing())
            facebookConfirmationDialog.dismiss();

        if (progressDialog != null && progressDialog.isShowing())
            progressDialog.dismiss();

        if (accessTokenTracker != null)
            accessTokenTracker.stopTracking();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
    }

    /**
     * Runs the password sign-in off the main thread. If App.CheckDeviceRegistration fails, it
     * returns an unsuccessful result without sending any request. Otherwise it posts the email and
     * the encoded password to the signin endpoint and deserializes the reply.
     */
    private class LoginTask extends AsyncTask<Integer, Integer, com.cylevel.tvprogram.network.LoginResult> {
        public String login;
        public String encodedPassword;
        public Context context;
        /**
         * Set at the start of doInBackground and reset in onPostExecute; loginTask is the field
         * that actually guards against a second start.
         */
        public Boolean IsRunning = false;

        protected com.cylevel.tvprogram.network.LoginResult doInBackground(Integer... params) {
            IsRunning = true;

            if (!App.CheckDeviceRegistration())
                return new com.cylevel.tvprogram.network.LoginResult(false);

            String url = XMLProgramRequest.BASE_SECURE_URL + "data/user/signin";

            List<NameValuePair> formparams = new ArrayList<NameValuePair>(2);
            new GlobalPreferences(context);
            formparams.add(new BasicNameValuePair("email", login));
            formparams.add(new BasicNameValuePair("password", encodedPassword));
            String response = App.GetXmlResponse(url, formparams, true);

            // onPostExecute reads Success, ErrorCode, UserId, PrePaid, FavouriteChannels and
            // Regions from the result returned here.
            return App.DeserializeLoginResponse(response);
        }

        protected void onProgressUpdate(Integer... progress) {
            if (progressDialog != null)
                progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(com.cylevel.tvprogram.network.LoginResult result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            GlobalPreferences preferences = new GlobalPreferences(LoginActivity.this);

            // On success it stores the email, encoded password and user id, saves the prepaid end
            // date if one is given, replaces the favourites and regions from the response, and
            // closes the screen.
            if (result.Success) {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Suceeded), Toast.LENGTH_SHORT).show();
                preferences.setLogin(login, encodedPassword, result.UserId);
                if (result.PrePaid != null) {
                    preferences.setSubscriptionActiveTill(result.PrePaid);
                }
                Database.getInstance().makeFavourites(result.FavouriteChannels);
                Database.getInstance().makeRegions(result.Regions);
                finish();
            } else if (result.ErrorCode != null) {

                // Error codes "4" and "5" show the wrong-credentials message; any other code, or
                // no code, shows the generic failure message.
                if (result.ErrorCode.equalsIgnoreCase("4") || result.ErrorCode.equalsIgnoreCase("5")) {
                    Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed_Credentials), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();

            }

            IsRunning = false;
            // Clearing the field lets the user start another attempt after a failure; after a
            // success the activity is already finishing.
            loginTask = null;
        }
    }


    public void StartLoginTask(Context context, String email, String password) {
        // Does nothing while a login is running, so repeated taps cannot start parallel requests.
        // The dialog cannot be cancelled, so the user waits until onPostExecute dismisses it.
        if (loginTask == null) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.ACTIVITIES_Login);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.ACTIVITIES_Login_Processing));
            progressDialog.show();

            progressDialog.show();
            loginTask = new LoginTask();
            loginTask.login = email;
            // Only the encoded form is sent, and the same encoded value is what gets stored in
            // GlobalPreferences on success.
            loginTask.encodedPassword = App.EncodePassword(password);
            loginTask.context = context;
            loginTask.execute(0);
        }
    }


    ////////////////////////////////////////////////////////////  FB

    private class FBLoginTask extends AsyncTask<Integer, Integer, com.cylevel.tvprogram.network.LoginResult> {
        public String login, name, facebookId;
        public List<String> regionIds;
        public List<String> channelIds;
        public Context context;
        public Boolean IsRunning = false;

        /**
         * Works like LoginTask but posts to signinfb with the email, name, Facebook id, and the
         * region and channel ids joined by commas, e.g. ["1","5"] becomes "1,5". Like LoginTask,
         * it returns an unsuccessful result without a request when device registration fails.
         */
        protected com.cylevel.tvprogram.network.LoginResult doInBackground(Integer... params) {
            IsRunning = true;

            if (!App.CheckDeviceRegistration())
                return new com.cylevel.tvprogram.network.LoginResult(false);

            String url = XMLProgramRequest.BASE_SECURE_URL + "data/user/signinfb";

            List<NameValuePair> formparams = new ArrayList<NameValuePair>(2);
            new GlobalPreferences(context);

            formparams.add(new BasicNameValuePair("email", login));
            formparams.add(new BasicNameValuePair("name", name));
            formparams.add(new BasicNameValuePair("facebookid", facebookId));
            formparams.add(new BasicNameValuePair("regionid", TextUtils.join(",", regionIds)));
            formparams.add(new BasicNameValuePair("channelid", TextUtils.join(",", channelIds)));

            String response = App.GetXmlResponse(url, formparams, true);

            return App.DeserializeLoginResponse(response);
        }

        protected void onProgressUpdate(Integer... progress) {
            if (progressDialog != null)
                progressDialog.setProgress(progress[0]);
        }

        @Override
        protected void onPostExecute(com.cylevel.tvprogram.network.LoginResult result) {
            if (progressDialog != null)
                progressDialog.dismiss();

            GlobalPreferences preferences = new GlobalPreferences(LoginActivity.this);

            if (result.Success) {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Suceeded), Toast.LENGTH_SHORT).show();
                // Stores the Facebook id rather than a password, so a later session is tied to the
                // Facebook account.
                preferences.setFacebookLogin(login, facebookId, result.UserId);
                if (result.PrePaid != null) {
                    preferences.setSubscriptionActiveTill(result.PrePaid);
                }
                // For a new account the server's lists are not applied, so the local favourites
                // and regions that were sent in the request stay as they are.
                if (!result.NewUser) {
                    Database.getInstance().makeFavourites(result.FavouriteChannels);
                    Database.getInstance().makeRegions(result.Regions);
                }
                finish();
            } else if (result.ErrorCode != null && result.ErrorCode.equalsIgnoreCase("7")) {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed_FBAssigned), Toast.LENGTH_SHORT).show();
            } else if (result.ErrorCode != null && result.ErrorCode.equalsIgnoreCase("8")) {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed_FBInactive), Toast.LENGTH_SHORT).show();
            } else if (result.ErrorCode != null && result.ErrorCode.equalsIgnoreCase("9")) {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed_FBUsed), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(context, LoginActivity.this.getString(R.string.ACTIVITIES_Login_Failed), Toast.LENGTH_SHORT).show();
            }

            IsRunning = false;
            fbLoginTask = null;
        }
    }


    /**
     * Same guard as StartLoginTask, keyed on fbLoginTask, so only one Facebook login runs at a
     * time. Both start methods write the same progressDialog field.
     */
    public void StartFBLoginTask(Context context, String email, String name, String facebookId, List<String> regionIds, List<String> favouriteChannelIds) {
        if (fbLoginTask == null) {

            progressDialog = new ProgressDialog(context);
            progressDialog.setTitle(R.string.ACTIVITIES_Login);
            progressDialog.setIndeterminate(true);
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getString(R.string.ACTIVITIES_Login_Processing));
            progressDialog.show();

            progressDialog.show();
            fbLoginTask = new FBLoginTask();
            fbLoginTask.login = email;
            fbLoginTask.name = name;
            fbLoginTask.facebookId = facebookId;
            fbLoginTask.context = context;
            fbLoginTask.channelIds = favouriteChannelIds;
            fbLoginTask.regionIds = regionIds;
            fbLoginTask.execute(0);
        }
    }

    /**
     * Static so other screens can drop the Facebook session as well; it initializes the SDK first
     * because the caller may not have done so.
     */
    public static void ClearFacebookAccess(Context context) {
        FacebookSdk.sdkInitialize(context.getApplicationContext());
        LoginManager.getInstance().logOut();
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar home button enabled in onCreate simply closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}

package com.cylevel.tvprogram.o2;

import android.content.Context;
import android.content.SharedPreferences;

import com.cylevel.tvprogram.o2.dto.O2Credentials;

/**
 * Service for handling logins and passwords for User's O2 credentials
 */
public class O2CredentialsService {

    /**
     * Flag marking if O2 should be used used - whether there are user's
     * credentials stored
     */
    private static boolean o2Enabled;

    /** Name of the file that stores user's application settings */
    private static final String PREF_FILE = "dgfdfd";

    /** Key for saving User's O2 Login to {@link #PREF_FILE} */
    private static final String PREFERENCE_LOGIN = "lo2easdc";
    /** Key for saving User's O2 Passowrd to {@link #PREF_FILE} */
    private static final String PREFERENCE_PASSWORD = "losfdsdc";
    /** Indicator for whether User has O2 Credentials stored */
    private static final String PREFERENCE_O2ENABLED = "dhgfsa";

    /** Preference storage */
    private SharedPreferences app_preferences;

    /**
     * Loading the credentials here also refreshes the shared static flag, so every instance
     * created changes what isO2Enabled reports. GetCredentials may also delete a half-stored pair.
     */
    public O2CredentialsService(Context context) {
        app_preferences = context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
        o2Enabled = GetCredentials() != null;
    }

    /**
     * Reports the state from the last constructor, save or disable call; it stays false until one
     * of these runs.
     */
    public static boolean isO2Enabled() {
        return o2Enabled;
    }


    /**
     * Stops usage of O2 service by User and removes his credentials from storage
     */
    public void disableO2() {
        // The flag is cleared before storage is changed, so the static state reads disabled even
        // while the commit is still running.
        O2CredentialsService.o2Enabled = false;
        SharedPreferences.Editor edit = app_preferences.edit();
        edit.remove(PREFERENCE_LOGIN);
        edit.remove(PREFERENCE_PASSWORD);
        // commit() writes synchronously, so the removal is done by the time this returns.
        edit.commit();
    }

    /**
     * Returns O2Credentials from storage, or null, if none are found.
     */
    public O2Credentials GetCredentials() {
        // Null defaults tell apart an absent key from a stored value.
        String login = app_preferences.getString(PREFERENCE_LOGIN, null);
        String password = app_preferences.getString(PREFERENCE_PASSWORD, null);
        if (login != null && password != null) {
            return new O2Credentials(login, password);
        } else {
            // if there's something wrong, let's clean the mess up
            if (login != null && password == null || login == null && password != null) {
                SharedPreferences.Editor edit = app_preferences.edit();
                edit.remove(PREFERENCE_LOGIN);
                edit.remove(PREFERENCE_PASSWORD);
                edit.commit();
            }
            return null;
        }
    }

    /**
     * Stores User's O2 credentials into storage
     */
    public void SaveCredentials(String login, String password) {
        // Both values are required; storing a single value would leave the half pair that
        // GetCredentials deletes.
        if (login == null || password == null) {
            throw new IllegalArgumentException("login and password can't be null");
        }
        // The flag is set before the commit, mirroring disableO2.
        O2CredentialsService.o2Enabled = true;

        SharedPreferences.Editor edit = app_preferences.edit();
        edit.putString(PREFERENCE_LOGIN, login);
        edit.putString(PREFERENCE_PASSWORD, password);
        edit.commit();
    }
}

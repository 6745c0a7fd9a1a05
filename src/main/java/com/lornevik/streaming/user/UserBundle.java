package com.lornevik.streaming.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.lornevik.streaming.app.ApplicationUtil;
import com.lornevik.streaming.util.StringUtil;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Locale;

public abstract class UserBundle {


    public static final String BOOL_REGISTERED = "isRegistered";
    public static final String STR_USERNAME = "UserName";
    public static final String STR_PASSWORD = "Password";

    private static final String PREFS_NAME = "UserBundle";

    /**
     * Create the user credentials for this device and application.
     * The username is the reversed device id followed by the application name. The password is
     * made at random on the first call and kept in the app's private preferences.
     *
     * @param pContext context used to read the application name and device id
     * @return a bundle holding the username and password
     */
    public static Bundle createUserBundle(final Context pContext) {

        final String appName = ApplicationUtil.getName(pContext);
        Bundle userExtras = new Bundle();
        String deviceID = getDeviceID(pContext);
        // Example: device id "1234" and app name "App" give "4321App". The same device and app
        // always give the same username.
        String userName = new StringBuffer(deviceID).reverse().toString() + appName;
        SharedPreferences prefs = pContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String password = prefs.getString(STR_PASSWORD, null);
        if (password == null) {
            password = new BigInteger(130, new SecureRandom()).toString(32);
            prefs.edit().putString(STR_PASSWORD, password).apply();
        }
        userExtras.putString(STR_PASSWORD, password);
        userExtras.putString(STR_USERNAME, userName);
        return userExtras;

    }


    /**
     * Create a suitable username from arbitrary input.
     * "Suitable" is defined as matching the required format/allowed characters for a Parse username.
     *
     * @param input arbitrary data
     * @return the lower-case alphanumeric characters of the SHA-1 hash of the input
     */
    protected static String createUsername(String input) {
        // The Base64 SHA-1 text is lower-cased, and then '+', '/', '=' and the trailing newline
        // are stripped. Lower-casing merges letters that differed only in case, so the result is
        // shorter and less distinct than the digest. A null input makes hashSha1 return null,
        // which throws here.
        return StringUtil.hashSha1(input).toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
    }

    private static int createUserId(String deviceId) {
        int userid = Long.decode(deviceId).hashCode();
        if (userid < 0) {
            userid = Integer.parseInt(Integer.toString(userid).replace("-", ""));
        }
        return userid;
    }

    /**
     * The telephony device id is preferred, and ANDROID_ID is used when it is null or may not be
     * read (without the phone-state permission, and always from Android 10 on). The same device
     * can therefore give a different id if telephony later reports one.
     */
    public static String getDeviceID(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try {
            deviceId = telephonyManager.getDeviceId();
        } catch (SecurityException e) {
        }
        if (deviceId == null) {
            deviceId = Settings.Secure.getString(
                    context.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        }
        return deviceId;
    }
}

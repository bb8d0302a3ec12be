/*
 * Holds app-wide settings as mutable static fields, plus helpers for preferences, Play Services,
 * network checks, store links and fullscreen ad pacing. Counters and flags live in the
 * package-named preferences file, the same one used for the messaging registration data. GAMES,
 * ADS_DELAY, AUTO_SIZE and AUTO_SIZED start with the defaults here and are overwritten once the
 * splash screen loads the remote catalogue. Ad pacing keeps its state in two private statics, so
 * it lasts only as long as the process.
 */
package com.miredex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.miredex.R;
import com.miredex.models.Game;

import java.util.List;

/**
 * Common settings, style and functions.
 */
public class Common {

    /*==== COMMON SETTINGS ====*/

    // This turns on/off all ads on the app
    public static boolean SHOW_ADS = true;

    // For Google Play Store rating
    public static int VIEWS_COUNT = 6;
    public static int RATE_LATER_COUNT = 6;

    // List of games to be loaded from JSON
    public static List<Game> GAMES;
    /**
     * GAMES stays null until the splash screen parses the catalogue; getGamesImages requires it to
     * be set.
     */
    public static String GAMES_URL = "https://games.example/apps/games/miredex/miredex.json"; // JSON file to load games from

    // Google Project Number and App Server URL
    public static String GOOGLE_PROJECT_ID = "YOUR_GOOGLE_PROJECT_ID";
    public static String APP_SERVER_URL = "https://games.example/apps/games/miredex/register.php?key=1"; // Link to save GCM IDs on your server

    // AdMob
    public static String INTERSTITIAL_AD_PUB_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    /**
     * isAdAvailable reads this and converts it to milliseconds; it is replaced by ads_delay from
     * the catalogue when that key is present.
     */
    public static int ADS_DELAY = 45; // Delay between fullscreen ads in seconds

    // Play Store App URL's
    public static String DEVELOPER_URL = "https://play.google.com/store/apps/developer?id=Example+Developer";
    public static String APP_URL = "market://details?id=com.miredex";
    public static String GOOGLE_APP_URL = "https://play.google.com/store/apps/details?id=com.miredex";

    // Thumbnail for the Cloud Message
    public static String ICON_URL = "https://games.example/apps/games/miredex/icon.png";

    // Cloud Message keys
    public static String GCM_TITLE_KEY = "title";
    public static String GCM_MESSAGE_KEY = "message";

    // If AutoSize is on or off (set this on your JSON file, hosted on your server)
    public static boolean AUTO_SIZE = true;
    public static boolean AUTO_SIZED = true;

    /*==== INTERNAL SETTINGS ====*/

    private static long timeoutTime = 0;
    private static boolean adsAvailable = false;

    public static boolean isFirstRun(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to true, so a missing key counts as a first run until updateFirstRun stores
        // false.
        return prefs.getBoolean("isFirstRun", true);
    }

    public static void updateFirstRun(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("isFirstRun", false);
        editor.apply();
    }

    /**
     * Check the device to make sure it has the Google Play Services APK.
     */
    public static boolean checkPlayServices(Activity activity) {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
        // Finishes the activity only when the user cannot resolve the error; a resolvable error
        // just returns false, and no dialog is shown here.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (!GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                activity.finish();
            }
            return false;
        }
        return true;
    }

    public static int getVisitCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // Defaults to 1 when no visit has been stored.
        return prefs.getInt("VISITS", 1);
    }

    public static int getRateLater(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getInt("RATELATER", 1);
    }

    public static void addRateLater(Context context) {
        // Starts from the default of 1, so the first call on an empty store writes 2.
        int rateLater = 1 + getRateLater(context);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();

        editor.putInt("RATELATER", rateLater);

        editor.apply();
    }

    public static boolean getRatedState(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        return prefs.getBoolean("RATED", false);
    }

    public static void updateRatedState(Context context) {
        final SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("RATED", true);
        editor.apply();
    }

    public static void addVisit(Context context) {
        // Works like addRateLater: on an empty store the first call writes 2, and after
        // resetVisits it writes 1.
        int visitCount = 1 + getVisitCount(context);

        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("VISITS", visitCount);
        editor.apply();
    }

    public static void resetVisits(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Stores 0 rather than removing the key, so the count restarts below the default of 1.
        editor.putInt("VISITS", 0);
        editor.apply();
    }

    public static boolean isNetworkAvailable(Activity activity) {
        ConnectivityManager cm =
                (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // False when there is no active network, and also when one exists but is not yet
        // connected.
        return activeNetwork != null &&
                activeNetwork.isConnected();
    }

    public static void gotoAppStore(Activity activity) {
        try {
            // Tries the market URI first; if no app handles it, falls back to the web page for the
            // same listing.
            Intent goToURL = new Intent(Intent.ACTION_VIEW, Uri.parse(APP_URL));
            goToURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToURL);
        } catch (ActivityNotFoundException e) {
            // Google Play is not installed, use Google Play website
            Intent goToURL = new Intent(Intent.ACTION_VIEW, Uri.parse(GOOGLE_APP_URL));
            goToURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToURL);
        }
    }

    public static void gotoUrl(Activity activity, String url) {
        try {
            Intent goToURL = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            goToURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToURL);
        } catch (ActivityNotFoundException e) {
            // If nothing can open the URL, the user gets a short toast instead.
            Toast.makeText(activity, activity.getResources().getString(R.string.url_error), Toast.LENGTH_SHORT).show();
        }
    }

    public static void gotoAppDeveloper(Activity activity) {
        try {
            Intent goToURL = new Intent(Intent.ACTION_VIEW, Uri.parse(DEVELOPER_URL));
            goToURL.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(goToURL);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, activity.getResources().getString(R.string.url_error), Toast.LENGTH_SHORT).show();
        }
    }

    public static String[] getGamesImages() {
        // Indices follow the order of GAMES, so position i matches GAMES.get(i).
        String[] images = new String[GAMES.size()];
        for (int i = 0; i < GAMES.size(); i++) {
            images[i] = GAMES.get(i).image;
        }
        return images;
    }

    /**
     * After this is called we can request a fullscreen ad.
     */
    public static void setAdsAvailable() {
        // Once set, this stays true for the life of the process; nothing here clears it.
        adsAvailable = true;
    }

    /**
     * It returns true if ads are available and the delay time has passed, else false.
     */
    public static boolean isAdAvailable(Activity activity) {
        if (!adsAvailable)
            return false;
        long now = System.currentTimeMillis();
        // Passing the check also starts the next wait. Example: with ADS_DELAY 45, a pass at time
        // T sets timeoutTime to T + 45000, so every call before then returns false.
        if (now >= timeoutTime) {
            timeoutTime = now + ADS_DELAY * 1000;
            return true;
        }
        return false;
    }
}

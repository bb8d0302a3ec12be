/*
 * Shows a splash spinner while it fetches the games catalogue, then opens the main screen once the
 * catalogue loads, or shows a toast and closes when it does not. With no network it only shows a
 * blocking dialog that closes the activity.
 * Otherwise it may register for cloud messaging on a background task. That task posts the
 * registration id and a generated user id to the app server, and once the server accepts them
 * stores the two ids and the app version code in the package-named preferences. The catalogue
 * response is written into static fields of Common, which other screens read, and only then is
 * MainActivity started and the splash finished.
 */
package com.miredex.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.miredex.Miredex;
import com.miredex.R;
import com.miredex.layouts.ProgressWheelView;
import com.miredex.models.Game;
import com.miredex.utils.Common;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class SplashActivity extends Activity {

    /**
     * Set to this in onCreate so the anonymous callbacks and the background task can reach the
     * activity.
     */
    private Activity mActivity;
    /**
     * Assigned only when the network is available; startSplash relies on it being set, which holds
     * on the only path in this class that calls it.
     */
    private ProgressWheelView progressWheelView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_splash);

        mActivity = this;

        // Without a connection nothing is fetched, and the dialog is the only way out.
        if (Common.isNetworkAvailable(mActivity)) {

            // Show progress spinner
            progressWheelView = findViewById(R.id.pwv_spinner);
            progressWheelView.setVisibility(View.VISIBLE);
            progressWheelView.setSpinSpeed(5);
            progressWheelView.spin();

            // Initialize Analytics tracker
            ((Miredex) getApplication())
                    .getTracker(Miredex.TrackerName.APP_TRACKER);

            // Check device for Play Services APK
            if (Common.checkPlayServices(mActivity)) {
                // An empty id here means either nothing was stored or the app version changed
                // since it was stored; both cases trigger a new registration.
                String gcmId = getRegistrationId();

                // If there is no registered gcmId get one
                if (gcmId == null || gcmId.equals("") || gcmId.isEmpty()) {
                    // Runs alongside the catalogue request below; the splash does not wait for it,
                    // so registration may still be running after this activity finishes.
                    registerGCMInBackground();
                }
            }

            // Requests the catalogue without cache and gives up after 10000 ms; the callback runs
            // once, with either an exception or the parsed object.
            Ion.with(mActivity)
                    .load(Common.GAMES_URL)
                    .noCache()
                    .setTimeout(10000)
                    .asJsonObject()
                    .setCallback(new FutureCallback<JsonObject>() {
                                     @Override
                                     public void onCompleted(Exception e, JsonObject result) {

                                         // If the request failed, result is null and the first
                                         // has() call throws. That, and any type mismatch in the
                                         // fields, lands in the catch, which shows a toast and
                                         // closes the splash instead of calling startSplash.
                                         try {
                                             // Each key is optional; a missing key leaves the
                                             // default value already held in Common.
                                             if (result.has("games"))
                                                 Common.GAMES = new Gson().fromJson(result.getAsJsonArray("games"), new TypeToken<List<Game>>() {
                                                 }.getType());

                                             if (result.has("ads_delay"))
                                                 Common.ADS_DELAY = result.get("ads_delay").getAsInt();

                                             if (result.has("auto_size"))
                                                 Common.AUTO_SIZE = result.get("auto_size").getAsBoolean();

                                             // Read the same way as auto_size; the two keys are
                                             // stored as separate flags.
                                             if (result.has("auto_sized"))
                                                 Common.AUTO_SIZED = result.get("auto_sized").getAsBoolean();

                                             // Start splash
                                             startSplash();

                                         } catch (Exception ex) {
                                             Toast.makeText(mActivity, mActivity.getResources().getString(R.string.json_error), Toast.LENGTH_LONG).show();
                                             progressWheelView.stopSpinning();
                                             finish();
                                         }

                                     }
                                 }
                    );
        } else
            noConnectionDialog();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairs with reportActivityStop in onStop, so analytics sees the period this screen is
        // visible.
        GoogleAnalytics.getInstance(mActivity).reportActivityStart(mActivity);
    }

    @Override
    public void onStop() {
        super.onStop();
        GoogleAnalytics.getInstance(mActivity).reportActivityStop(mActivity);
    }

    public void startSplash() {
        progressWheelView.stopSpinning();

        // SINGLE_TOP with CLEAR_TOP reuses an existing MainActivity in the task and removes
        // activities above it; finish removes the splash so Back does not return here.
        Intent mainIntent = new Intent(mActivity, MainActivity.class);
        mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(mainIntent);
        finish();
    }

    private String getRegistrationId() {
        // This is the same package-named preferences file that storeRegistrationId writes.
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        String registrationId = prefs.getString("gcmId", "");
        if (registrationId.isEmpty()) {
            registrationId = "";
        } else {
            // Check if the app has been updated
            int registeredVersion = prefs.getInt("appVersion", Integer.MIN_VALUE);
            int currentVersion = getAppVersion(mActivity);
            // Example: an id stored under versionCode 3, with the app now at 4, returns empty, so
            // a new registration runs.
            if (registeredVersion != currentVersion)
                registrationId = "";
        }
        return registrationId;
    }

    private String getAppUserId() {
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        // The id is only read here. It becomes persistent when storeRegistrationId saves it after
        // the app server accepted it, so a failed attempt generates a new one next time.
        String userId = prefs.getString("userId", "");
        if (userId.isEmpty()) {
            final String ALLOWED_CHARACTERS = "0123456789abcdefghijklmnopqrstuvwxyz";
            // 30 characters drawn uniformly from the 36 lowercase letters and digits, using
            // java.util.Random.
            final int sizeOfUserId = 30;
            final Random random = new Random();
            final StringBuilder sb = new StringBuilder(sizeOfUserId);
            for (int i = 0; i < sizeOfUserId; ++i)
                sb.append(ALLOWED_CHARACTERS.charAt(random.nextInt(ALLOWED_CHARACTERS.length())));
            userId = sb.toString();
        }
        return userId;
    }

    /**
     * Looks up the app's own package, which is expected to succeed, so a NameNotFoundException is
     * rethrown unchecked.
     */
    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Should never happen
            throw new RuntimeException(e);
        }
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * Stores the registration ID and the app versionCode in the application's shared preferences
     * once the app server has accepted it.
     */
    private void registerGCMInBackground() {

        // doInBackground runs off the main thread, so the blocking register call and the HTTP post
        // below do not freeze the UI.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String gcmId;
                String userID;
                try {
                    GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(mActivity);
                    // Blocks until the messaging service returns an id or throws IOException.
                    gcmId = gcm.register(Common.GOOGLE_PROJECT_ID);
                    userID = getAppUserId();

                    // Share the gcmId with the app server; once it has them, store the gcmId,
                    // userId and the current appVersion, else the next launch registers again
                    if (sharegcmIdWithAppServer(gcmId, userID))
                        storeRegistrationId(gcmId, userID);
                } catch (IOException e) {
                    // GCM registration failed
                }

                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param gcmId The gcmId to be stored.
     */
    private void storeRegistrationId(String gcmId, String userID) {
        // apply writes to disk asynchronously, but later reads in this process see the new values
        // at once.
        final SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);
        int appVersion = getAppVersion(mActivity);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString("gcmId", gcmId);
        editor.putString("userId", userID);
        editor.putInt("appVersion", appVersion);
        editor.apply();
    }

    /**
     * Sends the gcmId to application app server.
     *
     * @param gcmId Google Cloud Message ID.
     * @return whether the server answered the post with 200.
     */
    public boolean sharegcmIdWithAppServer(String gcmId, String userID) {

        // The two fields sit in a HashMap, so the order of the pairs in the body is not fixed.
        Map<String, String> paramsMap = new HashMap<>();
        paramsMap.put("gcmId", gcmId);
        paramsMap.put("userId", userID);

        HttpURLConnection conn;
        try {

            URL url = null;

            try {
                // If the constant does not parse, url stays null and no request is sent.
                url = new URL(Common.APP_SERVER_URL);
            } catch (MalformedURLException e) {
                // Should never happen
            }

            StringBuilder postBody = new StringBuilder();
            Iterator<Map.Entry<String, String>> iterator = paramsMap.entrySet().iterator();

            while (iterator.hasNext()) {
                Map.Entry<String, String> param = iterator.next();
                // Builds key=value pairs joined with '&', for example gcmId=A&userId=B, with no
                // '&' after the last pair.
                postBody.append(param.getKey()).append('=').append(param.getValue());
                if (iterator.hasNext())
                    postBody.append('&');
            }
            String body = postBody.toString();
            byte[] bytes = body.getBytes();

            conn = null;

            if (url != null) {

                try {

                    conn = (HttpURLConnection) url.openConnection();
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Must be set before the output stream is opened; it sends the byte count as
                    // Content-Length instead of buffering or chunking the body.
                    conn.setFixedLengthStreamingMode(bytes.length);
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=UTF-8");
                    // post the request
                    OutputStream out = conn.getOutputStream();
                    out.write(bytes);
                    out.close();
                    // handle the response
                    int status = conn.getResponseCode();
                    // If response is not success
                    if (status != HttpURLConnection.HTTP_OK)
                        throw new IOException("Post failed with error code " + status);
                    return true;

                } finally {
                    // Runs on success and failure alike, so the connection is always released.
                    if (conn != null)
                        conn.disconnect();
                }

            }

        } catch (IOException e) {
            // App server offline
        }
        return false;
    }

    private void noConnectionDialog() {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(mActivity);
        alertDialogBuilder.setIcon(R.drawable.ic_launcher);
        alertDialogBuilder.setTitle(R.string.app_name);
        // Not cancelable, so Back and outside touches cannot dismiss it; OK is the only exit, and
        // it finishes the activity.
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setMessage(R.string.no_connection)
                .setCancelable(false)
                .setPositiveButton(R.string.dialog_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        mActivity.finish();
                    }
                });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

}

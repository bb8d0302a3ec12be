/*
 * Tests SplashActivity, the launcher entry, which spins while it loads the served catalogue into
 * Common.GAMES and Common's settings and then starts MainActivity. A bad or unreachable catalogue
 * shows a toast and ends, and no connection shows a blocking dialog. The @Before stores ids for
 * the current version code, so only the two registration tests, which clear or age those values,
 * register and post to the app server.
 */
package com.miredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static stubs.Launcher.await;
import static stubs.Launcher.started;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.View;

import com.miredex.activities.MainActivity;
import com.miredex.activities.SplashActivity;
import com.miredex.layouts.ProgressWheelView;
import com.miredex.models.Game;
import com.miredex.utils.Common;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import stubs.CatalogueServer;
import stubs.Launcher;

public class SplashActivityTest extends AppTest {

    private Activity launch() throws Exception {
        // Starts through the package's launch intent, the way the home screen opens the app.
        return Launcher.start(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
    }

    private int versionCode() throws Exception {
        // The installed version code is what the app stores as appVersion.
        return app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
    }

    /**
     * An id stored for this version, so that only the registration tests register.
     */
    @Before
    public void registered() throws Exception {
        prefs.edit().putString("gcmId", "old").putString("userId", "kept").putInt("appVersion", versionCode()).commit();
    }

    @Test
    public void launchSpinsLoadsCatalogueAndStartsMain() throws Exception {
        // The {server} markers come back as the test server's address, as the checks on game.image
        // and game.link show.
        catalogue("{\"games\": [{\"image\": \"{server}/red.png\", \"link\": \"{server}/game.html\", \"orientation\": 2}],"
                + " \"ads_delay\": 7, \"auto_size\": false, \"auto_sized\": false}");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        // Created only, so the catalogue's answer has not run yet
        Activity splash = Robolectric.buildActivity(SplashActivity.class, launch).create().get();
        ProgressWheelView spinner = splash.findViewById(R.id.pwv_spinner);
        assertTrue(spinner.isSpinning());
        assertEquals(View.VISIBLE, spinner.getVisibility());
        // The app tracker already exists right after create.
        assertNotNull(((Miredex) app).mTrackers.get(Miredex.TrackerName.APP_TRACKER));

        Intent main = started(splash);
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Main is reused with single-top and clear-top rather than stacked again.
        assertEquals(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP, main.getFlags());
        assertTrue(splash.isFinishing());
        assertFalse(spinner.isSpinning());
        Game game = Common.GAMES.get(0);
        assertEquals(server.url("/red.png"), game.image);
        assertEquals(server.url("/game.html"), game.link);
        assertEquals(2, game.orientation);
        assertEquals(7, Common.ADS_DELAY);
        assertFalse(Common.AUTO_SIZE);
        assertFalse(Common.AUTO_SIZED);
    }

    @Test
    public void missingKeysKeepTheirDefaults() throws Exception {
        // A game with only an image still loads, and the settings keep the values AppTest set.
        catalogue("{\"games\": [{\"image\": \"{server}/red.png\"}]}");
        started(launch());
        assertEquals(1, Common.GAMES.size());
        assertEquals(45, Common.ADS_DELAY);
        assertTrue(Common.AUTO_SIZE);
        assertTrue(Common.AUTO_SIZED);
    }

    @Test
    public void badCatalogueShowsErrorAndStartsNothing() throws Exception {
        // A server that is made and then stopped gives a URL that nothing answers.
        CatalogueServer gone = new CatalogueServer(folder.getRoot().toPath(), 0);
        gone.stop();
        // In order: a top-level array, games that is not a list, a text ads_delay, and a list for
        // auto_size; null stands for the unreachable server.
        String[] answers = {"[1]", "{\"games\": 5}", "{\"games\": [], \"ads_delay\": \"soon\"}",
                "{\"games\": [], \"auto_size\": []}", null};
        for (String answer : answers) {
            // Resetting the toasts makes the wait below see only this pass's toast.
            ShadowToast.reset();
            if (answer == null)
                Common.GAMES_URL = gone.url("/miredex.json");
            else
                catalogue(answer);
            Activity splash = launch();
            await(() -> ShadowToast.getLatestToast() != null);
            // The answer is the failure message, so a failure names the catalogue that broke.
            assertEquals(answer, app.getString(R.string.json_error), ShadowToast.getTextOfLatestToast());
            assertNull(answer, shadowOf(splash).getNextStartedActivity());
            assertFalse(answer, ((ProgressWheelView) splash.findViewById(R.id.pwv_spinner)).isSpinning());
            assertTrue(answer, splash.isFinishing());
        }
    }

    @Test
    public void noConnectionShowsDialogThatFinishes() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A network that is still connecting counts as no connection, the same as none at all.
        NetworkInfo connecting = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTING,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTING);
        for (NetworkInfo network : new NetworkInfo[]{null, connecting}) {
            shadowOf(connectivity).setActiveNetworkInfo(network);
            Activity splash = launch();
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(app.getString(R.string.app_name), shadowOf(dialog).getTitle());
            assertEquals(app.getString(R.string.no_connection), shadowOf(dialog).getMessage());
            // The dialog can't be cancelled, so only its button closes it, and that also finishes
            // the splash.
            assertFalse(shadowOf(dialog).isCancelable());
            click(dialog, AlertDialog.BUTTON_POSITIVE);
            assertTrue(splash.isFinishing());
        }
        Thread.sleep(500);
        // After half a second, neither pass has loaded a catalogue in the background.
        assertNull(Common.GAMES);
    }

    @Test
    public void registersAndPostsIdsToAppServer() throws Exception {
        // With no stored ids, the launch must register.
        prefs.edit().clear().commit();
        // A post that the server refuses stores nothing, so the next launch posts the ids again
        String registerUrl = Common.APP_SERVER_URL;
        Common.APP_SERVER_URL = server.url("/refused.php");
        started(launch());
        Thread.sleep(500);
        // The refused post stores no gcmId, so the next launch must post again.
        assertFalse(prefs.contains("gcmId"));

        Common.APP_SERVER_URL = registerUrl;
        launch();
        await(() -> prefs.contains("gcmId"));
        Map<String, String> posted = server.registrations.get(0);
        assertEquals(prefs.getString("gcmId", null), posted.get("gcmId"));
        assertEquals(prefs.getString("userId", null), posted.get("userId"));
        // The posted user id is 30 characters of digits and lowercase letters, and it is stored
        // unchanged.
        assertTrue(posted.get("userId").matches("[0-9a-z]{30}"));
        assertEquals(versionCode(), prefs.getInt("appVersion", 0));
    }

    @Test
    public void registersAgainOnlyForAnotherVersion() throws Exception {
        started(launch());
        Thread.sleep(500);
        assertTrue(server.registrations.isEmpty());

        // An older stored version forces a new registration: a new gcmId is posted and stored, the
        // stored userId is kept, and appVersion is updated.
        prefs.edit().putInt("appVersion", versionCode() - 1).commit();
        launch();
        await(() -> !prefs.getString("gcmId", "old").equals("old"));
        assertNotEquals("old", server.registrations.get(0).get("gcmId"));
        assertEquals("kept", server.registrations.get(0).get("userId"));
        assertEquals(server.registrations.get(0).get("gcmId"), prefs.getString("gcmId", null));
        assertEquals(versionCode(), prefs.getInt("appVersion", 0));
    }
}

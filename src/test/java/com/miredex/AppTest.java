/*
 * Base for the Robolectric tests that copies every file under stubs/catalogue into a fresh
 * temporary folder, serves that folder through a CatalogueServer, and points Common's catalogue
 * and register URLs at it, so a test can rewrite miredex.json with catalogue() while the server
 * runs. Before each test it also resets Common's static settings and hidden fields, pauses the
 * Choreographer, and opens the package-named preferences that Common's counters read; stopServer
 * ends the server after each test.
 */
package com.miredex;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import com.miredex.models.Game;
import com.miredex.utils.Common;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import stubs.CatalogueServer;

/**
 * Serves a copy of the sample catalogue on 127.0.0.1 for each test and puts the app's settings
 * back to their defaults.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected CatalogueServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startServer() throws IOException {
        // The path is relative to the directory the tests run from; if stubs/catalogue is missing,
        // listFiles returns null and the loop throws.
        for (File file : new File("stubs/catalogue").listFiles())
            Files.copy(file.toPath(), folder.getRoot().toPath().resolve(file.getName()));
        server = new CatalogueServer(folder.getRoot().toPath(), 0);
        // The same file name that catalogue() overwrites, so a rewritten catalogue is what the app
        // fetches.
        Common.GAMES_URL = server.url("/miredex.json");
        Common.APP_SERVER_URL = server.url(CatalogueServer.REGISTER_PATH + "?key=1");
        // No catalogue is loaded at the start; tests that need one call sampleGames.
        Common.GAMES = null;
        // These three values are the defaults that SplashActivityTest expects to survive a
        // catalogue without those keys.
        Common.ADS_DELAY = 45;
        Common.AUTO_SIZE = true;
        Common.AUTO_SIZED = true;
        // Both are private, so they are reset by reflection; with adsAvailable false, no
        // interstitial shows until a test calls Common.setAdsAvailable.
        ReflectionHelpers.setStaticField(Common.class, "adsAvailable", false);
        ReflectionHelpers.setStaticField(Common.class, "timeoutTime", 0L);
        // Frame callbacks don't run by themselves while the Choreographer is paused.
        ShadowChoreographer.setPaused(true);
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    protected void catalogue(String json) throws IOException {
        // Replaces the served copy in place; the next fetch returns this text as UTF-8.
        Files.write(folder.getRoot().toPath().resolve("miredex.json"), json.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * The sample catalogue, as the splash screen leaves it in Common.GAMES.
     */
    protected void sampleGames() {
        // Index 1 is the only game with orientation 2, so PlayActivityTest can tell the two
        // orientations apart by choosing index 0 or 1.
        Common.GAMES = Arrays.asList(game("red", 1), game("green", 2), game("blue", 1));
    }

    private Game game(String name, int orientation) {
        Game game = new Game();
        // Images and links point at the local server, so thumbnails and game pages load from the
        // copied stub files.
        game.image = server.url("/" + name + ".png");
        game.link = server.url("/game.html?game=" + name);
        game.orientation = orientation;
        return game;
    }

    protected static void assertView(String url, Intent intent) {
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        // Both sides are compared as Uri, so the URL string is parsed before comparing.
        assertEquals(Uri.parse(url), intent.getData());
    }

    /**
     * Whether the ads stand-in has shown an interstitial.
     */
    protected static boolean adShown() {
        return ShadowLog.getLogsForTag("Ads").stream().anyMatch(log -> log.msg.startsWith("interstitial shown"));
    }

    protected static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Advances the main looper by 100 ms so that the click handler and the dialog's dismissal
        // have run before the test asserts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    protected void networkOff() {
        // With a null active network, the app's connectivity checks see no connection.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }
}

/*
 * Tests PlayActivity, which shows a catalogue game in an XWalkView, or in a plain WebView when the
 * XWalkView can't be constructed. play() launches it for one index of the sample catalogue and
 * waits for the game view to exist, and webView() reaches the WebView inside the XWalkView. The
 * tests cover the interstitial, the loaded game link, the spinner giving way to the game when the
 * page finishes or fails, the requested orientation under AUTO_SIZE and AUTO_SIZED, pause and
 * destroy reaching the view, and the return to MainActivity.
 */
package com.miredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;

import com.miredex.activities.MainActivity;
import com.miredex.activities.PlayActivity;
import com.miredex.layouts.ProgressWheelView;
import com.miredex.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xwalk.core.XWalkView;

import stubs.Launcher;

public class PlayActivityTest extends AppTest {

    private ActivityController<PlayActivity> play(int gameID) throws Exception {
        sampleGames();
        ActivityController<PlayActivity> play = Robolectric.buildActivity(PlayActivity.class,
                new Intent(app, PlayActivity.class).putExtra("gameID", gameID)).setup();
        // The game view isn't there right after setup, so the helper waits until it is.
        Launcher.await(() -> play.get().findViewById(R.id.game_webview) != null);
        return play;
    }

    private static WebView webView(Activity play) {
        // In these tests the XWalkView's first child is the WebView whose shadow records loads and
        // callbacks.
        return (WebView) ((XWalkView) play.findViewById(R.id.game_webview)).getChildAt(0);
    }

    @Test
    public void playsGameAfterInterstitial() throws Exception {
        Common.setAdsAvailable();
        ActivityController<PlayActivity> controller = play(1);
        PlayActivity play = controller.get();
        assertTrue(adShown());
        WebView game = webView(play);
        assertEquals(Common.GAMES.get(1).link, shadowOf(game).getLastLoadedUrl());
        // Game 1 has orientation 2, which gives portrait while AUTO_SIZE and AUTO_SIZED are both
        // true.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play.getRequestedOrientation());

        ProgressWheelView spinner = play.findViewById(R.id.pwv_spinner);
        View view = play.findViewById(R.id.game_webview);
        assertTrue(spinner.isSpinning());
        assertEquals(View.GONE, view.getVisibility());
        // Calling the client's callback directly stands for the page finishing; the spinner stops
        // and hides, and the game view shows.
        shadowOf(game).getWebViewClient().onPageFinished(game, Common.GAMES.get(1).link);
        assertFalse(spinner.isSpinning());
        assertEquals(View.GONE, spinner.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());

        controller.pause();
        // Pausing and destroying the activity must reach the game view.
        assertTrue(shadowOf(game).wasOnPauseCalled());
        controller.stop().destroy();
        assertTrue(shadowOf(game).wasDestroyCalled());
    }

    @Test
    public void loadErrorStillShowsGame() throws Exception {
        Activity play = play(0).get();
        WebView game = webView(play);
        // A load error stops the spinner and shows the game view just as a finished page does.
        shadowOf(game).getWebViewClient().onReceivedError(game, -2, "unreachable", Common.GAMES.get(0).link);
        assertFalse(((ProgressWheelView) play.findViewById(R.id.pwv_spinner)).isSpinning());
        assertEquals(View.VISIBLE, play.findViewById(R.id.game_webview).getVisibility());
    }

    @Test
    public void orientationFollowsGameOnlyWithAutoSize() throws Exception {
        // Game 0 has orientation 1, which gives landscape; with AUTO_SIZE off, game 1 gets the
        // sensor orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, play(0).get().getRequestedOrientation());
        Common.AUTO_SIZE = false;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, play(1).get().getRequestedOrientation());
    }

    /**
     * An XWalkView that can't start.
     */
    @Implements(XWalkView.class)
    public static class ShadowBrokenXWalkView {
        @Implementation
        protected void __constructor__(Context context, AttributeSet attrs) {
            // Every XWalkView construction throws under this shadow, which forces the activity
            // onto its WebView fallback.
            throw new IllegalStateException("No Crosswalk runtime");
        }
    }

    @Test
    @Config(shadows = ShadowBrokenXWalkView.class)
    public void fallsBackToWebViewWithAutoSizedReadTheOtherWay() throws Exception {
        Activity play = play(1).get();
        WebView game = play.findViewById(R.id.game_webview);
        assertEquals(Common.GAMES.get(1).link, shadowOf(game).getLastLoadedUrl());
        // On the fallback, AUTO_SIZED true gives game 1 the sensor orientation and false gives
        // portrait, the reverse of the XWalkView path.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, play.getRequestedOrientation());
        assertTrue(((ProgressWheelView) play.findViewById(R.id.pwv_spinner)).isSpinning());
        shadowOf(game).getWebViewClient().onPageFinished(game, Common.GAMES.get(1).link);
        assertEquals(View.VISIBLE, game.getVisibility());

        Common.AUTO_SIZED = false;
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, play(1).get().getRequestedOrientation());
    }

    @Test
    public void backReturnsToMain() throws Exception {
        Activity play = play(0).get();
        play.onBackPressed();
        Intent main = shadowOf(play).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // The flags must be exactly these two.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertTrue(play.isFinishing());
    }

    @Test
    public void restartsMainWithoutNetworkOrCatalogue() throws Exception {
        // The first pass has no catalogue; the second has a catalogue but no network.
        for (boolean catalogue : new boolean[]{false, true}) {
            if (catalogue) {
                sampleGames();
                networkOff();
            } else
                Common.GAMES = null;
            Activity play = Launcher.start(new Intent(app, PlayActivity.class));
            Intent main = shadowOf(play).getNextStartedActivity();
            assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
            // The restart extra tells MainActivity to go back to the splash screen, as
            // MainActivityTest checks.
            assertTrue(main.getBooleanExtra("restart", false));
        }
    }
}

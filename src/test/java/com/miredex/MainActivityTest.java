/*
 * Tests MainActivity, the game grid, launched through stubs.Launcher with the sample catalogue in
 * Common.GAMES. It checks that thumbnails appear in catalogue order, that choosing a game counts a
 * visit and starts PlayActivity, and that no network, no catalogue or a restart extra sends the
 * user back to SplashActivity. It also checks the share bar's layout and share intents, and the
 * rate, cookie-notice and exit dialogs button by button. The overload main(visits, rateLater)
 * seeds the preferences so that a test can step over the rate prompt's thresholds.
 */
package com.miredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.miredex.activities.MainActivity;
import com.miredex.activities.PlayActivity;
import com.miredex.activities.SplashActivity;
import com.miredex.utils.Common;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stubs.Launcher;

public class MainActivityTest extends AppTest {

    private Activity main() throws Exception {
        sampleGames();
        return Launcher.start(new Intent(app, MainActivity.class));
    }

    /**
     * A main screen with no first-run notice, and visits and rate-laters as given.
     */
    private Activity main(int visits, int rateLater) throws Exception {
        // commit() writes the values before the activity starts and reads them; turning off the
        // first run keeps the cookie notice from becoming the latest dialog.
        prefs.edit().putBoolean("isFirstRun", false).putInt("VISITS", visits).putInt("RATELATER", rateLater).commit();
        return main();
    }

    @Test
    public void gridShowsEachGameThumbnailInOrder() throws Exception {
        GridView grid = (GridView) main().findViewById(R.id.game_grid);
        Launcher.draw(grid);
        // One expected pixel colour for each sample game, in the order sampleGames lists them;
        // pixel (48, 48) of each thumbnail is compared.
        int[] colours = {0xffe53935, 0xff43a047, 0xff1e88e5};
        assertEquals(colours.length, grid.getCount());
        for (int i = 0; i < colours.length; i++)
            assertEquals(colours[i], Launcher.thumbnail((ImageView) grid.getChildAt(i)).getPixel(48, 48));
    }

    @Test
    public void choosingGameStartsPlay() throws Exception {
        Activity main = main();
        int visits = Common.getVisitCount(main);
        GridView grid = main.findViewById(R.id.game_grid);
        // Position 1 with id 1 picks the second sample game.
        grid.performItemClick(null, 1, 1);
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayActivity.class.getName(), play.getComponent().getClassName());
        // The gameID extra carries the chosen position.
        assertEquals(1, play.getIntExtra("gameID", -1));
        // A play counts one visit, makes an ad available for the play screen, and finishes the
        // grid.
        assertEquals(visits + 1, Common.getVisitCount(main));
        assertTrue(Common.isAdAvailable(main));
        assertTrue(main.isFinishing());
    }

    @Test
    public void restartsSplashWithoutNetworkCatalogueOrWhenAsked() throws Exception {
        // Each pass sets up exactly one reason: 0 turns the network off, 1 asks for a restart, 2
        // clears the catalogue; sampleGames runs first, so no earlier pass leaks into the next.
        for (int reason = 0; reason < 3; reason++) {
            sampleGames();
            Intent intent = new Intent(app, MainActivity.class);
            if (reason == 0)
                networkOff();
            else if (reason == 1)
                intent.putExtra("restart", true);
            else
                Common.GAMES = null;
            Activity main = Launcher.start(intent);
            assertEquals(SplashActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            assertTrue(main.isFinishing());
        }
    }

    @Test
    public void shareButtonsOpenChooser() throws Exception {
        Activity main = main();
        // Laid out on the screen's width, each view of the share bar lies inside it, its image
        // at no less than half its size
        ViewGroup root = (ViewGroup) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        // The root is measured at exactly the display's width and height and then laid out, so the
        // buttons' sizes and offsets are real rather than zero.
        int width = app.getResources().getDisplayMetrics().widthPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(app.getResources().getDisplayMetrics().heightPixels, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        for (int id : new int[]{R.id.share_arrow, R.id.share_gplus, R.id.share_facebook, R.id.share_twitter, R.id.share_rate, R.id.share_more}) {
            ImageView button = main.findViewById(id);
            // The button's own rectangle is moved into root coordinates, then it must lie within
            // 0..width and be at least half its image's natural width; for example, a 48-pixel
            // image needs a view at least 24 pixels wide.
            Rect bounds = new Rect(0, 0, button.getWidth(), button.getHeight());
            root.offsetDescendantRectToMyCoords(button, bounds);
            assertTrue(bounds.left >= 0 && bounds.right <= width && 2 * bounds.width() >= button.getDrawable().getIntrinsicWidth());
        }
        // The rate button is left out here because it opens the store rather than a chooser.
        for (int id : new int[]{R.id.share_gplus, R.id.share_facebook, R.id.share_twitter, R.id.share_more}) {
            main.findViewById(id).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(app.getString(R.string.share), chooser.getStringExtra(Intent.EXTRA_TITLE));
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals("text/plain", send.getType());
            assertEquals(app.getString(R.string.share_subject), send.getStringExtra(Intent.EXTRA_SUBJECT));
            // The shared text is share_text, one space, then the store web URL.
            assertEquals(app.getString(R.string.share_text) + " " + Common.GOOGLE_APP_URL, send.getStringExtra(Intent.EXTRA_TEXT));
        }
    }

    @Test
    public void rateButtonMarksRatedAndOpensStore() throws Exception {
        Activity main = main();
        main.findViewById(R.id.share_rate).performClick();
        // Rating is recorded before the store page opens at APP_URL.
        assertTrue(Common.getRatedState(main));
        assertView(Common.APP_URL, shadowOf(main).getNextStartedActivity());

        // Nothing handles market:, the web page does
        shadowOf(app).checkActivities(true);
        // Only a view intent for exactly GOOGLE_APP_URL resolves, so the second click must fall
        // back to that address.
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_VIEW, Uri.parse(Common.GOOGLE_APP_URL)), browser);
        main.findViewById(R.id.share_rate).performClick();
        assertView(Common.GOOGLE_APP_URL, shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void ratePromptButtons() throws Exception {
        // VIEWS_COUNT visits with one rate-later meet the prompt's thresholds.
        Activity main = main(Common.VIEWS_COUNT, 1);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.rate_message), shadowOf(dialog).getMessage());
        // The negative button counts a rate-later, 1 to 2, and resets visits to 0 without rating.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(2, Common.getRateLater(main));
        assertEquals(0, Common.getVisitCount(main));
        assertFalse(Common.getRatedState(main));

        main = main(Common.VIEWS_COUNT, 1);
        // The neutral button opens the developer page.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertView(Common.DEVELOPER_URL, shadowOf(main).getNextStartedActivity());

        main = main(Common.VIEWS_COUNT, 1);
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(Common.getRatedState(main));
        assertView(Common.APP_URL, shadowOf(main).getNextStartedActivity());

        // Once rated, never again
        main(Common.VIEWS_COUNT, 1);
        // Three dialogs come from the three earlier launches; the launch after rating adds none.
        assertEquals(3, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void ratePromptNeedsVisitsAndFewRateLaters() throws Exception {
        // One visit short of VIEWS_COUNT, or one rate-later over RATE_LATER_COUNT, shows nothing,
        // while exactly RATE_LATER_COUNT still shows the prompt.
        main(Common.VIEWS_COUNT - 1, 1);
        main(Common.VIEWS_COUNT, Common.RATE_LATER_COUNT + 1);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
        main(Common.VIEWS_COUNT, Common.RATE_LATER_COUNT);
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void firstRunNoticeShowsOnce() throws Exception {
        // Launched without seeded preferences, so this is a first run.
        Activity main = main();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Cookies", shadowOf(dialog).getTitle());
        // The message is styled text, and its first link span covers the word Details.
        Spanned message = (Spanned) ((TextView) shadowOf(dialog).getView()).getText();
        URLSpan[] links = message.getSpans(0, message.length(), URLSpan.class);
        assertEquals("Details", message.subSequence(message.getSpanStart(links[0]), message.getSpanEnd(links[0])).toString());
        assertTrue(Common.isFirstRun(main));
        // Only the neutral button is tested: it clears the first-run flag, so the second launch
        // adds no dialog and the count stays at 1.
        click(dialog, AlertDialog.BUTTON_NEUTRAL);
        assertFalse(Common.isFirstRun(main));
        main();
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void backAsksBeforeExit() throws Exception {
        // One visit and one rate-later keep both the rate prompt and the cookie notice away, so
        // the only dialog is the exit one.
        Activity main = main(1, 1);
        main.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.exit_message), shadowOf(dialog).getMessage());
        // The negative button closes the dialog and leaves the screen running.
        click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse(main.isFinishing());

        main.onBackPressed();
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEUTRAL);
        assertView(Common.DEVELOPER_URL, shadowOf(main).getNextStartedActivity());

        main.onBackPressed();
        // Only the positive button finishes the activity.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(main.isFinishing());
    }

    @Test
    public void showsInterstitialWhenAdAvailable() throws Exception {
        Common.setAdsAvailable();
        main();
        // The interstitial log line appears only later, so the test waits for it rather than
        // checking at once.
        Launcher.await(AppTest::adShown);
    }
}

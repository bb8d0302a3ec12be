/*
 * Tests Common's static helpers against a bare Activity: opening a URL or the developer page, with
 * a toast when no app can handle it, the timed ad gate, and the visit, rate-later, rated and
 * first-run values kept in the package preferences.
 */
package com.miredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.miredex.utils.Common;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class CommonTest extends AppTest {

    @Test
    public void linksOpenOrToastWhenNothingCan() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Common.gotoUrl(activity, "https://games.example/page");
        assertView("https://games.example/page", shadowOf(activity).getNextStartedActivity());
        Common.gotoAppDeveloper(activity);
        assertView(Common.DEVELOPER_URL, shadowOf(activity).getNextStartedActivity());

        // From here on, startActivity fails when no activity resolves the intent, so each call
        // falls back to the url_error toast; the count rises from 1 to 2.
        shadowOf(app).checkActivities(true);
        Common.gotoUrl(activity, "https://games.example/page");
        assertEquals(1, ShadowToast.shownToastCount());
        Common.gotoAppDeveloper(activity);
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(app.getString(R.string.url_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void adsAvailableOncePerDelay() throws InterruptedException {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        // A one-second delay, so the one-second sleep below is enough to pass it.
        Common.ADS_DELAY = 1;
        assertFalse(Common.isAdAvailable(activity));
        Common.setAdsAvailable();
        // Checking consumes the ad: it is true once, false straight after, and true again only
        // after ADS_DELAY seconds.
        assertTrue(Common.isAdAvailable(activity));
        assertFalse(Common.isAdAvailable(activity));
        Thread.sleep(1000);
        assertTrue(Common.isAdAvailable(activity));
    }

    @Test
    public void countersLiveInPackagePreferences() {
        // With nothing stored, the count reads as 1, and one addVisit stores 2; after resetVisits
        // and one addVisit it reads 1 again, so the reset stores 0.
        assertEquals(1, Common.getVisitCount(app));
        Common.addVisit(app);
        assertEquals(2, prefs.getInt("VISITS", 0));
        Common.resetVisits(app);
        Common.addVisit(app);
        assertEquals(1, Common.getVisitCount(app));

        // Rate-laters follow the same rule: 1 when nothing is stored, 2 after one add.
        assertEquals(1, Common.getRateLater(app));
        Common.addRateLater(app);
        assertEquals(2, prefs.getInt("RATELATER", 0));

        assertFalse(Common.getRatedState(app));
        Common.updateRatedState(app);
        assertTrue(prefs.getBoolean("RATED", false));

        // isFirstRun is true until updateFirstRun stores false under isFirstRun.
        assertTrue(Common.isFirstRun(app));
        Common.updateFirstRun(app);
        assertFalse(prefs.getBoolean("isFirstRun", true));
    }
}

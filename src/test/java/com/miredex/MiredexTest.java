/*
 * Checks the Miredex application's analytics by reading the messages logged under the
 * GoogleAnalytics tag: each activity must report its start and its stop, and the app tracker must
 * be created once, with the configured tracking id.
 */
package com.miredex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.google.android.gms.analytics.Tracker;
import com.miredex.activities.MainActivity;
import com.miredex.activities.PlayActivity;
import com.miredex.activities.SplashActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

public class MiredexTest extends AppTest {

    private static List<String> analytics() {
        return ShadowLog.getLogsForTag("GoogleAnalytics").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void eachActivityReportsStartAndStop() {
        // The network is off, so each activity takes its no-connection path and must still report.
        networkOff();
        for (Class<? extends Activity> activity : List.of(SplashActivity.class, MainActivity.class, PlayActivity.class)) {
            Robolectric.buildActivity(activity).create().start().stop();
            String name = activity.getSimpleName();
            // The activity's name is the failure message, so a failure shows which activity did
            // not report.
            assertTrue(name, analytics().containsAll(List.of("reportActivityStart " + name, "reportActivityStop " + name)));
        }
    }

    @Test
    public void appTrackerIsMadeOnceFromItsConfiguration() {
        Miredex miredex = (Miredex) app;
        Tracker tracker = miredex.getTracker(Miredex.TrackerName.APP_TRACKER);
        assertNotNull(tracker);
        // The second call returns the same tracker, and only one newTracker line is logged across
        // both calls.
        assertSame(tracker, miredex.getTracker(Miredex.TrackerName.APP_TRACKER));
        assertEquals(List.of("newTracker YOUR_TRACKING_ID"), analytics());
        // A null tracker name gives no tracker.
        assertNull(miredex.getTracker(null));
    }
}

/*
 * Stand-in for Google Analytics: nothing is sent anywhere; what the app reports goes to the log
 * under the tag GoogleAnalytics.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.Log;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;

public class GoogleAnalytics {

    private static final String TAG = "GoogleAnalytics";
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null)
            instance = new GoogleAnalytics(context.getApplicationContext());
        return instance;
    }

    /**
     * Reads ga_trackingId from the tracker configuration resource.
     */
    public Tracker newTracker(int configResId) {
        String trackingId = null;
        XmlResourceParser parser = context.getResources().getXml(configResId);
        try {
            while (parser.next() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG && "ga_trackingId".equals(parser.getAttributeValue(null, "name")))
                    trackingId = parser.nextText();
            }
        } catch (XmlPullParserException | IOException e) {
            throw new IllegalArgumentException(e);
        } finally {
            parser.close();
        }
        Log.i(TAG, "newTracker " + trackingId);
        return new Tracker(trackingId);
    }

    /**
     * Both activity reports only write to the log here, while the real GoogleAnalytics uses them
     * for its own reporting to the analytics service.
     */
    public void reportActivityStart(Activity activity) {
        Log.i(TAG, "reportActivityStart " + activity.getClass().getSimpleName());
    }

    public void reportActivityStop(Activity activity) {
        Log.i(TAG, "reportActivityStop " + activity.getClass().getSimpleName());
    }
}

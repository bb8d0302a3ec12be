/*
 * Stand-in for the Android host, run by the README's start command: it starts the catalogue
 * server, then runs the app under Robolectric as a device would, from the launcher activity of the
 * manifest, follows each activity that the app starts and prints what it shows.
 */
package stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.miredex.R;
import com.miredex.utils.Common;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.xwalk.core.XWalkView;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class Launcher {

    @Test
    public void start() throws Exception {
        CatalogueServer server = new CatalogueServer(Paths.get("stubs/catalogue"), Integer.getInteger("server.port", 0));
        Common.GAMES_URL = server.url("/miredex.json");
        Common.APP_SERVER_URL = server.url(CatalogueServer.REGISTER_PATH + "?key=1");
        Context context = RuntimeEnvironment.getApplication();
        // Frames run only when the clock moves, so the main screen's endless arrow animation
        // lets the main looper go idle.
        ShadowChoreographer.setPaused(true);

        Activity main = next(start(context.getPackageManager().getLaunchIntentForPackage(context.getPackageName())));
        GridView grid = main.findViewById(R.id.game_grid);
        draw(grid);
        String[] imageUrls = ReflectionHelpers.getField(main, "imageUrls");
        for (int i = 0; i < grid.getChildCount(); i++) {
            Bitmap thumbnail = thumbnail((ImageView) grid.getChildAt(i));
            System.out.println("game " + i + ": " + imageUrls[i] + " shown " + thumbnail.getWidth() + "x" + thumbnail.getHeight());
        }
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            ShadowAlertDialog shown = shadowOf((AlertDialog) dialog);
            CharSequence message = shown.getMessage().length() > 0 ? shown.getMessage() : ((TextView) shown.getView()).getText();
            System.out.println("dialog " + shown.getTitle() + ": " + message);
            dialog.dismiss();
        }

        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Activity play = next(main);
        await(() -> play.findViewById(R.id.game_webview) != null);
        WebView game = (WebView) ((XWalkView) play.findViewById(R.id.game_webview)).getChildAt(0);
        System.out.println("game view loaded " + shadowOf(game).getLastLoadedUrl());

        await(() -> !server.registrations.isEmpty());
        for (Map<String, String> registration : server.registrations)
            System.out.println("server registered " + registration);
        server.stop();
    }

    /**
     * Starts the activity that the intent names, as Android would.
     */
    public static Activity start(Intent intent) throws ClassNotFoundException {
        Class<? extends Activity> activity = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        System.out.println("started " + activity.getSimpleName());
        return Robolectric.buildActivity(activity, intent).setup().get();
    }

    /**
     * Waits until the activity starts another one, and returns its intent.
     */
    public static Intent started(Activity activity) throws InterruptedException {
        Intent[] started = new Intent[1];
        await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }

    /**
     * Waits until the activity starts another one, then starts that one.
     */
    public static Activity next(Activity activity) throws Exception {
        return start(started(activity));
    }

    /**
     * Lays out and draws the grid once, which starts each cell's image load, then waits until
     * every cell shows its image.
     */
    public static void draw(GridView grid) throws Exception {
        grid.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 480, 800);
        grid.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        for (int i = 0; i < grid.getChildCount(); i++) {
            ImageView cell = (ImageView) grid.getChildAt(i);
            await(() -> thumbnail(cell) != null);
        }
    }

    /**
     * The bitmap that the cell shows, or null while it has none.
     */
    public static Bitmap thumbnail(ImageView cell) {
        LayerDrawable layers = (LayerDrawable) cell.getDrawable();
        for (int i = 0; i < layers.getNumberOfLayers(); i++) {
            if (layers.getDrawable(i) instanceof BitmapDrawable && ((BitmapDrawable) layers.getDrawable(i)).getBitmap() != null)
                return ((BitmapDrawable) layers.getDrawable(i)).getBitmap();
        }
        return null;
    }

    /**
     * Runs the main looper, its clock moving 10 ms a turn, until the condition holds, for ten
     * seconds at most.
     */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("Timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }
}

package tek.games.net.jigsawpuzzle;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import gameserver.GameServer;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part of starting the app (README's start command): launches the manifest's LAUNCHER
 * activity as Android would, runs the main looper, follows every activity started, and for each
 * screen prints the activity's name and the texts shown and saves a PNG under target/screens/.
 * It first starts the stand-in game server of stubs/ on 127.0.0.1 and points the app at it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp-port-xhdpi")
public class StartApp {
    private static final int MAX_SCREENS = Integer.getInteger("start.screens", 4);
    private static final int LAUNCHES = Integer.getInteger("start.launches", 2);
    private static final long WAIT_MS = Long.getLong("start.waitMs", 10000);

    @Test
    public void start() throws Exception {
        File dir = new File(System.getProperty("start.screenDir", "target/screens"));
        dir.mkdirs();
        android.content.Context context = RuntimeEnvironment.getApplication();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(context.getPackageName());
        List<ResolveInfo> found = context.getPackageManager().queryIntentActivities(launch, 0);
        GameServer server = GameServer.start(0); // the stand-in game server the app's CdnConfig talks to
        System.setProperty("cdn.baseUrl", server.getBaseUrl());
        try {
            for (int run = 1; run <= LAUNCHES; run++) {
                System.out.println("[launch] " + run);
                follow(new Intent(launch).setClassName(context, found.get(0).activityInfo.name), new File(dir, "run" + run));
            }
        } finally {
            server.stop();
        }
    }

    private static void follow(Intent intent, File dir) throws Exception {
        dir.mkdirs();
        for (int screen = 1; intent != null && screen <= MAX_SCREENS; screen++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            intent = null;
            String shown = null;
            int shot = 0;
            for (long waited = 0; waited <= WAIT_MS && intent == null; waited += 50) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50); // the looper runs no faster than real time, so the app's worker threads keep pace with it
                intent = shadowOf(activity).getNextStartedActivity();
                StringBuilder texts = new StringBuilder();
                collect(activity.getWindow().getDecorView(), texts);
                if (intent != null || !texts.toString().equals(shown)) { // a new screen state: print and save it
                    shown = texts.toString();
                    report(activity, shown, new File(dir, String.format("%02d-%s-%d.png", screen, type.getSimpleName(), shot++)));
                }
            }
        }
    }

    private static void report(Activity activity, String texts, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        System.out.println("[screen] " + activity.getClass().getName() + " -> " + png + "\n  texts:" + texts);
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    private static void collect(View view, StringBuilder texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append(" [").append(((TextView) view).getText()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}

/*
 * Walks the app screen by screen inside one Robolectric test, which main also runs directly. Each
 * loop pass builds the activity named by the pending intent and lets waitForScreen poll the shared
 * main looper through Host.idleUntil. The pass then prints the screen's visible texts and draws
 * its decor view to a PNG. The intent that waitForScreen returns drives the next pass, so the walk
 * stops at the first screen that settles without starting another activity.
 */
package ru.zalvolio.okmusic.host;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import ru.zalvolio.okmusic.activities.SplashActivity;
import ru.zalvolio.okmusic.stubserver.MusicApiServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric as a new user would: does the host's part (see Host), opens
 * SplashActivity, follows each activity that is started, and for each screen prints the texts it
 * shows and saves a PNG of it under target/screens. Run through the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

    /**
     * Upper bound per screen. On timeout the last poll found no started activity, so waitForScreen
     * returns null and a screen that never settles ends the walk.
     */
    private static final long SCREEN_TIMEOUT_MS = 20000;
    /**
     * A screen counts as settled once its text list has stayed equal for longer than this,
     * measured across idleUntil's polls about 20 ms apart.
     */
    private static final long STABLE_MS = 2500;

    public static void main(String[] args) {
        // The exit code is 0 only when the test passed, so a calling shell can tell success from
        // failure.
        Result result = JUnitCore.runClasses(Launcher.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        MusicApiServer server = Host.startServer();
        Host.startServices();
        File screens = new File("target/screens");
        screens.mkdirs();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SplashActivity.class);
        // screen numbers both the printed headers and the PNG names, starting at 1. The loop
        // continues only while a screen started another activity.
        for (int screen = 1; intent != null; screen++) {
            // Each started intent needs an explicit component, since the class to build is read
            // from its class name.
            Class<? extends Activity> activityClass = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() drives the activity through create, start, resume and visible, so it has a
            // laid-out decor view to read and draw.
            Activity activity = Robolectric.buildActivity(activityClass, intent).setup().get();
            // The wait comes before printing and saving, so both show the settled screen rather
            // than its first frame.
            intent = waitForScreen(activity);
            String name = activityClass.getSimpleName();
            System.out.println("== Screen " + screen + ": " + name);
            for (String text : texts(activity)) {
                System.out.println("   " + text);
            }
            File png = new File(screens, screen + "-" + name + ".png");
            save(activity, png);
            System.out.println("   (picture: " + png.getPath() + ")");
        }
        server.stop();
    }

    /** Waits until the activity starts another one (returned) or what it shows stops changing (null). */
    private static Intent waitForScreen(final Activity activity) {
        // One-element arrays let the lambda, which may capture only effectively final locals, keep
        // its state from one poll to the next.
        final Intent[] next = new Intent[1];
        final List<String>[] last = new List[] {texts(activity)};
        final long[] changed = {System.currentTimeMillis()};
        Host.idleUntil(() -> {
            // getNextStartedActivity takes the intent off Robolectric's queue, so each started
            // activity is seen only once.
            next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            List<String> now = texts(activity);
            if (!now.equals(last[0])) {
                last[0] = now;
                changed[0] = System.currentTimeMillis();
            }
            // For example, if texts last changed at t=1000 and nothing was started, the condition
            // first holds at a poll after t=3500.
            return next[0] != null || System.currentTimeMillis() - changed[0] > STABLE_MS;
        }, SCREEN_TIMEOUT_MS);
        return next[0];
    }

    private static List<String> texts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // Invisible and gone views are skipped along with their whole subtree, so hidden texts are
        // neither printed nor counted as changes.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), texts);
            }
        }
    }

    private static void save(Activity activity, File png) throws Exception {
        View root = activity.getWindow().getDecorView();
        // Both sides are clamped to at least 1 because createBitmap rejects zero sizes, which a
        // view that was never laid out would report.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

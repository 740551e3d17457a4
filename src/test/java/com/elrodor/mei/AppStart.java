package com.elrodor.mei;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import stubs.StubServer;

/**
 * The app's start (README): in its host, Robolectric, it starts the server stand-in on a free
 * loopback port, points the app at it, launches the manifest's launcher activity and saves a
 * screenshot of its screen. Not a test: it makes no clicks and no checks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp")
public class AppStart {

    @Test
    public void start() throws Exception {
        // Port 0 leaves the choice of a free port to the system; getPort gives the one in use.
        StubServer server = new StubServer(0, new File("stubs/server"));
        // commit, not apply, writes before returning, so the launched activity reads the new
        // server.
        RuntimeEnvironment.getApplication().getSharedPreferences("Elrodor", 0).edit()
                .putString("server", "http://127.0.0.1:" + server.getPort()).commit();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class comes from the manifest, so renaming it needs no change here.
        Activity activity = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        // Runs a second of queued main-thread work, such as delayed posts, before the screenshot.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        View screen = activity.getWindow().getDecorView();
        // The decor view has a size only after setup has laid it out; the qualifiers make it 411
        // by 731 dp.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot of " + activity.getClass().getSimpleName() + ": " + file);
        server.stop();
    }
}

package com.example.myandroid;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.stream.Stream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs CellTracker in its host as the host starts an app, with the stand-in servers,
 * prints its eleven status lines and the files it wrote, and saves a picture of its window.
 * Run it with: mvn -B test -Dtest=CellTrackerStart
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CellTrackerStart extends AppTestBase {
    @Test
    public void start() throws Exception {
        launch();
        // Thirty rounds of 100 ms sleep and 100 ms of looper time, about three seconds, let worker
        // answers arrive and timed updates run.
        for (int i = 0; i < 30; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        for (int i = 1; i <= 11; i++) System.out.println("Line " + i + ": " + line(i));
        try (Stream<Path> files = Files.walk(CellTracker.appDir.toPath())) {
            files.filter(Files::isRegularFile).forEach(f -> System.out.println("File: " + f));
        }
        // NATIVE graphics mode lets the drawn window give real pixels. The size comes from the
        // layout done after visible().
        View window = app.getWindow().getDecorView();
        Bitmap picture = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(picture));
        // Written under target, Maven's build output directory.
        File png = new File("target", "celltracker.png");
        try (OutputStream out = new FileOutputStream(png)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Window: " + png.getAbsolutePath());
        controller.pause().stop().destroy();
    }
}

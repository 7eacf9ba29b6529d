package com.briravex.countdowns;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The start command (README): starts the app under Robolectric as a person would, to the main
 * list, and writes a screenshot of each screen under target/screens with the texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * Numbers the files in the order screens appear, e.g. 01-TutorialActivity.png.
     */
    private int iCount = 0;

    @Test
    public void start() throws Exception {
        AppDriver.startApp(screen -> {
            File file = new File("target/screens", String.format("%02d-%s.png", ++iCount, screen.getClass().getSimpleName()));
            try {
                AppDriver.screenshot(screen, file);
            } catch (Exception e) {
                // The per-screen callback cannot throw checked exceptions, so they are wrapped.
                throw new RuntimeException(e);
            }
            System.out.println("== " + file + ": " + AppDriver.texts(screen.getWindow().getDecorView()));
        });
    }
}

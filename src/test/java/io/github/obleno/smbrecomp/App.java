package io.github.obleno.smbrecomp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;

/** Starts the app as a user would, with the game installed, and drives it by touch and keys. */
final class App {
    private App() {
    }

    /** MainActivity started over an installed game, with settings.ini holding the given lines. */
    static MainActivity start(String settingsIni) throws Exception {
        ShadowNativeBridge.reset();
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        StartTest.write(new File(files, "game/default.xex"), "xex!");
        if (settingsIni != null) StartTest.write(new File(files, UxSettings.FILE), settingsIni);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle(a, 100);
        return a;
    }

    /**
     * Lets the main looper's clock run, so the overlay's poll sees the game's scene, then draws a
     * frame of the window as the device would.
     */
    static void idle(MainActivity a, long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        View v = a.getWindow().getDecorView();
        v.draw(new Canvas(Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    static ViewGroup root(Activity a) {
        ViewGroup content = a.findViewById(android.R.id.content);
        return (ViewGroup) content.getChildAt(1);
    }

    static TouchOverlay overlay(Activity a) {
        return (TouchOverlay) root(a).getChildAt(0);
    }

    static TextView fps(Activity a) {
        return (TextView) root(a).getChildAt(1);
    }

    static GameMenu editBar(Activity a) {
        return (GameMenu) root(a).getChildAt(2);
    }

    static void key(Activity a, int code) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    static void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(now, now, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    static void tap(View v, float x, float y) {
        touch(v, MotionEvent.ACTION_DOWN, x, y);
        touch(v, MotionEvent.ACTION_UP, x, y);
    }

    static void tap(View v, TouchOverlay.Control k) {
        tap(v, k.cx, k.cy);
    }

    static String settingsFile() throws Exception {
        return java.nio.file.Files.readString(
                new File(RuntimeEnvironment.getApplication().getFilesDir(), UxSettings.FILE).toPath());
    }
}

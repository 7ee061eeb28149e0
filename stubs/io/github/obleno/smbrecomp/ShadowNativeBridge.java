// Stand-in for the native game (engine and renderer), which can't be had here: a Robolectric
// shadow of NativeBridge, registered in robolectric.properties. It loads no library, keeps what
// the app hands the game, answers the scene a test sets and counts frames at the fps limit.
package io.github.obleno.smbrecomp;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(NativeBridge.class)
public class ShadowNativeBridge {
    public static String gameDir;
    public static int fpsLimit;
    public static boolean touchEnabled;
    public static int buttons;
    /** The scene gameState answers; 0 until set. */
    public static int scene;
    private static long startedAt;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static void start(String dir) {
        gameDir = dir;
        startedAt = SystemClock.uptimeMillis();
    }

    @Implementation
    protected static void touch(int mask) {
        buttons = mask;
    }

    @Implementation
    protected static void setFpsLimit(int fps) {
        fpsLimit = fps;
    }

    @Implementation
    protected static void setTouchEnabled(boolean enabled) {
        touchEnabled = enabled;
    }

    @Implementation
    protected static int gameState() {
        return scene;
    }

    /** Frames drawn since start at the fps limit, 60 a second when unlimited. */
    @Implementation
    protected static int frameCount() {
        int fps = fpsLimit == 0 ? 60 : fpsLimit;
        return (int) ((SystemClock.uptimeMillis() - startedAt) * fps / 1000);
    }

    /** Robolectric keeps a shadow's statics from test to test: each test starts with this. */
    public static void reset() {
        gameDir = null;
        fpsLimit = 0;
        touchEnabled = false;
        buttons = 0;
        scene = 0;
        startedAt = 0;
    }
}

package io.github.obleno.smbrecomp;

/** JNI entry points of the native game library. */
final class NativeBridge {
    static {
        System.loadLibrary("smbrecomp");
    }

    /** Starts the game on the files in gameDir. */
    static native void start(String gameDir);

    /** Held touch buttons as a mask of the {@link TouchOverlay} bits. */
    static native void touch(int buttons);

    /** 0 = unlimited. */
    static native void setFpsLimit(int fps);

    static native void setTouchEnabled(boolean enabled);

    /** The game's current scene (12 = title, 15 = paused, 0 = in a level once a menu was seen). */
    static native int gameState();

    /** Frames drawn since start. */
    static native int frameCount();
}

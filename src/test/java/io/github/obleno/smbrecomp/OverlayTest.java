package io.github.obleno.smbrecomp;

import static android.view.MotionEvent.ACTION_DOWN;
import static android.view.MotionEvent.ACTION_MOVE;
import static android.view.MotionEvent.ACTION_POINTER_INDEX_SHIFT;
import static android.view.MotionEvent.ACTION_UP;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.input.InputManager;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The overlay's jobs, run from the app's start with the game stand-in playing the game. */
@RunWith(RobolectricTestRunner.class)
public class OverlayTest {

    /** Two fingers, on controls a and b; action is for the second. */
    private static void twoFingers(View v, int action, TouchOverlay.Control a, TouchOverlay.Control b) {
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        props[0].id = 0;
        props[1].id = 1;
        coords[0].x = a.cx;
        coords[0].y = a.cy;
        coords[1].x = b.cx;
        coords[1].y = b.cy;
        long now = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action | (1 << ACTION_POINTER_INDEX_SHIFT), 2,
                props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static void titleScene(MainActivity a) {
        ShadowNativeBridge.scene = 12;
        App.idle(a, 200);
    }

    private static void enterLevel(MainActivity a) {
        titleScene(a);
        ShadowNativeBridge.scene = 0;
        App.idle(a, 200);
    }

    @Test
    public void touchControlsSendTheirBitsWhileHeld() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay o = App.overlay(a);
        TouchOverlay.Control dpad = o.controls[0], jump = o.controls[1], run = o.controls[2];
        App.touch(o, ACTION_DOWN, jump.cx, jump.cy);
        assertEquals(TouchOverlay.A, ShadowNativeBridge.buttons);
        twoFingers(o, MotionEvent.ACTION_POINTER_DOWN, jump, run);
        assertEquals(TouchOverlay.A | TouchOverlay.X, ShadowNativeBridge.buttons);
        twoFingers(o, MotionEvent.ACTION_POINTER_UP, jump, run);
        assertEquals(TouchOverlay.A, ShadowNativeBridge.buttons);
        App.touch(o, ACTION_UP, jump.cx, jump.cy);
        assertEquals(0, ShadowNativeBridge.buttons);

        // The d-pad: a dead zone in the middle; right held stays right on a mostly vertical move.
        App.touch(o, ACTION_DOWN, dpad.cx + dpad.r * 0.1f, dpad.cy);
        assertEquals(0, ShadowNativeBridge.buttons);
        App.touch(o, ACTION_MOVE, dpad.cx + dpad.r * 0.5f, dpad.cy);
        assertEquals(TouchOverlay.RIGHT, ShadowNativeBridge.buttons);
        App.touch(o, ACTION_MOVE, dpad.cx + dpad.r * 0.5f, dpad.cy + dpad.r * 0.55f);
        assertEquals(TouchOverlay.RIGHT, ShadowNativeBridge.buttons);
        App.touch(o, ACTION_UP, dpad.cx, dpad.cy);
        // From rest the same touch reads down, and outside a level up and down are sent.
        App.touch(o, ACTION_DOWN, dpad.cx + dpad.r * 0.5f, dpad.cy + dpad.r * 0.55f);
        assertEquals(TouchOverlay.DOWN, ShadowNativeBridge.buttons);
        App.touch(o, ACTION_MOVE, dpad.cx - dpad.r * 0.8f, dpad.cy);
        assertEquals(TouchOverlay.LEFT, ShadowNativeBridge.buttons);
        twoFingers(o, MotionEvent.ACTION_POINTER_DOWN, dpad, jump);
        Canvas c = new Canvas(Bitmap.createBitmap(o.getWidth(), o.getHeight(), Bitmap.Config.ARGB_8888));
        o.draw(c);
        App.touch(o, ACTION_UP, dpad.cx, dpad.cy);

        enterLevel(a);
        App.touch(o, ACTION_DOWN, dpad.cx, dpad.cy - dpad.r * 0.8f);
        assertEquals(0, ShadowNativeBridge.buttons);
        twoFingers(o, MotionEvent.ACTION_POINTER_DOWN, dpad, jump);
        assertEquals(TouchOverlay.A, ShadowNativeBridge.buttons);
        o.draw(c);
        App.touch(o, ACTION_UP, dpad.cx, dpad.cy);

        // A swipe up on the left half, off the controls, sends up while held.
        float x = o.getWidth() * 0.4f, y = o.getHeight() * 0.3f;
        App.touch(o, ACTION_DOWN, x, y);
        App.touch(o, ACTION_MOVE, x, y - o.getHeight() * 0.1f);
        assertEquals(TouchOverlay.UP, ShadowNativeBridge.buttons);
        App.touch(o, ACTION_UP, x, y - o.getHeight() * 0.1f);
        assertEquals(0, ShadowNativeBridge.buttons);
    }

    @Test
    public void channelPlatesTakeTapsOnTheTitleSceneOnly() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay o = App.overlay(a);
        titleScene(a);
        App.tap(o, o.controls[6]);
        assertTrue(o.dialogOpen());
        App.key(a, KeyEvent.KEYCODE_BUTTON_B);
        assertFalse(o.dialogOpen());
        assertNull(shadowOf(a).getNextStartedActivity());
        enterLevel(a);
        App.tap(o, o.controls[6]);
        assertFalse(o.dialogOpen());
    }

    @Test
    public void hiddenControlsSendNothing() throws Exception {
        MainActivity a = App.start("overlay=0\n");
        TouchOverlay o = App.overlay(a);
        assertFalse(ShadowNativeBridge.touchEnabled);
        App.touch(o, ACTION_DOWN, o.controls[1].cx, o.controls[1].cy);
        assertEquals(0, ShadowNativeBridge.buttons);
        // The settings button stays reachable.
        App.touch(o, ACTION_UP, o.controls[5].cx, o.controls[5].cy);
        App.tap(o, o.controls[5]);
        assertTrue(a.ux.panelOpen());
    }

    @Test
    public void autoHidesTheControlsWhileAPadIsConnected() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay o = App.overlay(a);
        assertTrue(ShadowNativeBridge.touchEnabled);
        InputDevice pad = new InputDevice.Builder().setId(7).setName("pad")
                .setSources(InputDevice.SOURCE_GAMEPAD | InputDevice.SOURCE_JOYSTICK).build();
        shadowOf(a.getSystemService(InputManager.class)).addInputDevice(pad);
        shadowOf(a.getSystemService(InputManager.class)).addInputDeviceKeys(7,
                new int[]{KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B});
        App.idle(a, 1000);
        assertFalse(ShadowNativeBridge.touchEnabled);
        App.touch(o, ACTION_DOWN, o.controls[1].cx, o.controls[1].cy);
        assertEquals(0, ShadowNativeBridge.buttons);
        shadowOf(a.getSystemService(InputManager.class)).removeInputDevice(7);
        App.idle(a, 1000);
        assertTrue(ShadowNativeBridge.touchEnabled);
    }

    /** Select+Start opens the panel; its "Editar controles" row starts edit mode. */
    private static void editControls(MainActivity a) {
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        App.key(a, KeyEvent.KEYCODE_BUTTON_START);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT));
        App.idle(a, 100);
        for (int i = 0; i < 5; i++) App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_BUTTON_A);
        App.idle(a, 100);
    }

    @Test
    public void editedLayoutIsSavedAndUsedAtTheNextStart() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay o = App.overlay(a);
        editControls(a);
        // A drag moves the picked control (the jump button).
        App.touch(o, ACTION_DOWN, o.controls[1].cx, o.controls[1].cy);
        App.touch(o, ACTION_MOVE, o.getWidth() / 2f, o.getHeight() / 2f);
        App.touch(o, ACTION_UP, o.getWidth() / 2f, o.getHeight() / 2f);
        assertEquals(o.getWidth() / 2f, o.controls[1].cx, 0.01f);
        // The edit bar: size one step up, X one step right.
        for (int k : new int[]{KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_DOWN,
                KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_BUTTON_B})
            App.key(a, k);
        assertTrue(App.settingsFile().contains("ctl.jump=0.51,0.5,0.292,-1.0,1.0\n"));

        MainActivity next = App.start(null);
        TouchOverlay moved = App.overlay(next);
        assertEquals(moved.getWidth() * 0.51f, moved.controls[1].cx, 0.01f);
        // "Resetar layout" drops the edits.
        editControls(next);
        for (int i = 0; i < 6; i++) App.key(next, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(next, KeyEvent.KEYCODE_BUTTON_A);
        assertFalse(App.settingsFile().contains("ctl."));
        assertEquals(moved.getWidth() * 0.91f, moved.controls[1].cx, 0.01f);
    }

    @Test
    public void channelPlateAsksThenOpensTheChannel() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay o = App.overlay(a);
        titleScene(a);
        float sc = o.getHeight() / 1080f, w = o.getWidth() / 2f, y = o.getHeight() / 2f + 83 * sc;
        float[][] taps = {{w - 139 * sc, y}, {1, 1}, {w + 139 * sc, y}};   // Cancelar, outside, Abrir
        for (float[] t : taps) {
            App.tap(o, o.controls[6]);
            App.idle(a, 20);
            App.tap(o, t[0], t[1]);
            assertFalse(o.dialogOpen());
        }
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(ChannelsGroup.CHANNELS[0][2], open.getDataString());
        assertNull(shadowOf(a).getNextStartedActivity());
        // On a pad, A opens.
        App.tap(o, o.controls[6]);
        App.key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertEquals(ChannelsGroup.CHANNELS[0][2], shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void fpsReadoutShowsTheFramesOfTheLastSecond() throws Exception {
        MainActivity a = App.start("show_fps=1\nfps_limit=30\n");
        App.idle(a, 2000);
        assertEquals(View.VISIBLE, App.fps(a).getVisibility());
        assertEquals("30 fps", App.fps(a).getText().toString());
        // Recreated, the old activity polls the game no more: its readout keeps its last count.
        a.recreate();
        App.idle(a, 100);
        ShadowNativeBridge.fpsLimit = 60;
        App.idle(a, 2000);
        assertEquals("30 fps", App.fps(a).getText().toString());
        assertEquals(View.GONE, App.fps(App.start("show_fps=0\n")).getVisibility());
    }

    @Test
    public void backClosesTheInnermostLayerThenLeaves() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay o = App.overlay(a);
        titleScene(a);
        App.tap(o, o.controls[6]);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        App.key(a, KeyEvent.KEYCODE_BUTTON_START);
        assertTrue(o.dialogOpen() && a.ux.panelOpen());
        App.key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(!o.dialogOpen() && a.ux.panelOpen());
        App.key(a, KeyEvent.KEYCODE_BACK);
        assertFalse(a.ux.panelOpen());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_SELECT));
        editControls(a);
        assertEquals(View.VISIBLE, App.editBar(a).getVisibility());
        App.key(a, KeyEvent.KEYCODE_BACK);
        assertEquals(View.GONE, App.editBar(a).getVisibility());
        assertFalse(a.isFinishing());
        App.key(a, KeyEvent.KEYCODE_BACK);
        assertTrue(a.isFinishing());
    }
}

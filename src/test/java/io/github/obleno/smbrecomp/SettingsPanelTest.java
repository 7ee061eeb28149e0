package io.github.obleno.smbrecomp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** settings.ini, and the settings panel that edits it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPanelTest {

    @Test
    public void settingsFileIsReadAsItsRulesSayAndChangesLastToTheNextStart() throws Exception {
        MainActivity a = App.start("# mine\nfps_limit=45\noverlay=5\nopacity=3\nshow_fps=yes\n"
                + "widescreen=16:9\nctl.jump=2,-1,0.9,0.05\nctl.run=0.5,0.5\nctl.back=0.5,x,0.2\nnot a line\n");
        UxSettings s = UxSettings.load(RuntimeEnvironment.getApplication().getFilesDir());
        assertEquals(60, s.fpsLimit);
        assertEquals(2, s.overlay);
        assertEquals(1f, s.opacity, 0);
        assertFalse(s.showFps);
        assertEquals("16:9", s.widescreen);
        assertEquals("[jump]", s.layout.keySet().toString());
        float[] jump = s.layout.get("jump");
        assertEquals("1.0 0.0 0.5 0.1 1.0", jump[0] + " " + jump[1] + " " + jump[2] + " " + jump[3] + " " + jump[4]);
        assertEquals(60, ShadowNativeBridge.fpsLimit);

        // Select+Start opens the panel; right on its first row steps the fps limit to 120.
        App.key(a, KeyEvent.KEYCODE_BUTTON_SELECT);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        assertTrue(a.ux.panelOpen());
        App.idle(a, 100);
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(120, ShadowNativeBridge.fpsLimit);
        assertTrue(App.settingsFile().contains("fps_limit=120\n"));

        App.start(null);
        assertEquals(120, ShadowNativeBridge.fpsLimit);
    }

    @Test
    public void panelOpensByTouchAndPadAndLeadsToEditMode() throws Exception {
        MainActivity a = App.start(null);
        TouchOverlay overlay = App.overlay(a);
        App.tap(overlay, overlay.controls[5]);
        assertTrue(a.ux.panelOpen());
        // Select+Start closes it again.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_SELECT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        assertFalse(a.ux.panelOpen());
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_START));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_START));
        assertTrue(a.ux.panelOpen());
        App.idle(a, 100);

        // Down skips the headers: fps limit, fps readout, widescreen, overlay, opacity, edit.
        for (int i = 0; i < 4; i++) App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_DPAD_LEFT);
        assertTrue(App.settingsFile().contains("opacity=0.66\n"));
        App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_BUTTON_A);
        assertFalse(a.ux.panelOpen());
        assertEquals(View.VISIBLE, App.editBar(a).getVisibility());

        // In the edit bar: down to the size, right grows the jump button; B leaves edit mode.
        App.key(a, KeyEvent.KEYCODE_DPAD_DOWN);
        App.key(a, KeyEvent.KEYCODE_DPAD_RIGHT);
        App.key(a, KeyEvent.KEYCODE_BUTTON_B);
        assertEquals(View.GONE, App.editBar(a).getVisibility());
        assertTrue(App.settingsFile().contains("ctl.jump=0.91,0.68,0.292,-1.0,1.0\n"));
    }
}

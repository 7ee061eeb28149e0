/*
 * Lays a full-screen FrameLayout over the activity's content holding the touch overlay, an fps
 * readout, a hidden control-edit bar and, on demand, the settings panel. apply() pushes the fps
 * limit and touch enablement through NativeBridge and recomputes overlay visibility from the
 * off/auto/on policy, edit mode and whether a physical pad is connected. A self-rescheduling poll
 * reads the native game state every 100 ms, feeds it to the overlay, and about once a second
 * refreshes the fps text and pad-based visibility. Key events are routed in priority order: the
 * Select+Start combo, then an open overlay dialog, then the panel, then the edit bar.
 */
package io.github.obleno.smbrecomp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Locale;

/**
 * Owns the Android-side UI on top of the game: the {@link TouchOverlay} (sticks + buttons), the settings panel,
 * the overlay edit mode, and the controller combo that opens the panel. It applies {@link UxSettings}: the fps
 * limit and touch enablement go native, while the overlay visibility policy (off/auto/on) is decided here.
 */
final class UxController implements SettingsPanel.Host {

    private final Activity activity;
    private final UxSettings settings;
    private final TouchOverlay overlay;
    private final FrameLayout root;
    private final TextView fpsText;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever the settings panel is not shown; panelOpen, apply and the key routing all test
     * this.
     */
    private GameMenu panel;
    private GameMenu editBar;
    /**
     * Each flag holds whether the last event for that key was a down, so both true means both are
     * held now.
     */
    private boolean selectDown, startDown;
    private boolean editing;

    UxController(Activity activity, UxSettings settings) {
        this.activity = activity;
        this.settings = settings;
        float density = activity.getResources().getDisplayMetrics().density;

        root = new FrameLayout(activity);
        overlay = new TouchOverlay(activity, settings);
        // Every layout change made on the overlay is written straight to the settings file.
        overlay.onLayoutChanged = settings::save;
        root.addView(overlay, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        fpsText = new TextView(activity);
        fpsText.setTextColor(0xFFFFFF66);
        fpsText.setTypeface(Typeface.MONOSPACE, Typeface.BOLD);
        fpsText.setTextSize(13);
        fpsText.setShadowLayer(3, 0, 0, 0xFF000000);
        FrameLayout.LayoutParams fps = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        // Top margin of 6 dp; at density 2.0 that is 12 px below the top edge.
        fps.setMargins(0, Math.round(6 * density), 0, 0);
        root.addView(fpsText, fps);

        overlay.onSettings = this::openPanel;
        overlay.onSelectionChanged = this::syncEditBar;
        overlay.onOpenUrl = this::openUrl;
        // Built before the root is attached, so the edit bar sits under any panel added later by
        // openPanel.
        buildEditBar();
        activity.addContentView(root, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // Sends the loaded fps limit and touch enablement to native before the first poll runs.
        apply();

        // Posting defers the first poll to a later main-loop turn, after construction has
        // finished.
        handler.post(this::poll);
    }

    private void buildEditBar() {
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // 40% of the screen width, capped at 460 dp; a 2400 px wide screen at density 3 gives
        // min(960, 1380) = 960 px.
        int w = Math.round(Math.min(dm.widthPixels * 0.4f, dm.density * 460));
        editBar = new GameMenu(activity, "EDITAR CONTROLES", w, Math.round(dm.heightPixels * 0.94f));
        editBar.onClose = this::finishEdit;
        editBar.cycle("Controle", () -> overlay.selected() == null ? "" : overlay.selected().title,
                dir -> overlay.selectNext(dir));
        // Maps the size range 0.06..0.50 onto slider 0..1; size 0.28 reads as 0.5, and setting 0.5
        // writes back 0.06 + 0.44 * 0.5 = 0.28.
        editBar.slider("Tamanho", () -> (overlay.spec(overlay.selected())[2] - 0.06f) / (0.50f - 0.06f),
                v -> overlay.setSelectedSize(0.06f + (0.50f - 0.06f) * v),
                () -> Math.round(overlay.spec(overlay.selected())[2] * 100) + "%");
        // Same mapping over 0.10..1.0; slider 0.5 sets opacity 0.55, shown as "55%".
        editBar.slider("Opacidade", () -> (overlay.opacityOf(overlay.selected()) - 0.10f) / (1.0f - 0.10f),
                v -> overlay.setSelectedOpacity(0.10f + (1.0f - 0.10f) * v),
                () -> Math.round(overlay.opacityOf(overlay.selected()) * 100) + "%");
        // X and Y are raw 0..1 coordinates; each slider re-reads the other coordinate so it stays
        // put.
        editBar.slider("Posicao X", () -> overlay.spec(overlay.selected())[0],
                v -> overlay.setSelectedPos(v, overlay.spec(overlay.selected())[1]),
                () -> Math.round(overlay.spec(overlay.selected())[0] * 100) + "%").keyStep = 0.010f;
        editBar.slider("Posicao Y", () -> overlay.spec(overlay.selected())[1],
                v -> overlay.setSelectedPos(overlay.spec(overlay.selected())[0], v),
                () -> Math.round(overlay.spec(overlay.selected())[1] * 100) + "%").keyStep = 0.010f;
        editBar.cycle("Mostrar", () -> overlay.visibleOf(overlay.selected()) ? "sim" : "nao",
                dir -> overlay.toggleSelectedVisible());
        editBar.action("Resetar layout", this::onResetControls);
        editBar.action("Pronto", this::finishEdit);
        // Stays hidden until onEditControls shows it.
        editBar.setVisibility(View.GONE);
        root.addView(editBar, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    private void syncEditBar() {
        if (editBar != null) editBar.invalidate();
    }

    /**
     * A URL no installed app can handle throws a RuntimeException; it is logged instead of
     * reaching the caller.
     */
    private void openUrl(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException e) {
            Log.w("SmbRecomp", "cannot open " + url, e);
        }
    }

    // SettingsPanel.Host
    @Override public void onChanged() {
        // The file is saved before apply pushes the new values to native and the UI.
        settings.save();
        apply();
    }

    @Override public void onEditControls() {
        closePanel();
        editing = true;
        // Raises "off" to "auto" so the overlay is not left off after editing; finishEdit saves
        // this value.
        settings.overlay = Math.max(settings.overlay, 1);
        overlay.setEditing(true);
        // Focus starts on the first row, the control picker.
        editBar.setFocus(0);
        editBar.setVisibility(View.VISIBLE);
        apply();
    }

    @Override public void onResetControls() {
        overlay.resetLayout();
    }

    @Override public void onClose() {
        closePanel();
    }

    private void finishEdit() {
        editing = false;
        overlay.setEditing(false);
        editBar.setVisibility(View.GONE);
        // Persists the edited layout and the overlay policy set on entry.
        settings.save();
        // Recomputes visibility now that editing is false, which may hide the overlay again.
        apply();
    }

    boolean panelOpen() {
        return panel != null;
    }

    void openPanel() {
        // Repeated calls are no-ops while a panel is shown.
        if (panel != null) return;
        overlay.release();
        panel = SettingsPanel.build(activity, settings, this);
        root.addView(panel, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    void closePanel() {
        // Safe to call when nothing is open; does nothing.
        if (panel == null) return;
        root.removeView(panel);
        panel = null;
    }

    /** Push settings into the native side (fps limit, touch enablement) and refresh the UI. */
    private void apply() {
        NativeBridge.setFpsLimit(settings.fpsLimit);
        fpsText.setVisibility(settings.showFps ? View.VISIBLE : View.GONE);
        updateOverlayVisibility();
        if (panel != null) panel.invalidate();
        if (editBar != null) editBar.invalidate();
    }

    /** 0 = off, 1 = hidden while a physical pad is connected, 2 = always on; edit mode always shows it. */
    private void updateOverlayVisibility() {
        boolean pad = physicalPadPresent();
        // With policy 1 and a pad connected outside edit mode this is false, and the native side
        // also stops taking touch.
        boolean show = editing || settings.overlay == 2 || (settings.overlay == 1 && !pad);
        overlay.setButtonsVisible(show);
        NativeBridge.setTouchEnabled(show);
        overlay.invalidate();
    }

    /** A real gamepad or joystick with A and B buttons; virtual devices and touchscreens don't count. */
    static boolean physicalPadPresent() {
        for (int id : InputDevice.getDeviceIds()) {
            InputDevice dev = InputDevice.getDevice(id);
            // Virtual devices are skipped, whatever their sources.
            if (dev == null || dev.isVirtual()) continue;
            int src = dev.getSources();
            // Masks with == so every bit of the source constant must be set, not just a shared
            // bit.
            boolean pad = (src & InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD
                    || (src & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK;
            // Devices that also report a touchscreen source are excluded.
            if (pad && (src & InputDevice.SOURCE_TOUCHSCREEN) != InputDevice.SOURCE_TOUCHSCREEN) {
                // hasKeys returns one flag per code in argument order, so keys[0] is A and keys[1]
                // is B.
                boolean[] keys = dev.hasKeys(KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_BUTTON_B);
                if (keys[0] && keys[1]) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs every 100 ms: scene-based overlay state; every 10th poll the fps readout and overlay visibility. */
    private int lastFrames, polls;
    private boolean seenMenu;

    private void poll() {
        polls++;
        int state = NativeBridge.gameState();
        if (state > 0 && state != 15) seenMenu = true; // 15 = paused
        // State 0 counts as in a level only after some other nonpaused state was seen; at launch,
        // before any menu, state 0 gives false.
        boolean inLevel = (state == 0 && seenMenu) || state == 15;
        overlay.setInLevel(inLevel);
        overlay.setOnTitle(state == 12);
        overlay.setPaused(state == 15);
        // Ten polls of 100 ms make about one second, so the frame delta approximates fps; frames
        // 1260 after 1200 shows "60 fps".
        if (polls % 10 == 0) {
            int frames = NativeBridge.frameCount();
            if (settings.showFps) fpsText.setText(String.format(Locale.US, "%d fps", frames - lastFrames));
            // Updated even while the readout is hidden, so turning it on never shows a delta
            // spanning many seconds.
            lastFrames = frames;
            // Rechecks pad presence about once a second, so connecting a pad hides the overlay in
            // auto mode.
            updateOverlayVisibility();
        }
        // Reschedules itself on every run until the activity is destroyed; the handler uses the
        // main looper, so poll always runs on the UI thread and may touch views.
        if (!activity.isDestroyed()) handler.postDelayed(this::poll, 100);
    }

    /** Controller combo (Select + Start together) opens the panel; while the panel is open it gets focus navigation. */
    boolean onKey(KeyEvent event) {
        int code = event.getKeyCode();
        boolean down = event.getAction() == KeyEvent.ACTION_DOWN;
        if (code == KeyEvent.KEYCODE_BUTTON_SELECT) selectDown = down;
        if (code == KeyEvent.KEYCODE_BUTTON_START) startDown = down;
        // Fires on the down of whichever key completes the pair; holding Select then pressing
        // Start toggles the panel.
        if (down && selectDown && startDown && (code == KeyEvent.KEYCODE_BUTTON_START || code == KeyEvent.KEYCODE_BUTTON_SELECT)) {
            if (panel != null) closePanel(); else openPanel();
            return true;
        }
        // While a dialog is open every key is consumed, including up events and unrelated keys.
        if (overlay.dialogOpen()) {
            // A / Enter = yes, B / Back = no.
            if (down && (code == KeyEvent.KEYCODE_BUTTON_A || code == KeyEvent.KEYCODE_ENTER)) overlay.answerDialog(true);
            else if (down && (code == KeyEvent.KEYCODE_BUTTON_B || code == KeyEvent.KEYCODE_BACK)) overlay.answerDialog(false);
            return true;
        }
        // The panel gets keys ahead of the edit bar when both are up, since the combo can open it
        // during editing.
        if (panel != null) return panel.onKey(event);
        if (editing) return editBar.onKey(event);
        return false;
    }

    /** Back key while a menu/edit mode is open: close it and consume the key; otherwise pass it to the game. */
    boolean onBack() {
        // Checks in the same priority order as onKey: dialog, then panel, then edit mode.
        if (overlay.dialogOpen()) { overlay.answerDialog(false); return true; }   // back = no
        if (panel != null) { closePanel(); return true; }
        if (editing) { finishEdit(); return true; }
        return false;
    }
}

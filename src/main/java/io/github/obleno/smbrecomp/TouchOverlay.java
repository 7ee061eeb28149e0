/*
 * Draws on-screen touch controls over the game and turns touches into one button bitmask sent to
 * NativeBridge.touch. Each control's layout spec lives in settings.layout under its id; spec()
 * falls back to the defaults, relayout() turns the fractions into pixel centres and radii, and
 * every edit goes through store(), which saves, relays out and notifies. During play a pointer is
 * bound to a control at DOWN, a left-side swipe pointer adds UP or DOWN, and after each event the
 * held bits are recomputed and pushed only when they change. Edit mode and the channel-logo dialog
 * take over touch input while active.
 */
package io.github.obleno.smbrecomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Touch controls, super-imposed directly on the game (passthrough).
 *
 * Everything is editable: in edit mode you tap a control to select it,
 * drag it, resize it, change its opacity, toggle its visibility or set an
 * exact position (fraction of the screen). Untouched controls use the
 * hard-coded defaults. Edits apply immediately.
 */
final class TouchOverlay extends View {

    /**
     * Each constant is a distinct single bit, so several held controls OR together into one mask
     * without clashing.
     */
    static final int A = 1, X = 4, B = 2,
                     START = 64,
                     UP = 256, DOWN = 512,
                     LEFT = 1024, RIGHT = 2048;

    /** A touch control; its layout spec is [x, y, size, opacity, visible]. */
    static final class Control {
        /**
         * The id is the key into settings.layout.
         */
        final String id, title;
        final int bit;                 // button bit (0 = none: dpad/settings/channels)
        /**
         * x and y are fractions of the view width and height; size is a diameter as a fraction of
         * the view height, so a size of 0.27 on a 1080 px tall view gives r = 145.8 px.
         */
        final float defX, defY, defSize, defOpacity;
        /**
         * menuOnly controls appear only outside a level or while paused; when canHide is false the
         * stored visible flag is ignored and the control is always active.
         */
        final boolean menuOnly, canHide;
        /**
         * Pixel centre and radius, rewritten by every relayout().
         */
        float cx, cy, r;
        Control(String id, String title, int bit, float x, float y, float size,
                float opacity, boolean menuOnly, boolean canHide) {
            this.id = id; this.title = title; this.bit = bit;
            defX = x; defY = y; defSize = size; defOpacity = opacity;
            this.menuOnly = menuOnly; this.canHide = canHide;
        }
    }

    /**
     * Order matters: the fields below take indices 0, 5 and 6, and setEditing and onDraw refer to
     * indices 1 to 4 directly.
     */
    final Control[] controls = {
        //            id        name        bit  x     y     size  opacity menuOnly canHide
        new Control("dpad",    "D-pad",     0,  0.13f,0.72f,0.46f,0.92f,  false,   true),
        new Control("jump",    "Pular (A)", A,  0.91f,0.68f,0.27f,0.92f,  false,   true),
        new Control("run",     "Correr / especial (X)", X, 0.76f,0.81f,0.23f,0.92f, false, true),
        new Control("pause",   "Pausa (START)", START, 0.80f,0.11f,0.13f,0.85f, false, true),
        new Control("back",    "Voltar (B)", B, 0.93f,0.40f,0.15f,0.92f, false, true),
        new Control("settings","Ajustes",  0,  0.05f,0.09f,0.13f,0.60f,  false,   false),
        new Control("logos",   "Logos dos canais", 0, 0.205f,0.145f,0.096f,1.00f, true, true),
    };
    private final Control dpadCtl = controls[0];
    private final Control settingsCtl = controls[5];
    private final Control channelsCtl = controls[6];

    private final ChannelsGroup group;
    private final UxSettings settings;
    private final Paint paint = new Paint();
    private final Paint ring = new Paint(Paint.ANTI_ALIAS_FLAG);

    private boolean inLevel, onTitle, paused, buttonsOn = true;
    /**
     * The array passed in becomes the stored spec; relayout runs at once so cx, cy and r match it
     * before listeners are told.
     */
    private void store(Control k, float[] spec) {
        settings.layout.put(k.id, spec);
        relayout();
        if (onLayoutChanged != null) onLayoutChanged.run();
    }
    private boolean editing;
    private Control selected;

    Runnable onSettings;
    Runnable onLayoutChanged;
    Runnable onSelectionChanged;
    Consumer<String> onOpenUrl;

    /**
     * Pointer id to the control it touched at DOWN; it drives both held bits and the pressed look
     * of bitless controls.
     */
    private final Map<Integer, Control> owner = new HashMap<>();
    /**
     * -1 means no swipe; only one pointer can swipe at a time.
     */
    private int swipePointer = -1;
    private float swipeOy;
    private int swipeBits;
    private int pressed;
    /**
     * Starts at -1, which no mask can equal, so the first push always reaches the native side,
     * even with nothing held.
     */
    private int sent = -1;
    /**
     * One of 'l', 'r', 'u', 'd' or 0; feeds the d-pad hysteresis and the d-pad bitmap.
     */
    private char dpadDir;

    TouchOverlay(Context c, UxSettings settings) {
        super(c);
        this.settings = settings;
        group = new ChannelsGroup(c);
        // Drop overrides for ids that no longer exist so only known controls
        // keep a stored layout.
        settings.layout.keySet().retainAll(Arrays.asList(
            "dpad", "jump", "run", "pause", "back", "settings", "logos"));
        ring.setStyle(Paint.Style.STROKE);
        // Bitmap filtering is off so scaled pixel art stays sharp.
        paint.setFilterBitmap(false);
        setFocusable(false);
    }

    /**
     * Control spec [x, y, size, opacity, visible] from settings, or the
     * default when not overridden. The channels group has no default slot:
     * until it is first moved it sits just under the settings button.
     */
    float[] spec(Control k) {
        // Stored specs are returned as copies, so callers can change the array freely and commit
        // it only through store().
        float[] v = settings.layout.get(k.id);
        // Only once relayout has placed the group under the settings button is its live position
        // returned as fractions; opacity -1 means use the default, and 1 means visible.
        if (v == null && k == channelsCtl && getWidth() > 0 && k.cx > 0)
            return new float[]{ k.cx / getWidth(), k.cy / getHeight(), k.defSize, -1f, 1f };
        return v != null ? v.clone()
            : new float[]{ k.defX, k.defY, k.defSize, -1f, 1f };
    }

    float opacityOf(Control k) {
        if (k == channelsCtl) return 1f; // the group manages its own alpha
        float o = spec(k)[3];
        // A negative stored opacity is the sentinel for the control's own default.
        return o < 0 ? k.defOpacity : o;
    }

    boolean visibleOf(Control k) {
        // The visible slot is stored as 0 or 1, and 0.5 splits the two.
        return !k.canHide || spec(k)[4] > 0.5f;
    }

    void relayout() {
        for (Control k : controls) {
            float[] v = spec(k);
            k.cx = v[0] * getWidth();
            k.cy = v[1] * getHeight();
            // The radius comes from the height alone, so controls stay round on any aspect ratio.
            k.r = v[2] * getHeight() / 2f;
        }
        float side = channelsCtl.r * 2f;
        // A stored group is centred on its spec point; otherwise it sits 8 dp from the left edge
        // and 10 dp below the settings button, and its centre is copied back so spec() can report
        // that spot.
        if (settings.layout.containsKey(channelsCtl.id)) {
            float[] sz = group.measure(side);
            group.layoutAt(channelsCtl.cx - sz[0] / 2, channelsCtl.cy - sz[1] / 2, side);
        } else {
            float dp = getResources().getDisplayMetrics().density;
            group.layoutAt(8 * dp, settingsCtl.cy + settingsCtl.r + 10 * dp, side);
            channelsCtl.cx = group.bounds.centerX();
            channelsCtl.cy = group.bounds.centerY();
        }
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) { relayout(); }

    // ---- edit mode ----

    void setEditing(boolean on) {
        editing = on;
        // Editing starts with the jump pad selected, and release() drops any held input so no
        // button stays down.
        selected = on ? controls[1] : null; // jump pad
        release();
        if (on && onSelectionChanged != null) onSelectionChanged.run();
        invalidate();
    }

    Control selected() { return selected; }

    void setSelectedSize(float px01) {
        if (selected == null) return;
        float[] v = spec(selected);
        // px01 is the diameter as a fraction of the view height, kept between 6% and 50%.
        v[2] = UxSettings.clamp(px01, 0.06f, 0.50f);
        store(selected, v);
    }
    void setSelectedOpacity(float a) {
        // The channels group has no adjustable opacity.
        if (selected == null || selected == channelsCtl) return;
        float[] v = spec(selected); v[3] = UxSettings.clamp(a, 0.10f, 1f);
        store(selected, v);
    }
    void setSelectedPos(float px, float py) {
        if (selected == null) return;
        float[] v = spec(selected);
        v[0] = UxSettings.clamp(px, 0.03f, 0.97f);
        v[1] = UxSettings.clamp(py, 0.05f, 0.95f);
        store(selected, v);
    }
    void selectNext(int dir) {
        int i = Arrays.asList(controls).indexOf(selected);
        // Wraps around both ends. With 7 controls, selecting backwards from index 0 gives (7 + 0 -
        // 1) % 7 = 6; with nothing selected, indexOf is -1 and forwards lands on index 0.
        selected = controls[(controls.length + i + (dir < 0 ? -1 : 1)) % controls.length];
        if (onSelectionChanged != null) onSelectionChanged.run();
        invalidate();
    }
    void toggleSelectedVisible() {
        if (selected == null || !selected.canHide) return;
        float[] v = spec(selected);
        v[4] = v[4] > 0.5f ? 0 : 1;
        store(selected, v);
    }
    void resetLayout() {
        // With every override gone the channels group also returns to its spot under the settings
        // button.
        settings.layout.clear();
        relayout();
        if (onLayoutChanged != null) onLayoutChanged.run();
        if (onSelectionChanged != null) onSelectionChanged.run();
    }

    // ---- visibility rules ----

    void setInLevel(boolean b) { if (inLevel != b) { inLevel = b; if (b) release(); invalidate(); } }
    void setOnTitle(boolean b) { if (onTitle != b)  { onTitle = b; invalidate(); } }
    void setPaused(boolean b)  { if (paused != b)   { paused  = b; invalidate(); } }
    void setButtonsVisible(boolean b) { if (buttonsOn != b) { buttonsOn = b; if (!b) release(); invalidate(); } }

    /**
     * Checks run in order: edit mode shows everything, the channels group follows only the title
     * and level state, and the settings button ignores buttonsOn and visibility.
     */
    private boolean active(Control k) {
        if (editing) return true; // everything shown while editing
        if (k == channelsCtl) return visibleOf(k) && onTitle && !inLevel;
        if (!k.canHide) return true; // settings button: always reachable
        if (!buttonsOn || !visibleOf(k)) return false;
        if (k.menuOnly) return !inLevel || paused; // shown outside levels or while paused
        return true;
    }

    void release() {
        owner.clear();
        swipePointer = -1;
        swipeBits = 0;
        pressed = 0;
        dpadDir = 0;
        // Pushing right away sends an empty mask to the native side.
        push();
    }

    private void push() {
        // Union of pointer-bound buttons and the swipe direction.
        int now = pressed | swipeBits;
        if (now != sent) {
            sent = now;
            NativeBridge.touch(now);
            invalidate();
        }
    }

    private int dpadBits(float tx, float ty) {
        float dx = tx - dpadCtl.cx, dy = ty - dpadCtl.cy;
        // Dead zone of 18% of the radius: with r = 200, a touch within 36 px of the centre sends
        // no direction.
        if (dx * dx + dy * dy < (dpadCtl.r * 0.18f) * (dpadCtl.r * 0.18f))
            return 0;
        // Hysteresis: a direction already held on the horizontal axis stays there more easily.
        boolean prevH = dpadDir == 'l' || dpadDir == 'r';
        // With dx = 50 and dy = 55, a held horizontal gives 57.5 >= 55 and stays horizontal;
        // otherwise 42.5 < 55 and the touch counts as vertical.
        boolean horizontal = Math.abs(dx) * (prevH ? 1.15f : 0.85f) >= Math.abs(dy);
        if (horizontal) return dx < 0 ? LEFT : RIGHT;
        // Vertical input yields no bit at all during unpaused play; it does not fall back to a
        // horizontal direction.
        if (inLevel && !paused) return 0; // no vertical directions during play
        return dy < 0 ? UP : DOWN;
    }

    private Control hit(float x, float y) {
        Control best = null; float bestD = Float.MAX_VALUE;
        for (Control k : controls) {
            if (!active(k)) continue;
            if (k == channelsCtl) {
                // The channels group is checked last and, when a plate is under the point, takes
                // the hit over any round control found before it.
                if (group.plateAt(x, y) >= 0) { best = k; bestD = 0; }
                continue;
            }
            float dx = x - k.cx, dy = y - k.cy, d = dx * dx + dy * dy;
            float hit = k.r * 1.1f;
            // A round control counts within 1.1 times its radius, and the nearest centre wins.
            if (d <= hit * hit && d < bestD) { best = k; bestD = d; }
        }
        return best;
    }

    // ---- input ----

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        if (editing) return editTouch(e);
        // While a logo dialog is pending, every touch goes to the dialog.
        if (group.pending >= 0) return dialogTouch(e);

        int action = e.getActionMasked();
        int idx = e.getActionIndex();

        // Bind pointers to controls once, at DOWN time: sliding onto another
        // control later never rebinds the pointer.
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN: {
                int id = e.getPointerId(idx);
                float x = e.getX(idx), y = e.getY(idx);
                Control k = hit(x, y);
                if (k != null) {
                    owner.put(id, k);
                    if (k == channelsCtl) {
                        group.down = group.plateAt(x, y);
                        invalidate();
                    }
                } else if (buttonsOn && swipePointer < 0 && x < getWidth() * 0.45f && y > getHeight() * 0.15f) {
                    swipePointer = id;
                    swipeOy = y;
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL: {
                int id = e.getPointerId(idx);
                Control k = owner.remove(id);
                // Settings opens only on the last finger's UP and only if that finger is still on
                // the button, so sliding off cancels it.
                if (k == settingsCtl && action == MotionEvent.ACTION_UP
                        && onSettings != null
                        && hit(e.getX(idx), e.getY(idx)) == k)
                    onSettings.run();
                if (k == channelsCtl) {
                    int pl = group.plateAt(e.getX(idx), e.getY(idx));
                    // A plate asks for the dialog only if the finger lifts on the same plate it
                    // went down on.
                    if (action == MotionEvent.ACTION_UP && pl >= 0 && pl == group.down)
                        group.pending = pl;
                    group.down = -1;
                    invalidate();
                }
                if (id == swipePointer || action == MotionEvent.ACTION_CANCEL) {
                    swipePointer = -1;
                    swipeBits = 0;
                }
                if (action == MotionEvent.ACTION_CANCEL) owner.clear();
                break;
            }
        }

        // Recompute everything held from owners + live swipe.
        final boolean upAll = (action == MotionEvent.ACTION_UP
            || action == MotionEvent.ACTION_CANCEL);
        int bits = 0;
        // On the final UP or a CANCEL no pointer stays held, so the loop is skipped and bits stay
        // 0.
        for (int i = 0; i < e.getPointerCount() && !upAll; i++) {
            // The lifting pointer is still listed in this event, so it is skipped by hand.
            if (action == MotionEvent.ACTION_POINTER_UP && i == idx) continue;
            int id = e.getPointerId(i);
            if (id == swipePointer) {
                float dy = e.getY(i) - swipeOy, th = getHeight() * 0.07f;
                // The threshold is 7% of the height: on a 1080 px view it is 75.6 px, so dy = -80
                // gives UP.
                swipeBits = dy < -th ? UP : dy > th ? DOWN : 0;
                continue;
            }
            Control k = owner.get(id);
            if (k == dpadCtl) bits |= dpadBits(e.getX(i), e.getY(i));
            else if (k != null) bits |= k.bit;
        }
        pressed = bits;
        // pressed holds direction bits only from the d-pad, so this records the d-pad's current
        // direction for the next hysteresis check.
        dpadDir = (pressed & LEFT) != 0 ? 'l'
            : (pressed & RIGHT) != 0 ? 'r'
            : (pressed & UP) != 0 ? 'u'
            : (pressed & DOWN) != 0 ? 'd' : 0;
        push();
        return true;
    }

    // ---- channel-logo dialog ----

    boolean dialogOpen() { return group.pending >= 0; }

    void answerDialog(boolean open) {
        // The URL is read before pending is cleared; the dialog closes either way, and the URL
        // opens only on a yes.
        String url = group.pendingUrl();
        group.pending = -1;
        invalidate();
        if (open && url != null && onOpenUrl != null) onOpenUrl.accept(url);
    }

    private boolean dialogTouch(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_UP) {
            // A negative result leaves the dialog open, 1 opens the URL and any other answer just
            // closes it.
            int r = group.dialogTap(e.getX(), e.getY());
            if (r >= 0) answerDialog(r == 1);
        }
        return true;
    }

    // ---- edit mode input ----

    private boolean editTouch(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        int action = e.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            Control best = null; float bd = Float.MAX_VALUE;
            for (Control k : controls) {
                float dx = x - k.cx, dy = y - k.cy, d = dx * dx + dy * dy;
                if (k == channelsCtl) {
                    // The group is hit by its bounds rectangle and wins unless a round control's
                    // centre was hit exactly.
                    if (group.bounds.contains(x, y) && bd > 0) { best = k; bd = 0; }
                } else if (d <= k.r * k.r * 1.3f && d < bd) { best = k; bd = d; }
            }
            if (best != null && best != selected) {
                selected = best;
                if (onSelectionChanged != null) onSelectionChanged.run();
            }
        }
        if (selected != null && (action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_DOWN)) {
            float[] v = spec(selected);
            v[0] = UxSettings.clamp(x / getWidth(), 0.03f, 0.97f);
            v[1] = UxSettings.clamp(y / getHeight(), 0.05f, 0.95f);
            store(selected, v);
        }
        return true;
    }

    // ---- drawing ----

    @Override
    protected void onDraw(Canvas c) {
        for (Control k : controls) {
            if (!active(k)) continue;
            // Controls with a button bit look pressed from the mask; bitless ones, other than the
            // d-pad, look pressed while a pointer owns them.
            boolean down = (k.bit != 0 && (pressed & k.bit) != 0)
                || (k.bit == 0 && k != dpadCtl && owner.containsValue(k));
            // The global opacity is scaled against 0.7, so 0.7 leaves each control's own opacity
            // as it is; 0.92 at a global 0.5 gives about 0.66.
            float op = (k == channelsCtl) ? 1f : opacityOf(k) * settings.opacity / 0.7f;
            // Hidden controls are drawn faintly in edit mode so they can still be found and
            // selected.
            if (editing && !visibleOf(k)) op = 0.25f;
            if (k == channelsCtl) {
                group.draw(c);
                if (editing) {
                    ring.setColor(k == selected ? 0xFFFFD400 : 0xAAFFFFFF);
                    ring.setStrokeWidth(k == selected ? 5 : 2);
                    c.drawRect(group.bounds, ring);
                }
                continue;
            }
            paint.setAlpha(Math.round(UxSettings.clamp(op, 0.1f, 1f) * 255));
            // The bitmap is picked by array position; the d-pad also gets its held direction and
            // whether vertical directions are allowed.
            Bitmap bm =
                k == dpadCtl ? PixelArt.dpad(dpadDir, !inLevel || paused)
                : k == controls[1] ? PixelArt.round("A", down)
                : k == controls[2] ? PixelArt.round("X", down)
                : k == controls[4] ? PixelArt.round("B", down)
                : PixelArt.icon(k == controls[3] ? "menu" : "gear", down);
            c.drawBitmap(bm, null,
                new RectF(k.cx - k.r, k.cy - k.r, k.cx + k.r, k.cy + k.r), paint);
            if (editing) {
                ring.setColor(k == selected ? 0xFFFFD400 : 0xAAFFFFFF);
                ring.setStrokeWidth(k == selected ? 5 : 2);
                c.drawCircle(k.cx, k.cy, k.r * 1.05f, ring);
            }
        }
        // The dialog is drawn after every control so it sits on top of them.
        group.drawDialog(c, getWidth(), getHeight());
    }
}

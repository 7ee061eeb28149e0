/*
 * Draws a vertical list of menu rows on one custom View and lets touch or controller keys change
 * them. Callers add rows in display order through cycle, slider, action and header. Each row holds
 * callbacks that read its current value and apply changes, so the menu keeps no setting state of
 * its own. onMeasure fixes the row height, onDraw lays out each row and records its rectangle, and
 * touch hit-testing uses those recorded rectangles. Every value change goes through changed, which
 * runs onChange and redraws, and onClose runs on a back key.
 */
package io.github.obleno.smbrecomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Controller-driven in-game menu: a setting is a row, and left/right (or a tap)
 * steps or drags its value; no dropdowns, no popups.
 */
final class GameMenu extends View {

    /**
     * Value gives the text shown on a row; Step receives -1 or +1 for a step and 0 for activation;
     * Level returns the slider position on a 0 to 1 scale; Set receives a position already clamped
     * to 0 to 1.
     */
    interface Value { String get(); }
    interface Step { void run(int dir); }
    interface Level { float get(); }
    interface Set { void run(float normalized); }

    static final class Item {
        static final int CYCLE = 0, SLIDER = 1, ACTION = 2, HEADER = 3;
        final int kind;
        final String label;
        Value value;
        Step step;
        Level level;
        Set set;
        int icon;
        /**
         * This is the fraction a slider moves per left or right key; at 0.05, twenty presses cross
         * the whole range.
         */
        float keyStep = 0.05f;
        /**
         * These are filled in by onDraw on each frame; until then they are empty, so rowAt finds
         * no row and drag ignores the slider.
         */
        private final RectF rect = new RectF();
        private final RectF track = new RectF();

        private Item(String label, int kind) {
            this.label = label;
            this.kind = kind;
        }
    }

    private final GameUi ui;
    private final String title;
    private final List<Item> items = new ArrayList<>();
    private final int widthPx;
    private final float pad, titleH;
    private final float rowMax;
    private final int maxH;
    private float rowH;
    /**
     * focus indexes items and is kept off header rows; dragging is the row being dragged by touch,
     * or -1 when there is none.
     */
    private int focus, dragging = -1;
    private final RectF box = new RectF();

    /**
     * Either callback may stay null; each is checked before it runs.
     */
    Runnable onChange, onClose;

    GameMenu(Context c, String title, int widthPx, int maxHeightPx) {
        super(c);
        this.ui = GameUi.get(c);
        this.title = title;
        this.widthPx = widthPx;
        float dp = c.getResources().getDisplayMetrics().density;
        pad = 14 * dp;
        titleH = 40 * dp;
        rowMax = 40 * dp;
        setClickable(true);
        setFocusable(false);
        this.maxH = maxHeightPx;
    }

    Item cycle(String label, Value value, Step step) {
        Item i = new Item(label, Item.CYCLE);
        i.value = value;
        i.step = step;
        items.add(i);
        return i;
    }

    Item slider(String label, Level level, Set set, Value readout) {
        Item i = new Item(label, Item.SLIDER);
        i.level = level;
        i.set = set;
        i.value = readout;
        items.add(i);
        return i;
    }

    Item action(String label, Runnable onActivate) {
        Item i = new Item(label, Item.ACTION);
        // Actions react only to activation (0), so the left and right keys never trigger them.
        i.step = dir -> { if (dir == 0) onActivate.run(); };
        items.add(i);
        return i;
    }

    Item header(String label, int icon) {
        Item i = new Item(label, Item.HEADER);
        i.icon = icon;
        items.add(i);
        return i;
    }

    /**
     * Moves focus to the first non-header row met when walking from index from in steps of dir,
     * wrapping around the list. The double modulo keeps negative indices in range: with 5 rows,
     * from 0 and dir -1, the second probe is ((-1 % 5) + 5) % 5 = 4. If every row is a header,
     * focus stays where it was.
     */
    private void settle(int from, int dir) {
        int n = items.size();
        for (int k = 0; k < n; k++) { // scan at most one full lap
            int j = ((from + k * dir) % n + n) % n;
            if (items.get(j).kind != Item.HEADER) { focus = j; return; }
        }
    }

    void setFocus(int i) {
        // The requested index is clamped into the list before settling forward, so an out-of-range
        // or header index lands on the next selectable row.
        settle(Math.max(0, Math.min(items.size() - 1, i)), 1);
        invalidate();
    }

    @Override
    protected void onMeasure(int wSpec, int hSpec) {
        // Row height is the share of the height left after padding and title, kept between 24 px
        // and rowMax. At density 2 with maxH 600, 464 px remain, so 10 rows get 46.4 px each; 30
        // rows would get 15.5, raised to 24, which makes the view taller than maxH.
        float avail = maxH - pad * 2 - titleH;
        rowH = Math.max(24f, Math.min(rowMax,
                avail / Math.max(1, items.size())));
        int h = Math.round(pad * 2 + titleH + rowH * items.size());
        setMeasuredDimension(widthPx, h);
    }

    @Override
    protected void onDraw(Canvas c) {
        // rowH is set only in onMeasure, so nothing is drawn before the first measure pass.
        if (rowH == 0) return;
        box.set(0, 0, getWidth(), getHeight());
        ui.panel(c, box);

        float tpx = titleH * 0.62f;
        ui.textCentered(c, title, new RectF(0, pad * 0.6f, getWidth(), pad * 0.6f + titleH),
                tpx, GameUi.WHITE, true);

        float px = rowH * 0.52f;
        // Focus starts at 0, which may be a header, so it is moved to the next selectable row
        // before drawing.
        if (items.get(focus).kind == Item.HEADER) settle(focus, 1);
        float y = pad + titleH;
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            // The rectangle stored here is what rowAt and the touch zones in onTouchEvent use.
            it.rect.set(pad * 0.8f, y, getWidth() - pad * 0.8f, y + rowH);
            if (it.kind == Item.HEADER) {
                ui.icon(c, it.icon, it.rect.left + rowH * 0.45f, y + rowH / 2f,
                        0.50f * rowH, GameUi.RED_HI);
                ui.text(c, it.label, it.rect.left + rowH * 0.95f, y + (rowH - px) / 2f, px,
                        GameUi.RED_HI, true);
                ui.bar(c, new RectF(it.rect.left, y + rowH - 3, it.rect.right, y + rowH - 1),
                        GameUi.GREY);
                y += rowH;
                continue;
            }
            if (i == focus) ui.bar(c, it.rect, GameUi.RED);
            float ty = y + (rowH - px) / 2f;
            float lx = it.rect.left + rowH * 0.85f;
            if (i == focus) ui.arrow(c, it.rect.left + rowH * 0.4f, y + rowH / 2f, rowH * 0.5f);
            ui.text(c, it.label, lx, ty, px, GameUi.WHITE, true);
            String v = it.value != null ? it.value.get() : "";
            if (it.kind == Item.SLIDER) {
                float tw = ui.width("100%", px); // right-reserve so readout never shifts
                float right = it.rect.right - rowH * 0.3f;
                // The track runs from the row's midpoint to just left of the space kept for the
                // widest readout, so the track length stays the same whatever the readout text is.
                it.track.set(it.rect.left + it.rect.width() * 0.5f, y + rowH * 0.38f,
                        right - tw - rowH * 0.35f, y + rowH * 0.62f);
                ui.bar(c, it.track, GameUi.BLACK);
                // Level is clamped only for drawing; the fill is white on the focused row and
                // light red elsewhere.
                float f = Math.max(0, Math.min(1, it.level.get()));
                RectF fill = new RectF(it.track.left, it.track.top,
                        it.track.left + it.track.width() * f, it.track.bottom);
                ui.bar(c, fill, i == focus ? GameUi.WHITE : GameUi.RED_HI);
                ui.frame(c, it.track, Math.max(2f, rowH * 0.06f), GameUi.WHITE);
                ui.text(c, v, right - ui.width(v, px), ty, px, GameUi.WHITE, true);
            } else if (it.kind == Item.CYCLE) {
                String s = "< " + v + " >";
                ui.text(c, s, it.rect.right - rowH * 0.3f - ui.width(s, px), ty, px,
                        GameUi.WHITE, true);
            }
            y += rowH;
        }
    }

    /**
     * Hit-tests against the rectangles from the last draw; a y between rows or outside the list
     * gives -1.
     */
    private int rowAt(float y) {
        for (int i = 0; i < items.size(); i++) {
            Item it = items.get(i);
            if (y >= it.rect.top && y < it.rect.bottom) return i;
        }
        return -1;
    }

    private void drag(Item it, float x) {
        // A width of zero or less means the row has not been laid out yet, so the division below
        // would mean nothing.
        if (it.track.width() <= 0) return;
        // Maps x linearly across the track: on a track from 100 to 300, x 250 gives 0.75, and an x
        // beyond either end clamps to 0 or 1.
        it.set.run(Math.max(0, Math.min(1, (x - it.track.left) / it.track.width())));
        changed();
    }

    private void changed() {
        if (onChange != null) onChange.run();
        invalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        float x = e.getX(), y = e.getY();
        int row = rowAt(y);
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Taps outside any row or on a header are still consumed.
                if (row < 0 || items.get(row).kind == Item.HEADER) return true;
                focus = row;
                Item it = items.get(row);
                // Only a press on the right 55% of a slider row, where the track sits, starts a
                // drag; a press on the label side just moves focus.
                if (it.kind == Item.SLIDER && x > it.rect.left + it.rect.width() * 0.45f) {
                    dragging = row;
                    drag(it, x);
                } else if (it.kind == Item.CYCLE) {
                    // The rightmost 22% of a cycle row, around the "< value >" text, steps
                    // forward; a press anywhere else on the row steps back.
                    boolean right = x >= it.rect.right - it.rect.width() * 0.22f;
                    it.step.run(right ? 1 : -1);
                    changed();
                } else if (it.kind == Item.ACTION) {
                    it.step.run(0);
                    changed();
                }
                invalidate();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (dragging >= 0) drag(items.get(dragging), x);
                return true;
            // Any other action ends a drag, so later MOVE events do nothing until a new press
            // lands on a slider.
            default: // UP / CANCEL
                dragging = -1;
                return true;
        }
    }

    /**
     * A plain method rather than a View key callback, so the owner has to forward key events to
     * it; it returns true for every event, including key-up and unhandled keys.
     */
    boolean onKey(KeyEvent e) {
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        Item it = items.get(focus);
        switch (e.getKeyCode()) {
            case KeyEvent.KEYCODE_BUTTON_B:
            case KeyEvent.KEYCODE_ESCAPE:
            case KeyEvent.KEYCODE_BACK:
                if (onClose != null) onClose.run();
                return true;
            case KeyEvent.KEYCODE_DPAD_UP:
                // Adding size - 1 before settling backwards moves up one row without going
                // negative: from row 0 of 5 it starts at 4, the last row.
                settle(focus + items.size() - 1, -1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                settle(focus + 1, 1);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT: {
                int dir = e.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT ? -1 : 1;
                if (it.kind == Item.CYCLE) {
                    it.step.run(dir);
                    changed();
                } else if (it.kind == Item.SLIDER) {
                    // Slider steps are clamped to 0..1 before Set runs, so pressing again at
                    // either end keeps sending that end value.
                    it.set.run(Math.max(0, Math.min(1, it.level.get() + dir * it.keyStep)));
                    changed();
                }
                break;
            }
            case KeyEvent.KEYCODE_BUTTON_A:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                if (it.kind == Item.CYCLE) it.step.run(1);
                else if (it.kind == Item.ACTION) it.step.run(0);
                // changed also runs on a slider row, where confirm does nothing, so onChange can
                // fire without any value change.
                changed();
                break;
            default:
                return true;
        }
        invalidate();
        return true;
    }
}

/*
 * Draws the channel group as a title pill above a vertical stack of avatar plates, each with a
 * name box beside it, and shows a confirmation dialog that asks before a channel URL is opened.
 * layoutAt sets the rectangles and the side length, and draw, plateAt and the focus outline all
 * read them, so it must run before any of these. The caller drives the fields down and pending.
 * Setting pending to an index makes drawDialog paint the dialog, place its buttons and panel, and
 * then dialogTap and pendingUrl answer from that state.
 */
package io.github.obleno.smbrecomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.net.Uri;

import java.util.Locale;

final class ChannelsGroup {
    static final String[][] CHANNELS = {
            {"channel_one", "Alex", "https://www.youtube.com/@alexexample"},
            {"channel_two", "Sam", "https://www.youtube.com/@samexample"},
    };

    /**
     * Translucent fill shared by the pill, the plates and the name boxes.
     */
    private static final int SURFACE = 0xCC0F121A;
    private static final int FOCUS = 0xFFED1C24; // Contorno de foco
    private final GameUi ui;
    private final Bitmap[] img = new Bitmap[CHANNELS.length];
    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF[] plates = {new RectF(), new RectF()};
    final RectF[] rows = {new RectF(), new RectF()};
    private final RectF[] names = {new RectF(), new RectF()};
    final RectF pill = new RectF();
    final RectF bounds = new RectF();
    /**
     * down is the row that draws the red focus outline, and pending is the channel whose dialog is
     * up; -1 means none for both.
     */
    int down = -1, pending = -1;
    private float side;
    private final RectF box = new RectF(), cancel = new RectF(), open = new RectF();
    /**
     * Read once from the default locale's language code at construction, so the text does not
     * change later while this object lives.
     */
    final boolean pt;

    /**
     * Avatars whose drawable name is not found are left null, and draw then shows only the empty
     * plate.
     */
    ChannelsGroup(Context c) {
        ui = GameUi.get(c);
        pt = Locale.getDefault().getLanguage().equals("pt");
        for (int i = 0; i < CHANNELS.length; i++) {
            int res = c.getResources().getIdentifier(CHANNELS[i][0], "drawable", c.getPackageName());
            if (res != 0) img[i] = BitmapFactory.decodeResource(c.getResources(), res);
        }
    }

    String label() { return pt ? "Siga os canais" : "Follow the channels"; }
    private float gap(float s) { return 0.16f * s; }
    private float titleFont(float s) { return 0.30f * s; }
    private float pillHeight(float s) { return 0.46f * s; }
    private float nameFont(float s) { return 0.34f * s; }

    /**
     * Width is the widest of the pill and each row, where a row is the plate, a 0.12s gap and a
     * name box padded by 0.4s. Height with s=100 and two channels is 46 pill + 16 gap + 200 plates
     * + 16 gap between rows = 278.
     */
    float[] measure(float s) {
        // Layout vertical: largura da linha mais larga
        float width = ui.width(label(), titleFont(s)) + 0.35f * s;
        for (String[] ch : CHANNELS)
            width = Math.max(width, s + (s * 0.12f) + ui.width(ch[1], nameFont(s)) + (s * 0.4f));
        return new float[] { width, pillHeight(s) + gap(s) + (CHANNELS.length * s) + (gap(s) * (CHANNELS.length - 1)) };
    }

    /**
     * Index i picks both a rectangle and a CHANNELS entry, so the rectangle arrays and CHANNELS
     * must have the same length.
     */
    void layoutAt(float x, float y, float s) {
        side = s;
        float[] m = measure(s);
        float g = gap(s);
        bounds.set(x, y, x + m[0], y + m[1]);
        pill.set(x, y, x + ui.width(label(), titleFont(s)) + 0.35f * s, y + pillHeight(s));
        float py = pill.bottom + g;
        for (int i = 0; i < plates.length; i++) {
            plates[i].set(x, py, x + s, py + s);
            float nameWidth = ui.width(CHANNELS[i][1], nameFont(s)) + 0.40f * s;
            float nameHeight = 0.62f * s;
            // The name box is 0.62s tall and centred on the plate; with s=100 it spans py+19 to
            // py+81.
            names[i].set(plates[i].right + s * 0.12f, py + (s - nameHeight) / 2f, plates[i].right + s * 0.12f + nameWidth, py + (s + nameHeight) / 2f);
            // The tap row covers the plate and its name box together, so a tap on the name counts
            // as a tap on the channel.
            rows[i].set(x, py, names[i].right, py + s);
            py += s + g;
        }
    }

    /**
     * Gives the first row that contains the point. Before layoutAt the rows are empty and this
     * gives -1.
     */
    int plateAt(float x, float y) {
        for (int i = 0; i < rows.length; i++)
            if (rows[i].contains(x, y)) return i;
        return -1;
    }

    /**
     * Layers from back to front: the pill, then for each row the square, the name box, the clipped
     * avatar and last the focus stroke, so the outline stays above the image.
     */
    void draw(Canvas c) {
        float r = side * 0.173f;
        float imagePadding = side * 0.058f;

        p.setStyle(Paint.Style.FILL);
        p.setColor(SURFACE);
        c.drawRoundRect(pill, side * 0.115f, side * 0.115f, p);
        ui.textCentered(c, label(), pill, titleFont(side), Color.WHITE, true);

        for (int i = 0; i < plates.length; i++) {
            RectF pr = plates[i];
            p.setStyle(Paint.Style.FILL);
            p.setColor(SURFACE);
            c.drawRoundRect(pr, r, r, p);
            
            c.drawRoundRect(names[i], side * 0.115f, side * 0.115f, p);
            ui.textCentered(c, CHANNELS[i][1], names[i], nameFont(side), Color.WHITE, true);

            if (img[i] != null) {
                RectF imageBox = new RectF(pr.left + imagePadding, pr.top + imagePadding, pr.right - imagePadding, pr.bottom - imagePadding);
                // The inset and the corner radius shrink by the same padding, so the image corners
                // stay concentric with the plate; with side=100, 17.3 - 5.8 = 11.5.
                float imageRadius = r - imagePadding;
                Path imagePath = new Path();
                imagePath.addRoundRect(imageBox, imageRadius, imageRadius, Path.Direction.CW);
                c.save();
                c.clipPath(imagePath);
                // Opaque: the paint still carries the translucent surface colour.
                p.setAlpha(255);
                c.drawBitmap(img[i], null, imageBox, p);
                c.restore();
            }

            if (down == i) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(side * 0.029f);
                p.setColor(FOCUS);
                c.drawRoundRect(pr, r, r, p);
                c.drawRoundRect(names[i], side * 0.115f, side * 0.115f, p);
            }
        }
    }

    /**
     * Needs pending >= 0; the only call comes after the guard in drawDialog.
     */
    private String domain() { return Uri.parse(CHANNELS[pending][2]).getHost(); }

    void drawDialog(Canvas c, int w, int h) {
        if (pending < 0) return;
        // Sizes are set for a 1080-pixel-tall screen and scaled by height; at h=720 the panel is
        // about 467 by 200.
        float sc = h / 1080f;
        p.setStyle(Paint.Style.FILL);
        p.setColor(0x8C000000);
        c.drawRect(0, 0, w, h, p);
        float bw = 700 * sc, bh = 300 * sc;
        box.set((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f);
        ui.panel(c, box);
        String n = CHANNELS[pending][1];
        String msg = (pt ? "Abrir " : "Open ") + domain() + (pt ? " no navegador?" : " in your browser?");
        // Shrinks the message below 34*sc so that its width at size 1, multiplied by the chosen
        // size, fits within the panel less 70*sc. Math.max keeps an empty width from dividing by
        // zero.
        float msgFont = Math.min(34 * sc, (bw - 70 * sc) / Math.max(1f, ui.width(msg, 1f)));
        ui.textCentered(c, n, new RectF(box.left, box.top + 28 * sc, box.right, box.top + 88 * sc), 42 * sc, Color.WHITE, true);
        ui.textCentered(c, msg, new RectF(box.left, box.top + 100 * sc, box.right, box.top + 150 * sc), msgFont, Color.WHITE, true);
        
        float bw2 = 250 * sc, bh2 = 70 * sc;
        float by = box.bottom - bh2 - 32 * sc;
        // The button rectangles are set only here, so dialogTap reflects the last painted dialog.
        cancel.set(box.centerX() - bw2 - 14 * sc, by, box.centerX() - 14 * sc, by + bh2);
        open.set(box.centerX() + 14 * sc, by, box.centerX() + 14 * sc + bw2, by + bh2);
        ui.bar(c, cancel, Color.BLACK);
        ui.frame(c, cancel, 3 * sc, Color.WHITE);
        ui.textCentered(c, pt ? "Cancelar" : "Cancel", cancel, 34 * sc, Color.WHITE, true);
        ui.bar(c, open, GameUi.RED);
        ui.frame(c, open, 3 * sc, Color.WHITE);
        ui.textCentered(c, pt ? "Abrir" : "Open", open, 34 * sc, Color.WHITE, true);
    }

    // 1 on the open button, -1 inside the panel off the buttons, 0 on cancel or outside.
    int dialogTap(float x, float y) {
        if (open.contains(x, y)) return 1;
        // A tap on cancel falls through to 0, the same as a tap outside the panel.
        if (!cancel.contains(x, y) && box.contains(x, y)) return -1;
        return 0;
    }

    String pendingUrl() { return pending < 0 ? null : CHANNELS[pending][2]; }
}

/*
 * Provides a shared drawing kit that renders bitmap-font text, a stretched panel, a focus arrow,
 * small line icons and flat bars onto a Canvas. One instance per process is built from the
 * application context, and its constructor loads a binary font description, its glyph page and a
 * separate UI atlas from app assets. Each drawing call checks whether the bitmap it needs was
 * loaded; if not, it draws with a bold system font or plain shapes instead. The Paint objects are
 * shared across calls, so each method sets the color, style or filter it needs and resets the
 * filter or stroke cap it changes.
 */
package io.github.obleno.smbrecomp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * The in-game UI's drawing kit, skinned from the game's own assets (ui/
 * EFIGS.fnt + its atlas page, the 9-slice panel in titlepopup.png). Drawing
 * falls back to a system font and plain shapes if the files are absent.
 */
final class GameUi {

    /**
     * Holds one font character: its source rectangle in the glyph page, the offset from the pen
     * position to that rectangle, and the pen advance, all in font pixels.
     */
    private static final class Glyph { int x, y, w, h, xo, yo, adv; }

    private Bitmap page;
    private final Map<Integer, Glyph> glyphs = new HashMap<>();
    /**
     * This is the font's line height in font pixels and the divisor that scales glyph metrics to
     * the requested size; it stays 40 if the font has no common block.
     */
    private int lineHeight = 40;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG | Paint.ANTI_ALIAS_FLAG);
    private final Paint fallback = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect src = new Rect();
    private final RectF dst = new RectF();

    private Bitmap atlas;
    // Panel patch inside titlepopup.png.
    private static final Rect PANEL_SRC = new Rect(665, 899, 776, 1015);
    private static final int PANEL_CORNER = 24;
    // The focus arrow inside the same atlas.
    private static final Rect ARROW_SRC = new Rect(954, 796, 1015, 851);

    private static GameUi instance;

    /**
     * Creation is lazy and synchronized, so concurrent first calls still build one instance; the
     * application context keeps the instance from holding an Activity.
     */
    static synchronized GameUi get(Context c) {
        if (instance == null) instance = new GameUi(c.getApplicationContext());
        return instance;
    }

    private GameUi(Context c) {
        fallback.setTypeface(Typeface.DEFAULT_BOLD);
        try {
            byte[] fnt = read(c, "ui/EFIGS.fnt");
            Bitmap pg = bitmap(c, "ui/EFIGS_0.png");
            // The page is kept only when both files load and parse finds at least one glyph;
            // otherwise page stays null and every text call uses the fallback font.
            if (fnt != null && pg != null && parse(fnt)) page = pg;
        } catch (RuntimeException e) {
            glyphs.clear();
        }
        atlas = bitmap(c, "ui/titlepopup.png");
    }

    /**
     * Reads a whole asset into memory; a missing asset or a read error returns null instead of
     * throwing.
     */
    private static byte[] read(Context c, String name) {
        try (InputStream in = c.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[8192];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    private static Bitmap bitmap(Context c, String name) {
        byte[] d = read(c, name);
        // decodeByteArray returns null for data it cannot decode, and callers treat that like a
        // missing file.
        return d == null ? null : BitmapFactory.decodeByteArray(d, 0, d.length);
    }

    /** BMFont v3 binary: info(1) common(2) ... chars(4) of 20-byte records. */
    private boolean parse(byte[] d) {
        // The file must start with "BMF" followed by the version byte 3.
        if (d.length < 8 || d[0] != 'B' || d[1] != 'M' || d[2] != 'F' || d[3] != 3) return false;
        ByteBuffer b = ByteBuffer.wrap(d).order(ByteOrder.LITTLE_ENDIAN);
        // Each block is one type byte, a little-endian 32-bit length and that many payload bytes;
        // p jumps past the payload to the next block, and unknown block types are skipped.
        for (int p = 4; p + 5 <= d.length;) {
            int type = d[p] & 0xFF;
            int size = b.getInt(p + 1);
            int q = p + 5;
            // The first field of the common block is the line height, read unsigned.
            if (type == 2) lineHeight = b.getShort(q) & 0xFFFF;
            if (type == 4) {
                // Each char record is 20 bytes: a 32-bit id, unsigned x, y, width and height,
                // signed x and y offsets and advance, and two trailing bytes that are not read.
                for (int i = 0; i + 20 <= size; i += 20) {
                    int o = q + i;
                    Glyph g = new Glyph();
                    int id = b.getInt(o);
                    g.x = b.getShort(o + 4) & 0xFFFF;
                    g.y = b.getShort(o + 6) & 0xFFFF;
                    g.w = b.getShort(o + 8) & 0xFFFF;
                    g.h = b.getShort(o + 10) & 0xFFFF;
                    g.xo = b.getShort(o + 12);
                    g.yo = b.getShort(o + 14);
                    g.adv = b.getShort(o + 16);
                    glyphs.put(id, g);
                }
            }
            p = q + size;
        }
        return !glyphs.isEmpty();
    }

    /**
     * True only when both the font page and the panel atlas loaded.
     */
    boolean hasGameArt() {
        return page != null && atlas != null;
    }

    /**
     * Looks up a glyph by char code, then by the base letter of its canonical decomposition, then
     * by that letter's upper case, then by '?'. For 'é' in a font with only capitals, NFD gives
     * 'e' plus a combining accent, 'e' is missing, and 'E' is drawn. It returns null when even '?'
     * is absent, and callers skip such characters.
     */
    private Glyph find(char ch) {
        Glyph g = glyphs.get((int) ch);
        if (g != null) return g;
        String base = Normalizer.normalize(String.valueOf(ch),
                Normalizer.Form.NFD);
        g = glyphs.get((int) base.charAt(0));
        if (g == null) g = glyphs.get((int) Character.toUpperCase(base.charAt(0)));
        return g != null ? g : glyphs.get((int) '?');
    }

    float width(String s, float px) {
        if (page == null) {
            // The fallback text size is 78% of px, the same factor draw uses, so measured and
            // drawn widths agree.
            fallback.setTextSize(px * 0.78f);
            return fallback.measureText(s);
        }
        // Width is the sum of scaled advances: with lineHeight 40 and px 20 the scale is 0.5, so
        // an advance of 30 adds 15.
        float scale = px / lineHeight, w = 0;
        for (int i = 0; i < s.length(); i++) {
            Glyph g = find(s.charAt(i));
            if (g != null) w += g.adv * scale;
        }
        return w;
    }

    /** y is the top of the text line; the shadow is a black copy offset down-right. */
    void text(Canvas c, String s, float x, float y, float px, int color, boolean shadow) {
        // The shadow is drawn first so the colored text paints over it.
        if (shadow) draw(c, s, x + px * 0.06f, y + px * 0.06f, px, BLACK);
        draw(c, s, x, y, px, color);
    }

    void textCentered(Canvas c, String s, RectF r, float px, int color, boolean shadow) {
        // Because text takes the top of the line, subtracting half of px from the center centers a
        // line px tall vertically.
        text(c, s, r.centerX() - width(s, px) / 2f, r.centerY() - px / 2f, px, color, shadow);
    }

    private void draw(Canvas c, String s, float x, float y, float px, int color) {
        if (page == null) {
            fallback.setColor(color);
            fallback.setTextSize(px * 0.78f);
            // Canvas draws text from the baseline, so the top-of-line y is moved down by the
            // scaled text size.
            c.drawText(s, x, y + px * 0.78f, fallback);
            return;
        }
        float scale = px / lineHeight;
        // SRC_IN replaces the page's colors with color while keeping its alpha, so one glyph page
        // serves every text color.
        paint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
        for (int i = 0; i < s.length(); i++) {
            Glyph g = find(s.charAt(i));
            if (g == null) continue;
            // Empty glyphs such as a space draw nothing but still advance the pen.
            if (g.w > 0 && g.h > 0) {
                src.set(g.x, g.y, g.x + g.w, g.y + g.h);
                dst.set(x + g.xo * scale, y + g.yo * scale,
                        x + (g.xo + g.w) * scale, y + (g.yo + g.h) * scale);
                c.drawBitmap(page, src, dst, paint);
            }
            x += g.adv * scale;
        }
        // The filter is cleared because panel draws with the same paint and must show the atlas
        // untinted.
        paint.setColorFilter(null);
    }

    void panel(Canvas c, RectF r) {
        if (atlas == null) {
            shape.setStyle(Paint.Style.FILL);
            shape.setColor(PANEL);
            c.drawRoundRect(r, 14, 14, shape);
            shape.setStyle(Paint.Style.STROKE);
            shape.setStrokeWidth(4);
            shape.setColor(WHITE);
            c.drawRoundRect(r, 14, 14, shape);
            return;
        }
        // Destination corners are at most 21.6 px and at most a third of the shorter side, so
        // opposite corners never overlap; a 300 by 60 panel gets 20 px corners.
        float cd = Math.min(PANEL_CORNER * 0.9f, Math.min(r.width(), r.height()) / 3);
        int[] sx = {PANEL_SRC.left, PANEL_SRC.left + PANEL_CORNER,
                PANEL_SRC.right - PANEL_CORNER, PANEL_SRC.right};
        int[] sy = {PANEL_SRC.top, PANEL_SRC.top + PANEL_CORNER,
                PANEL_SRC.bottom - PANEL_CORNER, PANEL_SRC.bottom};
        float[] dx = {r.left, r.left + cd, r.right - cd, r.right};
        float[] dy = {r.top, r.top + cd, r.bottom - cd, r.bottom};
        // Draws the 3 by 3 grid: corner cells keep a fixed size, edge cells stretch along one
        // axis, and the center cell fills the rest.
        for (int j = 0; j < 3; j++)
            for (int i = 0; i < 3; i++) {
                src.set(sx[i], sy[j], sx[i + 1], sy[j + 1]);
                dst.set(dx[i], dy[j], dx[i + 1], dy[j + 1]);
                c.drawBitmap(atlas, src, dst, paint);
            }
    }

    void arrow(Canvas c, float cx, float cy, float h) {
        // Keeps the atlas arrow's 61 by 55 aspect ratio, so an arrow 20 px tall is about 22.2 px
        // wide; the fallback triangle uses the same box.
        float w = h * ARROW_SRC.width() / ARROW_SRC.height();
        if (atlas != null) {
            dst.set(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
            // Tinted white like text, with the filter cleared afterwards because the paint is
            // shared.
            paint.setColorFilter(new PorterDuffColorFilter(WHITE,
                    PorterDuff.Mode.SRC_IN));
            c.drawBitmap(atlas, ARROW_SRC, dst, paint);
            paint.setColorFilter(null);
        } else {
            shape.setStyle(Paint.Style.FILL);
            shape.setColor(WHITE);
            Path p = new Path();
            // The fallback triangle points right, with its tip at the middle of the box's right
            // edge.
            p.moveTo(cx - w / 2, cy - h / 2);
            p.lineTo(cx + w / 2, cy);
            p.lineTo(cx - w / 2, cy + h / 2);
            p.close();
            c.drawPath(p, shape);
        }
    }

    /**
     * Shared by every shape-drawing method, each of which sets the style and color it needs before
     * drawing.
     */
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Small line icons for the panel, so section headers aren't text-only. */
    static final int ICON_GAUGE = 0, ICON_SCREEN = 1, ICON_PAD = 2;

    void icon(Canvas c, int kind, float cx, float cy, float s, int color) {
        float u = s / 10f; // 10-unit icon grid
        // l and t are the top-left corner of the s by s icon box centered on cx, cy.
        float l = cx - s / 2, t = cy - s / 2;
        shape.setColor(color);
        // The stroke scales with the icon but never drops below 2 px.
        shape.setStrokeWidth(Math.max(2f, u * 0.9f));
        shape.setStrokeCap(Paint.Cap.ROUND);
        shape.setStyle(Paint.Style.STROKE);
        if (kind == ICON_GAUGE) { // speedometer with a needle
            // Draws the upper half of an ellipse shifted down one unit, starting at 180 degrees
            // with a 180-degree sweep.
            c.drawArc(new RectF(l, t + u, l + s, t + s + u), 180, 180, false, shape);
            c.drawLine(cx, cy + u * 2, cx + u * 2.6f, cy - u * 1.6f, shape);
            shape.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy + u * 2, u * 0.9f, shape);
        } else if (kind == ICON_SCREEN) { // monitor on a stand
            c.drawRoundRect(new RectF(l, t + u, l + s, t + s - u * 2.4f), u, u, shape);
            c.drawLine(cx, t + s - u * 2.4f, cx, t + s - u * 0.6f, shape);
            c.drawLine(cx - u * 2, t + s - u * 0.6f, cx + u * 2, t + s - u * 0.6f, shape);
        } else { // gamepad
            // Any kind other than gauge or screen draws the gamepad, whose body extends 0.6 unit
            // past the box on each side.
            c.drawRoundRect(new RectF(l - u * 0.6f, t + u * 2, l + s + u * 0.6f, t + s - u * 1.6f),
                    u * 2.6f, u * 2.6f, shape);
            c.drawLine(l + u * 1.8f, cy - u * 0.2f, l + u * 4.0f, cy - u * 0.2f, shape);
            c.drawLine(l + u * 2.9f, cy - u * 1.3f, l + u * 2.9f, cy + u * 0.9f, shape);
            shape.setStyle(Paint.Style.FILL);
            c.drawCircle(l + s - u * 2.6f, cy - u * 0.9f, u * 0.8f, shape);
            c.drawCircle(l + s - u * 1.1f, cy + u * 0.5f, u * 0.8f, shape);
        }
        // Restores the default butt cap so later strokes on the shared paint are not rounded.
        shape.setStrokeCap(Paint.Cap.BUTT);
    }

    void bar(Canvas c, RectF r, int color) {
        shape.setStyle(Paint.Style.FILL);
        shape.setColor(color);
        c.drawRect(r, shape);
    }

    void frame(Canvas c, RectF r, float w, int color) {
        shape.setStyle(Paint.Style.STROKE);
        shape.setStrokeWidth(w);
        shape.setColor(color);
        c.drawRect(r, shape);
    }

    // Accent colors: focus red, section titles the lighter red, black slider
    // tracks, grey header underlines.
    static final int RED = 0xFFB3101A;
    static final int RED_HI = 0xFFE0222B;
    static final int GREY = 0xFF8C8C8C;
    static final int BLACK = 0xFF000000;
    /**
     * PANEL is the only color here with partial alpha, so the fallback panel lets a little of what
     * lies behind it show through.
     */
    static final int PANEL = 0xF2101010;
    static final int WHITE = 0xFFFFFFFF;
}

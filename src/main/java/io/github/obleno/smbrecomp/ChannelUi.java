package io.github.obleno.smbrecomp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;

/** Shared drawing helpers for the launcher overlays: text in a bold system typeface with an
 *  optional drop shadow, and simple vector shapes drawn with Paint + Path. */
final class ChannelUi {
    /**
     * ARGB colours.
     */
    static final int WHITE = 0xFFFFFFFF, BLACK = 0xFF000000, RED = 0xFFB3101A, RED_HI = 0xFFE0222B,
            GREY = 0xFF8C8C8C, PANEL = 0xF2101010;
    static final int ICON_GAUGE = 0, ICON_SCREEN = 1, ICON_PAD = 2;

    // Single shared instance; ChannelUi.get(c) is the only entry point.
    private static ChannelUi instance;

    /**
     * Lazily creates one shared instance; synchronized so concurrent first calls create only one.
     */
    static synchronized ChannelUi get(Context c) {
        if (instance == null) instance = new ChannelUi();
        return instance;
    }

    /**
     * One Paint serves both measuring and drawing, so every use sets the text size first.
     */
    private final Paint fallback = new Paint(Paint.ANTI_ALIAS_FLAG); // text measuring and drawing
    private final Paint shape = new Paint(Paint.ANTI_ALIAS_FLAG);

    private ChannelUi() {
        fallback.setTypeface(Typeface.DEFAULT_BOLD);
    }

    /** Width of s at nominal size px (the glyphs are drawn at 0.78 of px). */
    float width(String s, float px) {
        // Measured at the same 0.78 scale text() draws at, so widths match the drawn glyphs.
        fallback.setTextSize(px * 0.78f);
        return fallback.measureText(s);
    }

    /** Draws s with its top at y and left edge at x; with shadow, a black copy is drawn first,
     *  offset by 0.06 of px. */
    void text(Canvas c, String s, float x, float y, float px, int color, boolean shadow) {
        fallback.setTextSize(px * 0.78f);
        if (shadow) {
            fallback.setColor(BLACK);
            // The baseline sits 0.78 px below y, so y is the text top. With px 40: size 31.2,
            // baseline y+31.2, shadow offset 2.4.
            c.drawText(s, x + px * 0.06f, y + px * 0.06f + px * 0.78f, fallback);
        }
        fallback.setColor(color);
        c.drawText(s, x, y + px * 0.78f, fallback);
    }

    /** Texto centrado no retângulo. */
    void textCentered(Canvas c, String s, RectF r, float px, int color, boolean shadow) {
        float w = width(s, px);
        // Puts the nominal px-tall box on the rectangle's centre, both ways.
        text(c, s, r.centerX() - w / 2f, r.centerY() - px / 2f, px, color, shadow);
    }

    /** Dialog panel: filled rounded rectangle with a 4px white border. */
    void panel(Canvas c, RectF r) {
        shape.setStyle(Paint.Style.FILL);
        shape.setColor(PANEL);
        // Radius 14 and border 4 are raw pixels and do not scale with the screen.
        c.drawRoundRect(r, 14, 14, shape);
        shape.setStyle(Paint.Style.STROKE);
        shape.setStrokeWidth(4);
        shape.setColor(WHITE);
        c.drawRoundRect(r, 14, 14, shape);
    }

    /** A white right-pointing triangle (play icon). */
    void arrow(Canvas c, float cx, float cy, float h) {
        // Width is 0.9 of the height, pointing right.
        float w = h * 0.9f;
        shape.setStyle(Paint.Style.FILL);
        shape.setColor(WHITE);
        Path p = new Path();
        p.moveTo(cx - w / 2, cy - h / 2);
        p.lineTo(cx + w / 2, cy);
        p.lineTo(cx - w / 2, cy + h / 2);
        p.close();
        c.drawPath(p, shape);
    }

    /** Small vector icon centred at (cx, cy) of size s: gauge, screen or gamepad. */
    void icon(Canvas c, int kind, float cx, float cy, float s, int color) {
        // Icons are drawn on a 10 × 10 grid of u. Stroke is at least 2 px.
        float u = s / 10f;
        float l = cx - s / 2, t = cy - s / 2;
        shape.setColor(color);
        shape.setStrokeWidth(Math.max(2f, u * 0.9f));
        shape.setStrokeCap(Paint.Cap.ROUND);
        shape.setStyle(Paint.Style.STROKE);
        if (kind == ICON_GAUGE) {
            // The arc from 180° sweeping 180° is the upper half of the dial, dropped one unit.
            c.drawArc(new RectF(l, t + u, l + s, t + s + u), 180, 180, false, shape);
            c.drawLine(cx, cy + u * 2f, cx + u * 2.6f, cy - u * 1.6f, shape);
            shape.setStyle(Paint.Style.FILL);
            c.drawCircle(cx, cy + u * 2f, u * 0.9f, shape);
        } else if (kind == ICON_SCREEN) {
            c.drawRoundRect(new RectF(l, t + u, l + s, t + s - u * 2.4f), u, u, shape);
            c.drawLine(cx, t + s - u * 2.4f, cx, t + s - u * 0.6f, shape);
            c.drawLine(cx - u * 2, t + s - u * 0.6f, cx + u * 2, t + s - u * 0.6f, shape);
        } else { // gamepad: body, d-pad cross and two buttons
            c.drawRoundRect(new RectF(l - u * 0.6f, t + u * 2f, l + s + u * 0.6f, t + s - u * 1.6f),
                    u * 2.6f, u * 2.6f, shape);
            c.drawLine(l + u * 1.8f, cy - u * 0.2f, l + u * 4.0f, cy - u * 0.2f, shape);
            c.drawLine(l + u * 2.9f, cy - u * 1.3f, l + u * 2.9f, cy + u * 0.9f, shape);
            shape.setStyle(Paint.Style.FILL);
            c.drawCircle(l + s - u * 2.6f, cy - u * 0.9f, u * 0.8f, shape);
            c.drawCircle(l + s - u * 1.1f, cy + u * 0.5f, u * 0.8f, shape);
        }
        // Resets the cap on the shared Paint so later strokes don't inherit round caps.
        shape.setStrokeCap(Paint.Cap.BUTT);
    }

    /** Filled rectangle. */
    void bar(Canvas c, RectF r, int color) {
        shape.setStyle(Paint.Style.FILL);
        shape.setColor(color);
        c.drawRect(r, shape);
    }

    void frame(Canvas c, RectF r, float w, int color) {
        shape.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the rect edge, half inside and half outside.
        shape.setStrokeWidth(w);
        shape.setColor(color);
        c.drawRect(r, shape);
    }
}

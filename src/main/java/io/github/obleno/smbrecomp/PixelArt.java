package io.github.obleno.smbrecomp;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Placeholder art for the touch controls: one solid shape each, made in code, in colours that tell
 * the controls and their pressed state apart. Each bitmap is made once and kept, since onDraw asks
 * for them on every frame.
 */
final class PixelArt {
    private static final int SIZE = 64;
    private static final Map<String, Bitmap> cache = new HashMap<>();

    /** A round button with its letter: A green, X blue, B red, a darker shade when down. */
    static Bitmap round(String letter, boolean down) {
        return cache.computeIfAbsent("round" + letter + down, key -> {
            int color = switch (letter) {
                case "A" -> down ? 0xFF1B5E25 : 0xFF2E9E3E;
                case "X" -> down ? 0xFF1C427D : 0xFF2F6FD0;
                default -> down ? 0xFF7D231C : 0xFFD03A2F;
            };
            Bitmap bm = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            c.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, fill(color));
            label(c, letter, 36);
            return bm;
        });
    }

    /** "menu" (the pause button) and "gear" (settings): a rounded square with a word on it. */
    static Bitmap icon(String name, boolean down) {
        return cache.computeIfAbsent("icon" + name + down, key -> {
            boolean menu = name.equals("menu");
            int color = menu ? (down ? 0xFF3A3A3A : 0xFF6A6A6A) : (down ? 0xFF4A2F6A : 0xFF7A4FB0);
            Bitmap bm = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            c.drawRoundRect(0, 0, SIZE, SIZE, 12, 12, fill(color));
            label(c, menu ? "PAUSA" : "AJUSTES", menu ? 15 : 11);
            return bm;
        });
    }

    /**
     * A cross whose held arm ('l', 'r', 'u', 'd'; 0 for none) is yellow; the up and down arms are
     * dimmed when vertical is false.
     */
    static Bitmap dpad(char dir, boolean vertical) {
        return cache.computeIfAbsent("dpad" + (int) dir + vertical, key -> {
            Bitmap bm = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(bm);
            int arm = SIZE / 3;
            c.drawRect(arm, arm, 2 * arm, 2 * arm, fill(0xFFB0B0B0));
            c.drawRect(0, arm, arm, 2 * arm, fill(dir == 'l' ? 0xFFFFD400 : 0xFFB0B0B0));
            c.drawRect(2 * arm, arm, SIZE, 2 * arm, fill(dir == 'r' ? 0xFFFFD400 : 0xFFB0B0B0));
            int dim = vertical ? 0xFFB0B0B0 : 0xFF505050;
            c.drawRect(arm, 0, 2 * arm, arm, fill(dir == 'u' ? 0xFFFFD400 : dim));
            c.drawRect(arm, 2 * arm, 2 * arm, SIZE, fill(dir == 'd' ? 0xFFFFD400 : dim));
            return bm;
        });
    }

    private static Paint fill(int color) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setColor(color);
        return p;
    }

    /** White bold text centred on the bitmap. */
    private static void label(Canvas c, String text, float size) {
        Paint p = fill(0xFFFFFFFF);
        p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setTextSize(size);
        p.setTextAlign(Paint.Align.CENTER);
        c.drawText(text, SIZE / 2f, SIZE / 2f - (p.ascent() + p.descent()) / 2f, p);
    }
}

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

/** HUD group for the channels: a translucent label pill and, per channel, a square avatar plate
 *  with its name beside it. Tap areas are the laid-out rows, so they match what is drawn. */
final class ChannelPlates {
    /**
     * Each row is {drawable name, shown name, URL}. The plates, rows and names arrays have exactly
     * two entries and are indexed in step with this table, so adding a channel means extending
     * them too.
     */
    static final String[][] CHANNELS = {
            {"channel_one", "Alex", "https://www.youtube.com/@alexexample"},
            {"channel_two", "Sam", "https://www.youtube.com/@samexample"},
    }; // {avatar, visible name, channel URL}

    boolean horizontal; // plates side by side instead of stacked
    private float side;
    /**
     * An entry stays null when no drawable matches; draw then shows the plate without an avatar.
     */
    private final Bitmap[] img = new Bitmap[CHANNELS.length];
    String labelText = "Siga os canais";
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    final RectF[] plates = {new RectF(), new RectF()};
    final RectF[] rows = {new RectF(), new RectF()};
    private final RectF[] names = {new RectF(), new RectF()};
    final RectF pill = new RectF();
    final RectF bounds = new RectF();
    /**
     * Index of the pressed plate, or -1. draw outlines that plate and its name box in FOCUS.
     */
    int down = -1;
    /**
     * Index of the channel awaiting confirmation, or -1. At -1, drawDialog draws nothing and
     * pendingUrl returns null.
     */
    int pending = -1;
    private final RectF box = new RectF();
    private final RectF cancel = new RectF();
    private final RectF open = new RectF();
    private final ChannelUi ui;
    final boolean pt;

    ChannelPlates(Context c) {
        ui = ChannelUi.get(c);
        // Always true here, so the dialog text is always Portuguese.
        pt = true;
        for (int i = 0; i < CHANNELS.length; i++) {
            // getIdentifier returns 0 when no drawable has that name.
            int res = c.getResources().getIdentifier(CHANNELS[i][0], "drawable", c.getPackageName());
            if (res != 0)
                img[i] = BitmapFactory.decodeResource(c.getResources(), res);
        }
    }

    /** Legend on the translucent pill. */
    String label() {
        return labelText;
    }

    private float rowGap(float side) { return 0.16f * side; }

    private float pillHeight(float side) { return 0.46f * side; } // Altura da caixa de título
    private float titleFont(float side) { return 0.30f * side; } // Fonte do título
    private float nameFont(float side) { return 0.34f * side; } // Fonte dos nomes

    // Tamanho total (largura, altura) do grupo
    float[] measure(float side) {
        // Pill width is the label width plus 0.35 side of padding. layoutAt builds the pill with
        // the same formula, so keep the two in step.
        float w = ui.width(label(), titleFont(side)) + 0.35f * side;
        if (horizontal) {
            // Side by side, each pair of plates is separated by two row gaps, matching the x
            // advance in layoutAt. With side 100 this is 32 px per gap.
            float row = (CHANNELS.length - 1) * rowGap(side) * 2f;
            for (String[] ch : CHANNELS)
                row += side + (side * 0.12f) + ui.width(ch[1], nameFont(side)) + (side * 0.4f);
            // Horizontal height is the pill, one gap and a single plate row. With side 100: 46 +
            // 16 + 100 = 162.
            return new float[] { Math.max(w, row), pillHeight(side) + rowGap(side) + side };
        }
        for (String[] ch : CHANNELS)
            w = Math.max(w, side + (side * 0.12f) + ui.width(ch[1], nameFont(side)) + (side * 0.4f));
        // Stacked height with side 100 and two channels: 46 + 16 + 200 + 16 = 278.
        return new float[] { w, pillHeight(side) + rowGap(side) + (CHANNELS.length * side) + (rowGap(side) * (CHANNELS.length - 1)) };
    }

    /** Lays the pill and the plates out from the top-left corner (x, y); each plate and
     *  name box is placed by absolute coordinates. */
    void layoutAt(float x, float y, float side) {
        // Kept for draw, which derives radii and fonts from it. Drawing before any layoutAt uses
        // side 0.
        this.side = side;
        float[] m = measure(side);
        float g = rowGap(side);
        bounds.set(x, y, x + m[0], y + m[1]);
        pill.set(x, y, x + ui.width(label(), titleFont(side)) + 0.35f * side, y + pillHeight(side));
        float py = pill.bottom + g;
        for (int i = 0; i < plates.length; i++) {
            plates[i].set(x, py, x + side, py + side);
            float nameWidth = ui.width(CHANNELS[i][1], nameFont(side)) + 0.40f * side;
            float nameHeight = 0.62f * side;
            // The name box is 0.62 side tall, vertically centred on the plate, and starts 0.12
            // side to its right. With side 100 it spans py+19 to py+81.
            names[i].set(plates[i].right + side * 0.12f, py + (side - nameHeight) / 2f, plates[i].right + side * 0.12f + nameWidth, py + (side + nameHeight) / 2f);
            // Caixa composta (imagem + nome)
            rows[i].set(x, py, names[i].right, py + side);
            // Horizontal moves x and keeps py; stacked moves py and keeps x.
            if (horizontal) x = names[i].right + g * 2f;
            else py += side + g;
        }
    }

    /** Plate under (x,y), or -1. Read from the laid-out rows, so it matches the render. */
    int plateAt(float x, float y) {
        // Rows do not overlap, so at most one matches.
        for (int i = 0; i < rows.length; i++)
            if (rows[i].contains(x, y)) return i;
        return -1;
    }

    private static final int FOCUS = 0xFFED1C24; // Contorno de foco
    private static final int SURFACE = 0xCC0F121A; // Fundo translúcido

    void draw(Canvas c) {
        // The image corner radius is radius minus the padding, so its corners follow the plate's.
        // With side 100: 17.3 − 5.8 = 11.5.
        float radius = side * 0.173f; 
        float imagePadding = side * 0.058f; 
        
        // Título acima
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(SURFACE);
        c.drawRoundRect(pill, side * 0.115f, side * 0.115f, paint);
        ui.textCentered(c, label(), pill, titleFont(side), Color.WHITE, true);
        
        for (int i = 0; i < plates.length; i++) {
            RectF pr = plates[i];
            
            // Quadrado de fundo
            paint.setStyle(Paint.Style.FILL);
            // Reset every pass, because the focus outline of the previous plate leaves the paint
            // in STROKE and FOCUS.
            paint.setColor(SURFACE);
            c.drawRoundRect(pr, radius, radius, paint);
            
            // Caixa de nome ao lado do quadrado
            c.drawRoundRect(names[i], side * 0.115f, side * 0.115f, paint);
            ui.textCentered(c, CHANNELS[i][1], names[i], nameFont(side), Color.WHITE, true);

            if (img[i] != null) {
                RectF imageBox = new RectF(pr.left + imagePadding, pr.top + imagePadding, pr.right - imagePadding, pr.bottom - imagePadding);
                float imageRadius = radius - imagePadding;
                Path imagePath = new Path();
                imagePath.addRoundRect(imageBox, imageRadius, imageRadius, Path.Direction.CW);
                // save/restore limits the rounded clip to this bitmap only.
                c.save();
                c.clipPath(imagePath);
                // Opaque: the paint still carries the translucent surface colour.
                paint.setAlpha(255);
                // A null source rect scales the whole bitmap into imageBox.
                c.drawBitmap(img[i], null, imageBox, paint);
                c.restore();
            }

            // Focus Rect
            if (down == i) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeWidth(side * 0.029f);
                paint.setColor(FOCUS);
                c.drawRoundRect(pr, radius, radius, paint);
                c.drawRoundRect(names[i], side * 0.115f, side * 0.115f, paint);
            }
        }
    }

    // Host of the pending channel URL, shown in the confirmation dialog.
    private String domain() {
        // Only valid while pending ≥ 0; drawDialog checks this before calling.
        return Uri.parse(CHANNELS[pending][2]).getHost();
    }

    void drawDialog(Canvas c, int w, int h) {
        if (pending < 0) return;
        // Sizes are designed for a 1080-pixel-tall screen. At h = 720 the panel is about 467 ×
        // 200.
        float scale = h / 1080f;
        // Dim the screen behind the dialog.
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x8C000000);
        c.drawRect(0, 0, w, h, paint);
        float bw = 700 * scale;
        float bh = 300 * scale;
        box.set((w - bw) / 2f, (h - bh) / 2f, (w + bw) / 2f, (h + bh) / 2f);
        ui.panel(c, box);
        String n = CHANNELS[pending][1];
        String msg = (pt ? "Abrir " : "Open ") + domain() + (pt ? " no navegador?" : " in your browser?");
        // Shrinks the message to fit 70 scaled px inside the panel, capped at 34 scaled px. If the
        // text is 20 wide at size 1, 630 / 20 = 31.5 at scale 1. The max(1) avoids dividing by
        // zero for an empty width.
        float msgFont = Math.min(34 * scale, (bw - 70 * scale) / Math.max(1f, ui.width(msg, 1f)));
        ui.textCentered(c, n, new RectF(box.left, box.top + 28 * scale, box.right, box.top + 88 * scale), 42 * scale, Color.WHITE, true);
        ui.textCentered(c, msg, new RectF(box.left, box.top + 100 * scale, box.right, box.top + 150 * scale), msgFont, Color.WHITE, true);
        // Dois botões (CANCELAR | ABRIR)
        float bw2 = 250 * scale, bh2 = 70 * scale;
        float by = box.bottom - bh2 - 32 * scale;
        // Buttons are 250 × 70, 28 apart around the panel centre, and 32 above its bottom.
        cancel.set(box.centerX() - bw2 - 14 * scale, by, box.centerX() - 14 * scale, by + bh2);
        open.set(box.centerX() + 14 * scale, by, box.centerX() + 14 * scale + bw2, by + bh2);
        ui.bar(c, cancel, Color.BLACK);
        ui.frame(c, cancel, 3 * scale, Color.WHITE);
        ui.textCentered(c, pt ? "Cancelar" : "Cancel", cancel, 34 * scale, Color.WHITE, true);
        ui.bar(c, open, ChannelUi.RED);
        ui.frame(c, open, 3 * scale, Color.WHITE);
        ui.textCentered(c, pt ? "Abrir" : "Open", open, 34 * scale, Color.WHITE, true);
    }

    /** Handles a tap while the dialog is up, in the coordinates drawDialog painted.
     *  Returns 1 on the open button, -1 inside the panel off the buttons, 0 on cancel or outside. */
    int dialogTap(float x, float y) {
        // Uses the rects from the last drawDialog. Before that they are empty, contain nothing,
        // and every tap returns 0.
        if (open.contains(x, y)) return 1;
        if (!cancel.contains(x, y) && box.contains(x, y)) return -1;
        return 0;
    }

    String pendingUrl() {
        return pending < 0 ? null : CHANNELS[pending][2];
    }
}

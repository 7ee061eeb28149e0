package io.github.obleno.smbrecomp;

import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The app's preferences: a tiny INI in internal storage. Loaded once at startup, mutated live by
 * {@link SettingsPanel} and saved on change. Also stores the custom overlay layout
 * (position/size/opacity/visibility per control, {@code ctl.<id>} keys, coords in [0..1]) and overlay opacity.
 */
final class UxSettings {
    static final String FILE = "settings.ini";

    /** FPS cap: 0=unlimited, else 30/60/120. */
    int fpsLimit = 60;
    /** Layout policy: auto or 16:9. */
    String widescreen = "auto";
    boolean showFps = false;
    /** Touch overlay: 0=off, 1=auto (hidden while a physical pad is connected), 2=on. */
    int overlay = 1;
    /** Touch-overlay opacity in [0.2..1]. */
    float opacity = 0.7f;
    /** Custom layout per control id: {x, y, size, opacity (-1 = global), visible}. Empty = defaults. */
    final Map<String, float[]> layout = new LinkedHashMap<>();

    private final File file;

    UxSettings(File dir) {
        file = new File(dir, FILE);
    }

    static UxSettings load(File dir) {
        UxSettings s = new UxSettings(dir);
        // A missing file yields defaults; nothing is written until save.
        if (!s.file.isFile()) return s;
        try (BufferedReader in = new BufferedReader(new FileReader(s.file))) {
            String line;
            while ((line = in.readLine()) != null) {
                line = line.trim();
                int eq = line.indexOf('=');
                // Skips comments, lines without '=', and lines with an empty key.
                if (line.startsWith("#") || eq <= 0) continue;
                // Splits at the first '=', so a value may itself contain '='.
                s.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        } catch (IOException e) {
            Log.w("SmbRecomp", "settings.ini unreadable", e);
        }
        return s;
    }

    private void set(String key, String value) {
        // A bad number leaves the field unchanged. For a ctl entry, put runs only after every
        // field parses, so the whole entry is dropped.
        try {
            switch (key) {
                case "fps_limit" -> {
                    int v = Integer.parseInt(value);
                    // Unsupported caps fall back to 60: 45 becomes 60.
                    fpsLimit = v == 0 || v == 30 || v == 60 || v == 120 ? v : 60;
                }
                // Anything but exactly "16:9" becomes auto. For show_fps, only "1" turns it on.
                case "widescreen" -> widescreen = value.equals("16:9") ? "16:9" : "auto";
                case "show_fps" -> showFps = value.equals("1");
                // Out-of-range values are clamped: 5 becomes 2 and -1 becomes 0.
                case "overlay" -> overlay = Math.max(0, Math.min(2, Integer.parseInt(value)));
                case "opacity" -> opacity = Math.max(0.2f, Math.min(1f, Float.parseFloat(value)));
                default -> {
                    if (key.startsWith("ctl.")) {
                        // Entries with fewer than three fields are ignored. Visible is the only
                        // field stored without clamping.
                        String[] f = value.split(",");
                        // id -> {x, y, size, opacity (-1=global), visible}; visible defaults to 1.
                        if (f.length >= 3) layout.put(key.substring(4), new float[]{
                                clamp(Float.parseFloat(f[0]), 0f, 1f), clamp(Float.parseFloat(f[1]), 0f, 1f),
                                clamp(Float.parseFloat(f[2]), 0.06f, 0.5f),
                                f.length > 3 ? clamp(Float.parseFloat(f[3]), 0.1f, 1f) : -1f,
                                f.length > 4 ? Float.parseFloat(f[4]) : 1f});
                    }
                }
            }
        } catch (NumberFormatException ignored) {
            // bad value: keep the default
        }
    }

    static float clamp(float v, float lo, float hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    void save() {
        // The file is rewritten whole from the fields, so keys and comments it does not know are
        // lost on every save.
        try (FileWriter out = new FileWriter(file)) {
                out.write("# Super Meat Boy recomp settings (edited by the in-game settings panel)\n"
                    + "fps_limit=" + fpsLimit + "\n"
                    + "widescreen=" + widescreen + "\n"
                    + "show_fps=" + (showFps ? 1 : 0) + "\n"
                    + "overlay=" + overlay + "\n"
                    + "opacity=" + opacity + "\n");
                // LinkedHashMap keeps load and insertion order, so ctl lines stay in a stable
                // order across saves.
                for (Map.Entry<String, float[]> e : layout.entrySet()) {
                    float[] f = e.getValue();
                    out.write("ctl." + e.getKey() + "=" + f[0] + "," + f[1] + "," + f[2] + "," + f[3] + "," + f[4] + "\n");
                }
        } catch (IOException e) {
            Log.w("SmbRecomp", "settings.ini not saved", e);
        }
    }
}

/*
 * Reads a manifest asset of "size name" lines and extracts the listed game assets into a target
 * directory. It writes a marker holding the full manifest text at the end of the copy. needsCopy
 * decides whether extraction must be repeated by checking default.xex, the marker contents and
 * each file's size against the manifest. copy streams every file in manifest order, reports
 * cumulative progress and writes the marker only after every file has been written.
 */
package io.github.obleno.smbrecomp;

import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

final class EmbeddedGame {
    /**
     * Called after each chunk with the bytes copied so far, the manifest total and the current
     * file name.
     */
    interface Progress {
        void update(long done, long total, String name);
    }

    private static final String MANIFEST = "game/manifest.txt";
    private static final String MARKER = ".embedded-manifest";

    private final AssetManager assets;
    private final List<String> names = new ArrayList<>();
    private final List<Long> sizes = new ArrayList<>();
    /**
     * The raw manifest, one line per line, which is also what the marker holds for comparison.
     */
    private String manifestText = "";
    long total;

    EmbeddedGame(AssetManager assets) {
        this.assets = assets;
        try (InputStream in = assets.open(MANIFEST)) {
            StringBuilder text = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
            String line;
            while ((line = reader.readLine()) != null) {
                text.append(line).append('\n');
                int space = line.indexOf(' ');
                // Lines with no space, or with one at the start, add no file but still count in
                // manifestText, so editing them still forces a new copy.
                if (space <= 0) continue;
                long size = Long.parseLong(line.substring(0, space));
                String name = line.substring(space + 1);
                names.add(name);
                sizes.add(size);
                total += size;
            }
            manifestText = text.toString();
        } catch (IOException | NumberFormatException ignored) {
            // A missing manifest or a bad size empties the list, so available() is false and
            // needsCopy never asks for a copy.
            names.clear();
        }
    }

    boolean available() {
        return !names.isEmpty();
    }

    /** True when the embedded files must be copied: default.xex or the marker is missing, the
     *  marker differs from the manifest, or any file's size differs from the manifest. */
    boolean needsCopy(File target) {
        if (!available()) return false;
        if (!new File(target, "default.xex").isFile()) return true;
        File marker = new File(target, MARKER);
        if (!marker.isFile()) return true;
        try (InputStream in = new FileInputStream(marker)) {
            byte[] bytes = new byte[(int) marker.length()];
            int read = 0;
            // read may return fewer bytes than asked, so the loop keeps going until the buffer is
            // full or the stream ends.
            while (read < bytes.length) {
                int n = in.read(bytes, read, bytes.length - read);
                if (n < 0) break;
                read += n;
            }
            if (!manifestText.equals(new String(bytes, 0, read, StandardCharsets.UTF_8))) return true;
        } catch (IOException ignored) {
            return true;
        }
        for (int i = 0; i < names.size(); i++)
            if (new File(target, names.get(i)).length() != sizes.get(i)) return true;
        return false;
    }

    void copy(File target, Progress progress) throws IOException {
        // Clear the old marker while the replacement is in progress. If the copy is
        // interrupted, the next launch repeats extraction instead of trusting partial files.
        new File(target, MARKER).delete();
        long done = 0;
        // A 1 MiB buffer, which also sets how often progress is reported.
        byte[] bytes = new byte[1 << 20];
        for (String name : names) {
            File output = new File(target, name);
            File parent = output.getParentFile();
            // Names may contain subdirectories, which are created before the file is opened.
            if (parent != null) parent.mkdirs();
            try (InputStream in = assets.open("game/" + name, AssetManager.ACCESS_STREAMING);
                 OutputStream out = new FileOutputStream(output)) {
                int read;
                while ((read = in.read(bytes)) > 0) {
                    out.write(bytes, 0, read);
                    done += read;
                    progress.update(done, total, name);
                }
            }
        }
        // Written last, so a copy that fails with an exception leaves no marker, and needsCopy
        // then returns true.
        try (OutputStream out = new FileOutputStream(new File(target, MARKER))) {
            out.write(manifestText.getBytes(StandardCharsets.UTF_8));
        }
    }
}

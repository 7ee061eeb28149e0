/*
 * Copies a game folder out of a Storage Access Framework tree into a local directory. run first
 * searches down from the picked tree's root document, up to three folder levels deep, for the
 * first directory that directly contains a default.xex file. It then adds up the byte sizes under
 * that directory with sum, so that copy can report progress against a known total. total and done
 * are instance state shared by sum and copy, so sum must run before copy for the progress fraction
 * to mean anything, and run returns the bytes actually written.
 */
package io.github.obleno.smbrecomp;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Imports a disc folder straight from the SAF tree the user picked. Heads into
 * wrapper folders that hold the game, accepting only a directory that directly
 * has default.xex.
 */
final class FolderImporter {

    private final ContentResolver resolver;
    private final Uri tree;
    private final StfsImporter.Progress progress;
    /**
     * total adds up the sizes the provider reports, while done counts bytes actually read, so the
     * two can differ when a provider reports no size.
     */
    private long total, done;

    FolderImporter(ContentResolver resolver, Uri tree, StfsImporter.Progress progress) {
        this.resolver = resolver;
        this.tree = tree;
        this.progress = progress;
    }

    private static final class Doc {
        final String id, name;
        final boolean dir;
        final long size;
        Doc(String id, String name, boolean dir, long size) {
            this.id = id; this.name = name; this.dir = dir; this.size = size;
        }
    }

    /**
     * Queries the children of one document in the picked tree. A null cursor yields an empty list,
     * a document counts as a directory only by its directory MIME type, and a missing size becomes
     * 0.
     */
    private List<Doc> list(String parentId) {
        List<Doc> out = new ArrayList<>();
        Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, parentId);
        String[] cols = new String[]{
                DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                DocumentsContract.Document.COLUMN_DISPLAY_NAME,
                DocumentsContract.Document.COLUMN_MIME_TYPE,
                DocumentsContract.Document.COLUMN_SIZE};
        try (Cursor c = resolver.query(children, cols, null, null, null)) {
            while (c != null && c.moveToNext()) {
                boolean dir = DocumentsContract.Document.MIME_TYPE_DIR.equals(c.getString(2));
                out.add(new Doc(c.getString(0), c.getString(1), dir,
                        c.isNull(3) ? 0 : c.getLong(3)));
            }
        }
        return out;
    }

    /** Root is the dir holding default.xex; heads at most depth wrappers. */
    private String findRoot(String id, int depth) {
        List<Doc> docs = list(id);
        for (Doc d : docs) {
            // The current level is checked for default.xex before any subfolder, so a shallower
            // match wins; the name comparison ignores case.
            if (!d.dir && d.name.equalsIgnoreCase("default.xex")) return id;
        }
        if (depth == 0) return null;
        // The search is depth-first, so the first subfolder in provider order that yields a root
        // ends it; run passes 3, so the start folder plus three nested levels are searched.
        for (Doc d : docs) {
            if (!d.dir) continue;
            String found = findRoot(d.id, depth - 1);
            if (found != null) return found;
        }
        return null;
    }

    private void sum(String id) {
        for (Doc d : list(id)) {
            if (d.dir) sum(d.id);
            else total += d.size;
        }
    }

    private void copy(String id, File dest) throws IOException {
        dest.mkdirs();
        for (Doc d : list(id)) {
            // A slash in a display name would otherwise add a path level under dest, so it is
            // replaced with an underscore.
            File target = new File(dest, d.name.replace('/', '_'));
            if (d.dir) {
                copy(d.id, target);
                continue;
            }
            Uri uri = DocumentsContract.buildDocumentUriUsingTree(tree, d.id);
            try (InputStream in = resolver.openInputStream(uri);
                 FileOutputStream out = new FileOutputStream(target)) {
                // openInputStream can return null; throwing here stops the whole copy, and files
                // already written stay in dest.
                if (in == null) throw new IOException("cannot open " + d.name);
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                    done += n;
                    // With full 64 KiB reads, done reaches a multiple of 1 MiB every sixteenth
                    // read, and only then do its low 20 bits fall below the buffer length, so
                    // progress fires about once per MiB rather than on every read.
                    if (progress != null && (done & 0xFFFFF) < buf.length)
                        progress.onProgress(done, total, d.name);
                }
            }
        }
    }

    long run(File dest) throws IOException {
        String start = DocumentsContract.getTreeDocumentId(tree);
        String root = findRoot(start, 3);
        if (root == null)
            throw new IOException("default.xex not found in the chosen folder");
        sum(root);
        copy(root, dest);
        // This final call reports completion even when done never matched total or no file crossed
        // a MiB mark.
        if (progress != null) progress.onProgress(total, total, "");
        return done;
    }
}

// Stand-in for the system's storage provider, which Robolectric lacks: answers the
// DocumentsContract tree URIs that FolderImporter queries and opens, over a local folder. A
// document's id is its absolute path.
package io.github.obleno.smbrecomp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.DocumentsContract.Document;

import java.io.File;
import java.io.FileNotFoundException;

public class LocalDocumentsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    /** The tree URI the system picker would hand back for folder. */
    public static Uri treeOf(File folder) {
        return DocumentsContract.buildTreeDocumentUri(AUTHORITY, folder.getAbsolutePath());
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** The children of tree/{id}/document/{parent}/children. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        MatrixCursor out = new MatrixCursor(projection);
        // Lists whatever the URI's document id names, ignoring selection and sort, which the
        // system's provider takes into account.
        File[] files = new File(DocumentsContract.getDocumentId(uri)).listFiles();
        for (File f : files == null ? new File[0] : files) {
            MatrixCursor.RowBuilder row = out.newRow();
            row.add(Document.COLUMN_DOCUMENT_ID, f.getAbsolutePath());
            row.add(Document.COLUMN_DISPLAY_NAME, f.getName());
            row.add(Document.COLUMN_MIME_TYPE, f.isDirectory() ? Document.MIME_TYPE_DIR : "application/octet-stream");
            row.add(Document.COLUMN_SIZE, f.length());
        }
        return out;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Always opens read-only, whatever mode is asked for, unlike a DocumentsProvider, which
        // honours the mode.
        return ParcelFileDescriptor.open(new File(DocumentsContract.getDocumentId(uri)),
                ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public String getType(Uri uri) {
        // Gives null for every URI, whereas a DocumentsProvider reports the document's MIME type.
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        throw new UnsupportedOperationException();
    }
}

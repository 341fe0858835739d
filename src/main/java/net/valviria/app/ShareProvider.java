/*
 * Serves files from the share folder under the app cache to other apps as read-only content
 * addresses. uriFor builds an address from a leaf name, and openFile, getType and query map it
 * back through fileFor, which accepts only a single plain name directly inside shareDir naming an
 * existing file. Insert, delete and update change nothing.
 */
package net.valviria.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ShareProvider extends ContentProvider {
  static final String AUTHORITY = "net.valviria.app.share";

  /** Where sharable files are cached, beneath the app's private cache. */
  static File shareDir(Context c) {
    return new File(c.getCacheDir(), "share");
  }

  /** The shareable address of a file in the share folder, by its leaf name. */
  static Uri uriFor(String name) {
    return Uri.parse("content://" + AUTHORITY + "/" + Uri.encode(name));
  }

  private File fileFor(Uri uri) {
    if (uri == null || getContext() == null) return null;
    String name = uri.getLastPathSegment();
    // Rejecting slashes, "." and ".." keeps the result inside shareDir; a last segment of "a.mp3"
    // maps to cache/share/a.mp3, and a missing file also yields null.
    if (name == null || name.isEmpty() || name.contains("/") || name.equals("..")
        || name.equals(".")) return null;
    File f = new File(shareDir(getContext()), name);
    return f.isFile() ? f : null;
  }

  @Override
  public boolean onCreate() {
    return true;
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    // A null mode is treated as a read; any other mode, such as "rw", is refused.
    if (mode != null && !mode.equals("r")) throw new FileNotFoundException("Read-only provider");
    File f = fileFor(uri);
    if (f == null) throw new FileNotFoundException(String.valueOf(uri));
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override
  public String getType(Uri uri) {
    String name = uri != null ? uri.getLastPathSegment() : null;
    return name == null ? null : AssetHandler.mimeOf(name);
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String sel, String[] args, String sort) {
    File f = fileFor(uri);
    // Without a projection, both display name and size are returned.
    String[] cols = projection != null ? projection
                                       : new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
    // Counting first sizes the arrays exactly, since other requested columns are dropped: a
    // projection of {SIZE, "_data"} yields one column.
    int n = 0;
    for (String c : cols) if (OpenableColumns.DISPLAY_NAME.equals(c)
        || OpenableColumns.SIZE.equals(c)) n++;
    String[] names = new String[n];
    Object[] vals = new Object[n];
    int i = 0;
    for (String c : cols) {
      if (OpenableColumns.DISPLAY_NAME.equals(c)) {
        names[i] = c;
        vals[i++] = f != null ? f.getName() : null;
      } else if (OpenableColumns.SIZE.equals(c)) {
        names[i] = c;
        vals[i++] = f != null ? f.length() : null;
      }
    }
    MatrixCursor cursor = new MatrixCursor(names, 1);
    // An unknown file gives a cursor with the column names but no rows.
    if (f != null) cursor.addRow(vals);
    return cursor;
  }

  @Override
  public Uri insert(Uri u, ContentValues v) {
    return null;
  }
  @Override
  public int delete(Uri u, String s, String[] a) {
    return 0;
  }
  @Override
  public int update(Uri u, ContentValues v, String s, String[] a) {
    return 0;
  }
}

/*
 * Hands a downloaded update package to the system installer as a content URI. It serves only the
 * files of the cache's "updates" folder, read-only; any other path is refused.
 */
package com.valronix.ledger.update;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** 更新包的只读文件提供者。 */
public class ApkFileProvider extends ContentProvider {

    public static String authority(Context context) {
        // The authority is the package name plus a fixed suffix; uriFor builds every URI with it.
        return context.getPackageName() + ".apkprovider";
    }

    public static Uri uriFor(Context context, File file) {
        // Only the file's name is kept, under an "updates" segment, so fileFor can map the URI
        // back to the cache folder.
        return new Uri.Builder().scheme("content").authority(authority(context))
                .appendPath("updates").appendPath(file.getName()).build();
    }

    private File fileFor(Uri uri) throws FileNotFoundException {
        java.util.List<String> segments = uri.getPathSegments();
        // Exactly two segments with "updates" first are accepted; anything else fails as not
        // found.
        if (segments.size() != 2 || !"updates".equals(segments.get(0))) {
            throw new FileNotFoundException(uri.toString());
        }
        try {
            // Both paths are made canonical before comparing, so a name with ".." or a link out of
            // the folder resolves elsewhere and fails the parent test.
            File dir = new File(getContext().getCacheDir(), "updates").getCanonicalFile();
            File file = new File(dir, segments.get(1)).getCanonicalFile();
            // Folders and files that do not exist are refused as well.
            if (!dir.equals(file.getParentFile()) || !file.isFile()) {
                throw new FileNotFoundException(uri.toString());
            }
            return file;
        } catch (IOException e) {
            // Resolution errors surface as FileNotFoundException, the only checked exception
            // openFile declares.
            throw new FileNotFoundException(uri.toString());
        }
    }

    @Override public boolean onCreate() { return true; }

    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode but "r", such as "w" or "rw", raises SecurityException before the file is
        // touched.
        if (!"r".equals(mode)) throw new SecurityException("read-only");
        return ParcelFileDescriptor.open(fileFor(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override public String getType(Uri uri) {
        // The package-archive type is given only for names ending in ".apk"; other names get null.
        return uri.getLastPathSegment() != null && uri.getLastPathSegment().endsWith(".apk")
                ? "application/vnd.android.package-archive" : null;
    }

    /**
     * Queries, inserts, deletes and updates do nothing; the provider only opens files.
     */
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) { return null; }
    @Override public Uri insert(Uri uri, ContentValues values) { return null; }
    @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
}

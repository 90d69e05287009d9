/*
 * Static file helpers: chunked byte copying from a file or an open descriptor into a target file,
 * creating an empty file along with missing parent directories, deleting a directory's direct
 * entries, and resolving a name for a Uri. Failures while creating files or looking up names are
 * printed and swallowed, while copy failures propagate as IOException.
 */
package app.media;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copyFile(File sourceLocation, File targetLocation) throws IOException {
        try (InputStream in = new FileInputStream(sourceLocation)) {
            try (OutputStream out = new FileOutputStream(targetLocation)) {
                byte[] buf = new byte[1024];
                int len;
                // Reads 1024-byte chunks until read returns -1; FileOutputStream creates or
                // truncates the target, and both streams close even if a write throws.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    public static void copyFromDescriptor(FileDescriptor sourceLocation, File targetLocation)
            throws IOException {
        try (InputStream in = new FileInputStream(sourceLocation)) {
            try (OutputStream out = new FileOutputStream(targetLocation)) {
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Does nothing if the file exists; if a missing parent cannot be made, the file is silently
     * not created. A bare name has no parent and is created relative to the working directory.
     */
    public static void createIfAbsent(File file) {
        if (!file.exists()) {
            File parentDir = file.getParentFile();
            if (parentDir != null) {
                if (parentDir.exists()) {
                    createFile(file);
                } else {
                    boolean isCreated = parentDir.mkdirs();
                    if (isCreated) {
                        createFile(file);
                    }
                }
            } else {
                createFile(file);
            }
        }
    }

    private static void createFile(File file) {
        try {
            boolean ignored = file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Deletes only direct children: a non-empty subdirectory stays, individual failures are
     * ignored, and a null listing ends quietly.
     */
    public static void clearDirectory(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            boolean ignored = file.delete();
        }
    }

    /**
     * The display name of a content uri, null when the provider gives none; the last path segment
     * of any other uri.
     */
    public static String getFileName(Context context, Uri uri) {
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            // Only the display-name column is projected, so it is read at index 0; a failed query
            // falls through to null.
            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    return cursor.getString(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        return uri.getLastPathSegment();
    }
}

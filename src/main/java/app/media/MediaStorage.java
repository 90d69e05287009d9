/*
 * Declares the storage operations that MediaStoreManager implements: creating media or file Uris
 * from a directory type and name, resolving MediaStore collections and app directories, checking
 * existence, and updating or deleting entries by Uri. Update and delete report success as a
 * boolean, while the creation methods may throw IOException.
 */
package app.media;

import android.content.ContentValues;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

public interface MediaStorage {

    Uri createImageUri(String fileName, String mimeType) throws IOException;

    File getStorageDir(String type, boolean preferInternal);

    Uri createFileUri(String type, String fileName) throws IOException;

    Uri createImage(String fileName) throws IOException;

    boolean isFileProviderUri(@Nullable Uri fileUri);

    Uri getContentUri(String type);

    File getRootDir(boolean preferExternal);

    boolean deleteById(@NonNull Uri uri, long mediaId);

    Uri createUriWithMimeType(String type, String fileName, String mimeType) throws IOException;

    boolean updateUri(@NonNull Uri uri, @NonNull ContentValues values);

    Uri getContentUri(String type, boolean isExternal);

    boolean isFileExisting(String type, String fileName);

    boolean deleteUri(@NonNull Uri uri);
}

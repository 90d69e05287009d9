/*
 * Creates, finds, updates and deletes shared media through the ContentResolver, choosing a
 * MediaStore collection from a directory type such as Pictures or Music. insertMedia is the
 * central path: from Android Q it inserts a row with a relative path; below Q with write access it
 * creates the file and records its path; without the write permission it creates the file in an
 * app directory and returns a FileProvider Uri. isFileExisting and queryUri mirror that version
 * split when looking entries up. A lazily built singleton holds the application context, resolver
 * and FileProvider authority.
 */
package app.media;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.UriUtils;

public class MediaStoreManager implements MediaStorage {

    public static final String TAG = "MediaStoreManager";
    public final Context context;
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed object
     * to other threads.
     */
    public static volatile MediaStoreManager instance;
    public final ContentResolver resolver;
    public final String authority;

    /**
     * Maps Audiobooks and Screenshots to subfolders of the public Documents and Pictures
     * directories; any other name is used directly as a public directory, e.g. Music gives the
     * public Music folder.
     */
    public final File getPublicDirectory(String dirPath) {
        if ("Audiobooks".equals(dirPath)) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS), "Audiobooks");
        } else if ("Screenshots".equals(dirPath)) {
            return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Screenshots");
        } else {
            return Environment.getExternalStoragePublicDirectory(dirPath);
        }
    }

    /**
     * Same mapping as getPublicDirectory, but as a path relative to the storage root, the form
     * RELATIVE_PATH takes, e.g. Screenshots gives Pictures/Screenshots.
     */
    public final String getRelativeDirectory(String dirPath) {
        if ("Audiobooks".equals(dirPath)) {
            return Environment.DIRECTORY_DOCUMENTS + File.separator + "Audiobooks";
        } else if ("Screenshots".equals(dirPath)) {
            return Environment.DIRECTORY_PICTURES + File.separator + "Screenshots";
        } else {
            return dirPath;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.Q)
    public final String getRelativePath(String dirPath, String fileName) {
        String nameAndDir;
        String separator = File.separator;
        int i = fileName.lastIndexOf(separator);
        // 仅包含文件名
        if (i == -1) {
            nameAndDir = getRelativeDirectory(dirPath) + separator;
        } else {
            // 包含文件目录路径 和 文件名
            nameAndDir = getRelativeDirectory(dirPath) + separator + fileName.substring(0, i + 1);
        }
        return nameAndDir;
    }

    /**
     * The branches return different forms: from Q only the relative directory ending in a
     * separator, below Q the full path of the target file including its name.
     */
    public final String getFilePath(String dirPath, String fileName) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            return getRelativePath(dirPath, fileName);
        } else {
            return getTargetFile(dirPath, fileName).getPath();
        }
    }

    public final String getDateString() {
        Date now = new Date();
        return dateFormat.format(now);
    }

    /**
     * True below M, which has no runtime permission check, and on Q and later; on M through P it
     * needs WRITE_EXTERNAL_STORAGE granted. insertMedia uses it to choose between a MediaStore
     * insert and a FileProvider file.
     */
    public final boolean canWriteExternal() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q || context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Unlike canWriteExternal, this needs the permission on every version from M, Q included, plus
     * mounted storage; getDirectory uses it to choose the public directory over the app's own.
     */
    public final boolean canUseExternalStorage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) && isExternalMounted();
        } else {
            return isExternalMounted();
        }
    }

    @Nullable
    public Uri createUriSafely(String type, String fileName) {
        try {
            return createFileUri(type, fileName);
        } catch (Exception ex) {
            return null;
        }
    }

    @Override
    public Uri createImageUri(String fileName, String mimeType) throws IOException {
        ContentValues mediaValues = new ContentValues();
        mimeType = mimeType == null ? "image/jpeg" : mimeType;
        mediaValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return insertMedia(Environment.DIRECTORY_PICTURES, fileName, mediaValues);
    }

    @Override
    public File getStorageDir(String type, boolean preferInternal) {
        File fileDir;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (canWriteExternal() && isExternalMounted()) {
                fileDir = context.getExternalFilesDir(type);
            } else {
                // 内存
                fileDir = new File(context.getFilesDir(), type);
            }
        } else {
            if (isExternalMounted()) {
                fileDir = context.getExternalFilesDir(type);
            } else {
                fileDir = new File(context.getFilesDir(), type);
            }
        }
        return fileDir;
    }

    @Override
    public Uri createFileUri(String type, String fileName) throws IOException {
        // Null values let insertMedia infer the mime type from the file name's extension.
        return insertMedia(type, fileName, null);
    }

    @Override
    public Uri createImage(String fileName) throws IOException {
        return createImageUri(fileName, null);
    }

    @Override
    public boolean isFileProviderUri(@Nullable Uri fileUri) {
        return fileUri != null && UriUtils.isFileProviderUri(context, fileUri);
    }

    @Override
    public Uri getContentUri(String type) {
        return getContentUri(type, true);
    }

    @Override
    public File getRootDir(boolean preferExternal) {
        if (preferExternal && isExternalMounted()) {
            // 外部存储路径 /sdcard/Android/data/包名/files
            return context.getExternalFilesDir(null);
        } else {
            // 内部存储路径 /data/data/包名/files
            return context.getFilesDir();
        }
    }

    @Override
    public boolean deleteById(@NonNull Uri uri, long mediaId) {
        try {
            return resolver.delete(uri, "_id= ?", new String[]{String.valueOf(mediaId)}) > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public Uri createUriWithMimeType(String type, String fileName, String mimeType) throws IOException {
        ContentValues mediaValues = new ContentValues();
        mediaValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        return insertMedia(type, fileName, mediaValues);
    }

    @Override
    public boolean updateUri(@NonNull Uri uri, @NonNull ContentValues values) {
        try {
            return resolver.update(uri, values, null, null) > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    @Override
    public Uri getContentUri(String type, boolean isExternal) {

        // 图片
        if (Environment.DIRECTORY_PICTURES.equals(type) || Environment.DIRECTORY_DCIM.equals(type)) {
            return isExternal ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            // 视频
        } else if (Environment.DIRECTORY_MOVIES.equals(type)) {
            return isExternal ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Video.Media.INTERNAL_CONTENT_URI;

            // 音乐
        } else if (Environment.DIRECTORY_MUSIC.equals(type)
                || Environment.DIRECTORY_PODCASTS.equals(type)
                || Environment.DIRECTORY_RINGTONES.equals(type)
                || Environment.DIRECTORY_ALARMS.equals(type)
                || Environment.DIRECTORY_NOTIFICATIONS.equals(type)
        ) {
            return isExternal ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (Environment.DIRECTORY_SCREENSHOTS.equals(type)) {
                return isExternal ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.INTERNAL_CONTENT_URI;
            } else if (Environment.DIRECTORY_AUDIOBOOKS.equals(type)) {
                return MediaStore.Files.getContentUri(isExternal ? MediaStore.VOLUME_EXTERNAL : MediaStore.VOLUME_INTERNAL);
            }
        }

        if (Environment.DIRECTORY_DOWNLOADS.equals(type)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                return isExternal ? MediaStore.Downloads.EXTERNAL_CONTENT_URI : MediaStore.Downloads.INTERNAL_CONTENT_URI;
            }
        }
        return MediaStore.Files.getContentUri(isExternal ? MediaStore.VOLUME_EXTERNAL : MediaStore.VOLUME_INTERNAL);
    }

    @Override
    public boolean isFileExisting(String type, String fileName) {
        String filename = getFileName(fileName);
        String nameAndDir;
        boolean isExists = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            nameAndDir = getRelativePath(type, fileName);
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?" + " AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            try (Cursor cursor = resolver.query(getContentUri(type), new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, selection, new String[]{filename, nameAndDir}, null)) {
                if (cursor != null && cursor.getCount() > 0) {
                    isExists = true;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            File file = getTargetFile(type, fileName);
            isExists = file.exists();
        }
        return isExists;
    }

    @Override
    public boolean deleteUri(@NonNull Uri uri) {
        try {
            return resolver.delete(uri, null, null) > 0;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass. The inner re-check stops two threads that both saw null from
     * constructing twice.
     */
    public static MediaStoreManager getInstance(@NonNull Context context) {
        if (instance == null) {
            synchronized (MediaStoreManager.class) {
                if (instance == null) {
                    instance = new MediaStoreManager(context);
                }
            }
        }
        return instance;
    }

    public MediaStoreManager(@NonNull Context context) {
        this(context, null);
    }

    /**
     * Keeping the application context means the long-lived singleton does not retain the caller's
     * activity. The default authority, package name plus .fileprovider, must match a FileProvider
     * declared by the app for the FileProvider branch of insertMedia to yield a Uri.
     */
    public MediaStoreManager(@NonNull Context context, @Nullable String authority) {
        this.context = context.getApplicationContext();
        this.authority = authority == null ? this.context.getPackageName() + ".fileprovider" : authority;
        this.resolver = this.context.getContentResolver();
    }

    /**
     * Parents are made first because createNewFile needs them; the boolean results are ignored,
     * but an IOException from createNewFile reaches the caller.
     */
    public final void createFileIfAbsent(File file) throws IOException {
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            if (!parentFile.exists()) {
                parentFile.mkdirs();
            }
        }
        if (!file.exists()) {
            file.createNewFile();
        }
    }

    /**
     * Neither this nor createPictureFile touches the disk; the result is only a path under the
     * Pictures directory chosen by getDirectory.
     */
    public File createImageFile() throws IOException {
        String fileName = generateImageFileName();
        return createPictureFile(fileName);
    }

    public File createPictureFile(String fileName) throws IOException {
        File pictureFile = new File(getDirectory(Environment.DIRECTORY_PICTURES), fileName);
        Log.d(TAG, "创建文件：" + pictureFile.getAbsolutePath());
        return pictureFile;
    }

    /**
     * Throws IOException unless external storage is mounted. With canWriteExternal it builds
     * values from the display name, merges the caller's values, which may override it, infers a
     * mime type if none was given, then sets RELATIVE_PATH from Q or, below Q, creates the file
     * and stores its path in DATA. Otherwise it creates the file and returns a FileProvider Uri.
     * The result can be null if the insert fails.
     */
    public final Uri insertMedia(String type, String fileNameWithSubDir, @Nullable ContentValues mediaValues) throws IOException {
        if (!isExternalMounted()) {
            throw (new IOException("创建失败，外部存储可不用！"));
        }

        // An existing match is only logged; insertion still proceeds.
        if (isFileExisting(type, fileNameWithSubDir)) {
            Log.d(TAG, fileNameWithSubDir + " is exists.");
        }

        Uri mediaUri;
        if (canWriteExternal()) {
            ContentValues values = new ContentValues();
            String filename = getFileName(fileNameWithSubDir);
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
            if (mediaValues != null) {
                values.putAll(mediaValues);
            }

            if (!values.containsKey(MediaStore.MediaColumns.MIME_TYPE)) {
                String extension = getExtension(filename);
                // Example: a.png yields png, which MimeTypeMap maps to image/png; no dot or an
                // unknown extension leaves the mime type unset.
                if (extension != null && MimeTypeMap.getSingleton().hasExtension(extension)) {
                    String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                String nameAndDir = getRelativePath(type, fileNameWithSubDir);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, nameAndDir);
            } else {
                File file = getTargetFile(type, fileNameWithSubDir);
                createFileIfAbsent(file);
                values.put(MediaStore.MediaColumns.DATA, file.getPath());
            }
            // Storage was confirmed mounted at the top, so this selects the external collection
            // unless the state changed since.
            mediaUri = context.getContentResolver().insert(getContentUri(type, isExternalMounted()), values);
        } else {
            // Reached only on M through P without the write permission; getDirectory then returns
            // a type folder under the app's own storage.
            File file = getTargetFile(type, fileNameWithSubDir);
            createFileIfAbsent(file);
            mediaUri = FileProvider.getUriForFile(context, authority, file);
        }
        if (mediaUri != null) {
            Log.d(TAG, "mediaUri: " + mediaUri.toString());
        } else {
            Log.d(TAG, "mediaUri failed. type: " + type);
        }
        return mediaUri;
    }

    @Nullable
    public Uri queryUri(String type, String fileName) {
        String filename = getFileName(fileName);
        String nameAndDir;
        Uri uri = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            nameAndDir = getRelativePath(type, fileName);
            String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?" + " AND " + MediaStore.MediaColumns.RELATIVE_PATH + "=?";
            try (Cursor cursor = resolver.query(getContentUri(type), new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH}, selection, new String[]{filename, nameAndDir}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    Uri collection = getContentUri(type);
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        } else {
            nameAndDir = getTargetFile(type, fileName).getPath();

            String selection = MediaStore.MediaColumns.DISPLAY_NAME + "=?" + " AND " + MediaStore.MediaColumns.DATA + "=?";
            try (Cursor cursor = resolver.query(getContentUri(type), new String[]{MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA}, selection, new String[]{filename, nameAndDir}, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    Uri collection = getContentUri(type);
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return uri;
    }

    @Nullable
    public final String getExtension(@Nullable String fileName) {
        if (null == fileName) {
            return null;
        } else {
            String dotChar = ".";
            int dotIndex = fileName.lastIndexOf(dotChar);
            return dotIndex == -1 ? null : fileName.substring(dotIndex + dotChar.length());
        }
    }

    @NonNull
    public final String getFileName(String fileNameWithSubDir) {
        String filename = fileNameWithSubDir;
        int i = fileNameWithSubDir.lastIndexOf(File.separator);
        if (i != -1) {
            filename = fileNameWithSubDir.substring(i + 1);
        }
        return filename;
    }

    /**
     * The number is epoch milliseconds modulo 3600000, 0 to 3599999, e.g. 12 minutes 3.5 seconds
     * into the hour gives 723500.
     */
    public String generateImageFileName() {
        return "IMG_" + getDateString() + "_" + (System.currentTimeMillis() % 3600000L) + ".jpg";
    }

    public final boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Without the permission or mounted storage it falls back to a type-named folder under the
     * app's external files, or internal files when unmounted, e.g. Pictures becomes the external
     * files dir plus /Pictures.
     */
    public final File getDirectory(String type) {
        if (canUseExternalStorage()) {
            return getPublicDirectory(type);
        } else {
            return new File(getRootDir(isExternalMounted()), type);
        }
    }


    /**
     * Sub-folders in fileName are kept, e.g. trip/a.jpg under the Pictures directory; nothing is
     * created.
     */
    public File getTargetFile(String type, String fileName) {
        File directory = getDirectory(type);
        return new File(directory, fileName);
    }
}

/*
 * Manages recorded audio files on app-specific external storage and one zip archive,
 * recordingsBackup.zip, that backs them up. backupFiles moves exported audios into the archive
 * under timestamped names. rebuildBackup rewrites the archive from a list of saved audios, leaving
 * out a removed one. restoreBackup extracts every entry into internal storage and returns the
 * entries as SavedAudio objects sorted by timestamp. A two-thread executor and a main-looper
 * Handler are exposed through getters, but no method in the class uses them itself.
 */
package soundrecorder;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.preference.PreferenceManager;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import model.SavedAudio;

public abstract class RecordingFiles {
    private static final String TAG = RecordingFiles.class.getSimpleName();

    //Directory structure for saved audios:
    //  <external files dir>/SoundRecorder/
    //      - audios/
    //        - file1.mp3
    //        - file2.mp3
    //        - file3.mp3
    //      - data/
    //          - recordingsBackup.zip (has file1-1624461084538.mp3, file2-1624461080359.mp3, file3-1624461084538.mp3)

    //Threads for async tasks
    private static final ExecutorService executor = Executors.newFixedThreadPool(2);

    //Thread to use(f.e.) on ui task
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Archives each existing exported audio first, then appends the archive's previous entries
     * after them. Missing files are skipped, and each audio that was written is deleted from disk.
     * Any IOException is logged and swallowed, and the archive is left as far as it was written.
     */
    public static void backupFiles(Context context, File... exportedAudioFiles) {

        String parentPath = getBackupDirectory(context).getAbsolutePath();
        File sourceZipFile = new File(parentPath, "recordingsBackup.zip");
        File tmpSourceFile;

        byte[] buffer;

        try {

            // The temp file sits in the app cache and receives a full byte copy of the current
            // archive, so the old entries can still be read after the archive is truncated below.
            tmpSourceFile = File.createTempFile(sourceZipFile.getName(), null, context.getCacheDir());
            // On first use an empty archive is created; a ZipInputStream over zero bytes yields no
            // entries, so the copy-back loop then does nothing.
            if (!sourceZipFile.exists()) sourceZipFile.createNewFile();

            try (FileInputStream tmpInputStream = new FileInputStream(sourceZipFile);
                 FileOutputStream tmpOutputStream = new FileOutputStream(tmpSourceFile)) {

                copyChannel(tmpInputStream, tmpOutputStream);
                //with the old zip we will have a copy to append new exported audios.

                buffer = new byte[1024];

                try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(tmpSourceFile))) {

                    // Opening this output truncates recordingsBackup.zip, which is why its old
                    // content was staged in the temp file first.
                    try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(sourceZipFile))) {

                        for (File exportedAudioFile : exportedAudioFiles) {
                            if (exportedAudioFile.exists()) {
                                String timeStampedName = timestampedName(exportedAudioFile.getName());

                                try (FileInputStream tmpAudioStream = new FileInputStream(exportedAudioFile)) {
                                    zipOutputStream.putNextEntry(new ZipEntry(timeStampedName));
                                    //put the audio file in a time stamped format to be included in the final zip

                                    int len;
                                    // read returns -1 only at end of stream, so the loop copies
                                    // the whole audio in chunks of up to 1024 bytes.
                                    while ((len = tmpAudioStream.read(buffer)) > -1) {
                                        zipOutputStream.write(buffer, 0, len);
                                        //write to zip with the tmpAudioStream.read(buffer) array buffer
                                    }
                                } finally {
                                    zipOutputStream.closeEntry();
                                }
                                // Reached only when writing it into the zip succeeded.
                                exportedAudioFile.delete();
                            }
                        }
                        ZipEntry zipEntry = null;
                        // The old archive is copied back once, after the exported audios, even
                        // when there are none.
                        while ((zipEntry = inputStream.getNextEntry()) != null) {
                            // Reusing the old ZipEntry keeps its name, so each audio keeps the
                            // timestamp it was first archived with.
                            zipOutputStream.putNextEntry(zipEntry);

                            int len;
                            while ((len = inputStream.read(buffer)) > -1) {
                                zipOutputStream.write(buffer, 0, len);
                            }
                            zipOutputStream.closeEntry();
                        }

                    }
                }
                // The temp file is removed only on the success path; after an IOException it stays
                // in the cache directory.
                tmpSourceFile.delete();
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Replaces the extension with a dash, the current millisecond clock value and .mp3; with the
     * clock at 1000, take.wav becomes take-1000.mp3. A name without a dot makes lastIndexOf return
     * -1, and substring then throws StringIndexOutOfBoundsException.
     */
    private static String timestampedName(String exportedAudioFileName) {
        return exportedAudioFileName.substring(0, exportedAudioFileName.lastIndexOf(".")) + "-" + System.currentTimeMillis() + ".mp3";
    }

    /**
     * Copies the input file from position 0 to its current size in one transferTo call. It then
     * closes the input channel and, in a nested finally, the output channel, even if the first
     * close throws.
     */
    public static void copyChannel(FileInputStream fileInputStream, FileOutputStream fileOutputStream) throws IOException {

        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {

            inChannel = fileInputStream.getChannel();
            outChannel = fileOutputStream.getChannel();

            inChannel.transferTo(0, inChannel.size(), outChannel); //transfers bytes from this channel's file to the given writable byte channel

        } finally {

            if (inChannel != null) {
                try {
                    inChannel.close();
                } finally {
                    if (outChannel != null) outChannel.close();
                }
            }
        }
    }

    /**
     * Makes a flat, single-level copy in which each child of the source overwrites a same-named
     * file in the destination. Nothing happens unless both arguments are existing directories. A
     * child that is itself a directory makes FileInputStream throw, and that IOException
     * propagates to the caller.
     */
    public static void copyDirectory(File sourceDirectory, File destinationDirectory) throws IOException {

        if (sourceDirectory.isDirectory() && destinationDirectory.isDirectory()) {

            for (String child : sourceDirectory.list()) {

                final File sourceFile = new File(sourceDirectory, child);
                final File destFile = new File(destinationDirectory, child);

                try (FileInputStream fileInputStream = new FileInputStream(sourceFile)) {
                    try (FileOutputStream fileOutputStream = new FileOutputStream(destFile)) {
                        copyChannel(fileInputStream, fileOutputStream);
                    }
                }
            }
        }
    }

    /**
     * getExternalFilesDir creates the SoundRecorder directory when it can, so each branch only has
     * to add its leaf directory; the results of mkdirs and mkdir are ignored.
     */
    public static void ensureDirectories(Context context) {

        File appDirAudiosPath = getAudioDirectory(context);
        if (!appDirAudiosPath.exists()) {
            appDirAudiosPath.mkdirs(); //create a audios' directory path
        }

        File backupDirectory = getBackupDirectory(context);
        if (!backupDirectory.exists()) {
            backupDirectory.mkdir();
        }
    }

    /**
     * Rebuilds the archive from savedAudios alone, storing each file that still exists under its
     * current name. Files whose timestamped name contains the removed file's base name are deleted
     * from disk and left out. With removed take-1000.mp3, the base take-1000 is found in
     * take-1000-<now>.mp3, so take-1000.mp3 is dropped, and any other name containing that text is
     * dropped too.
     */
    public static void rebuildBackup(Context context, File removedAudioFile, List<SavedAudio> savedAudios) {

        String parentPath = getBackupDirectory(context).getAbsolutePath();
        File sourceZipFile = new File(parentPath, "recordingsBackup.zip");
        File tmpSourceFile;

        byte[] buffer;

        try {

            tmpSourceFile = File.createTempFile(sourceZipFile.getName(), null, context.getCacheDir());
            // The temp file and the archive are both deleted and the archive is recreated empty,
            // so the staged copy below is zero bytes and the old archive content is discarded.
            tmpSourceFile.delete();
            if (sourceZipFile.exists()) sourceZipFile.delete();
            sourceZipFile.createNewFile();

            try (FileInputStream tmpInputStream = new FileInputStream(sourceZipFile);
                 FileOutputStream tmpOutputStream = new FileOutputStream(tmpSourceFile)) {

                copyChannel(tmpInputStream, tmpOutputStream);

                buffer = new byte[1024];

                try (ZipInputStream inputStream = new ZipInputStream(new FileInputStream(tmpSourceFile))) {

                    try (ZipOutputStream zipOutputStream = new ZipOutputStream(new FileOutputStream(sourceZipFile))) {

                        for (int i = 0; i < savedAudios.size(); i++) {
                            File exportedAudioFile = new File(savedAudios.get(i)
                                .getPath());
                            if (exportedAudioFile.exists()) {
                                String timeStampedName = timestampedName(exportedAudioFile.getName());
                                // removedAudioFile's name must contain a dot, or substring(0, -1)
                                // throws.
                                boolean removed = timeStampedName.contains(removedAudioFile.getName().substring(0, removedAudioFile.getName().lastIndexOf(".")));
                                if (removed) {
                                    exportedAudioFile.delete();
                                    continue;
                                }


                                try (FileInputStream tmpAudioStream = new FileInputStream(exportedAudioFile)) {
                                    // Unlike backupFiles, the entry keeps the restored file's
                                    // name, which already ends with its backup timestamp.
                                    zipOutputStream.putNextEntry(new ZipEntry(exportedAudioFile.getName()));

                                    int len;
                                    while ((len = tmpAudioStream.read(buffer)) > -1) {
                                        zipOutputStream.write(buffer, 0, len);
                                    }
                                    zipOutputStream.closeEntry();
                                }
                            }
                            // The input archive is empty at this point, so this loop finds no
                            // entries on any pass of the outer loop.
                            ZipEntry zipEntry = null;
                            while ((zipEntry = inputStream.getNextEntry()) != null) {
                                zipOutputStream.putNextEntry(zipEntry);

                                int len;
                                while ((len = inputStream.read(buffer)) > -1) {
                                    zipOutputStream.write(buffer, 0, len);
                                }
                                zipOutputStream.closeEntry();
                            }
                        }

                    }
                }
                tmpSourceFile.delete();
            }

        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Both directories sit under the app-specific external SoundRecorder directory; this method
     * does not create them, and ensureDirectories does.
     */
    public static File getBackupDirectory(Context context) {
        return new File(context.getExternalFilesDir("/SoundRecorder"), "/data/");
    }

    public static File getAudioDirectory(Context context) {
        return new File(context.getExternalFilesDir("/SoundRecorder"), "/audios");
    }

    /**
     * The pool is created when the class loads and is never shut down in this class.
     */
    public static ExecutorService getExecutor() {
        return executor;
    }

    /**
     * Reads the file's bitrate metadata tag and falls back to 32 when the tag is absent, or to 0
     * when an IOException is thrown. A non-numeric tag throws NumberFormatException out of this
     * method.
     */
    private static int getBitrate(String path) {

        int bitrate;
        try {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();

            try {
                retriever.setDataSource(path);
                String bitrateTag = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
                retriever.release();
                bitrate = bitrateTag != null ? Integer.parseInt(bitrateTag) : 32;
            } finally {
                retriever.release();
            }
        } catch (IOException e) {
            Log.e(TAG, e.getMessage(), e);
            bitrate = 0;
        }
        return bitrate;
    }

    public static Handler getMainHandler() {
        return mainHandler;
    }

    /**
     * Reads a flag from the default SharedPreferences and returns false when the key has never
     * been set.
     */
    public static boolean getBooleanPreference(Context context, String key) {

        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        return sharedPreferences.getBoolean(key, false);
    }

    /**
     * Extracts every archive entry into internal files storage from getFilesDir, not into the
     * audios directory, and builds a SavedAudio for each. Returns an empty list when the archive
     * does not exist. After an IOException it returns the audios extracted so far, unsorted,
     * because the sort is skipped.
     */
    public static List<SavedAudio> restoreBackup(Context context) {

        List<SavedAudio> restoredAudios = new ArrayList<>();
        File sourceZipFile = new File(getBackupDirectory(context), "recordingsBackup.zip");
        File audioSource = context.getFilesDir();
        byte[] buffer;

        if (sourceZipFile.exists()) {

            try(FileInputStream data = new FileInputStream(sourceZipFile); ) {

                try (ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(data))) {

                    ZipEntry entry;

                    while ((entry = zipInputStream.getNextEntry()) != null) {

                        File destFile = new File(audioSource, entry.getName());

                        // An entry whose name resolves outside the target, such as ../x.mp3, is
                        // skipped without being written.
                        if (!isInsideDirectory(audioSource, destFile)) {
                            zipInputStream.closeEntry();
                            continue;
                        }

                        buffer = new byte[1024];

                        try (FileOutputStream output = new FileOutputStream(destFile);) {

                            int len;
                            while ((len = zipInputStream.read(buffer)) > 0) {
                                output.write(buffer, 0, len);
                            }
                        }
                        SavedAudio savedAudio = new SavedAudio();

                        // Entry names must have the form base-timestamp.ext: take-1000.mp3 gives
                        // the name take.mp3 and the timestamp 1000. A name without a dash, or with
                        // a non-numeric timestamp, throws a runtime exception that the IOException
                        // handler does not catch.
                        savedAudio.setName(entry.getName()
                            .substring(0, entry.getName()
                                .lastIndexOf("-")) + ".mp3");
                        savedAudio.setPath(destFile.getAbsolutePath());
                        savedAudio.setTimestamp(Long.parseLong(entry
                            .getName()
                            .substring(entry.getName()
                                    .lastIndexOf("-") + 1,
                                entry.getName()
                                    .lastIndexOf("."))));
                        savedAudio.setBitrate(getBitrate(destFile.getAbsolutePath()));

                        restoredAudios.add(savedAudio);
                        zipInputStream.closeEntry();
                    }

                    Collections.sort(restoredAudios, RecordingFiles::compareByTimestamp);

                }
            } catch (IOException e) {
                Log.e(TAG, e.getMessage(), e);
            }
        }
        return restoredAudios;
    }

    /**
     * Compares canonical paths, which resolve ".." and "." segments and symbolic links. It
     * requires a separator after the base, so a sibling such as files2 does not count as inside
     * files, and the directory itself does not count as inside either.
     */
    private static boolean isInsideDirectory(File directory, File file) throws IOException {
        String basePath = directory.getCanonicalPath();
        String targetPath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        return targetPath.startsWith(prefix);
    }

    /**
     * Orders the timestamps by their decimal text, which matches numeric order only when both have
     * the same number of digits; for example, 1000 sorts before 999.
     */
    private static int compareByTimestamp(SavedAudio o1, SavedAudio o2) {
        String timeStamp1 = Long.toString(o1.getTimestamp());
        String timeStamp2 = Long.toString(o2.getTimestamp());
        return timeStamp1.compareTo(timeStamp2);
    }
}

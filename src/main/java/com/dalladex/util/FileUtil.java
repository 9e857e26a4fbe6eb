/*
 * Names the app's working files and folders on external storage, all resolved through the
 * StorageManager singleton. Temporary video outputs live under a "temp" folder with fixed file
 * names. Music, voice and record folders can each be fetched, and the temp, voice and record ones
 * purged. Every method but isFileAvailable is static synchronized, so they serialize on the class
 * lock.
 */
package com.dalladex.util;

import com.telretra.store.StorageManager;

import java.io.File;

public class FileUtil {
    private static final String TEMP_DIR = "temp";
    private static final String MUSIC_DIR = "musics";
    private static final String VOICE_DIR = "voices";
    private static final String RECORD_DIR = "record";

    /**
     * Resolves "temp/name" under the app's external folder; the create flag is passed straight to
     * StorageManager.
     */
    public synchronized static File newTempFile(String name, boolean clearIfExist, boolean create) {
        // Looked up with create false, so the lookup alone makes no file before the optional
        // delete.
        File f = StorageManager.getInstance().getApplicationExternalFile(TEMP_DIR, name, false);
        if (clearIfExist) {
            if (f != null && f.exists()) {
                f.delete();
            }
        }
        // Second lookup after the delete, this time passing the caller's create flag.
        return StorageManager.getInstance().getApplicationExternalFile(TEMP_DIR, name, create);
    }

    public synchronized static File getTempVideoFile(boolean create) {
        // Fixed names mean each call returns the same path, and a caller overwrites the previous
        // output. These getters never clear an existing file.
        return newTempFile("final.tmp.mp4", false, create);
    }

    public synchronized static File getFinalVideoFile(boolean create) {
        return newTempFile("final.mp4", false, create);
    }

    public synchronized static File getFinalPreviewFile(boolean create) {
        return newTempFile("final_preview.mp4", false, create);
    }

    public synchronized static File getFinalVideoFileNoAudio(boolean create) {
        return newTempFile("final_no_audio.mp4", false, create);
    }

    /**
     * Lives under a "dalladex" folder in shared external storage rather than the app folder, with
     * create passed as true.
     */
    public synchronized static File getExportDir() {
        return StorageManager.getInstance().getExternalStorageDir(null, "dalladex", true);
    }

    public synchronized static void clearTempDir() {
        StorageManager.getInstance().purgeApplicationExternalDir(TEMP_DIR, false);
    }

    public synchronized static File getVoiceDir() {
        return StorageManager.getInstance().getApplicationExternalDir(VOICE_DIR, true);
    }

    public synchronized static File getRecordDir() {
        return StorageManager.getInstance().getApplicationExternalDir(RECORD_DIR, true);
    }

    public synchronized static void clearVoiceDir() {
        StorageManager.getInstance().purgeApplicationExternalDir(VOICE_DIR, false);
    }

    public synchronized static void clearRecordDir() {
        StorageManager.getInstance().purgeApplicationExternalDir(RECORD_DIR, false);
    }

    public synchronized static File getMusicDir() {
        return StorageManager.getInstance().getApplicationExternalDir(MUSIC_DIR, true);
    }

    /**
     * True only for an existing file with at least one byte; a null file gives false.
     */
    public static boolean isFileAvailable(File file) {
        return (file != null && file.exists() && file.length() > 0);
    }
}

package com.music.kadem.audio.FileManager;

import android.os.Environment;

import java.io.File;

/**
 * Locates downloaded tracks in the public Downloads folder, where DownloadDialog saves them.
 */
public class FileManager {

    public static File getDownloadFolder() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
    }

    public static boolean isFileDownloaded(String fileName) {
        return new File(getDownloadFolder(), fileName).exists();
    }
}

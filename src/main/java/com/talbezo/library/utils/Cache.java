/*
 * A single instance maps each url to a fixed file in one folder. getFile names the file, download
 * fills it and clearCache empties the folder. Since getFile never touches the disk, a later reader
 * can find the path of a url that download already stored.
 */
package com.talbezo.library.utils;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files downloaded for the current request's ads (video media), kept in the app's cache folder.
 * Each new request clears them.
 */
public class Cache {

    private static final String TAG = "Cache";

    private static Cache instance = null;

    private final File folder;

    private Cache(Context context) {
        // The folder is only created by download, through mkdirs.
        folder = new File(context.getCacheDir(), "talbezo");
    }

    public static synchronized Cache getInstance(Context context) {
        if (instance == null) {
            // The application context is kept, so the singleton holds no activity. The
            // synchronized method ensures only one instance is made.
            instance = new Cache(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * The local file of a url, whether it has been downloaded or not.
     */
    public File getFile(String url) {
        // Example: ".../v/clip 1.mp4?x=1" becomes the name "clip_1.mp4_x_1". The hex hash prefix
        // keeps apart two urls that end the same.
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        return new File(folder, Integer.toHexString(url.hashCode()) + "_" + name);
    }

    /**
     * Downloads the url into the cache.
     *
     * @return the local file, or null when the download failed.
     */
    public File download(String url) {
        File file = getFile(url);
        try {
            byte[] data = Utils.httpGet(url);
            // The folder is created after the body arrived and before writing; mkdirs does nothing
            // when it already exists.
            folder.mkdirs();
            FileOutputStream out = new FileOutputStream(file);
            try {
                out.write(data);
            } finally {
                out.close();
            }
            return file;
        } catch (IOException e) {
            SdkLog.e(TAG, "Error downloading " + url, e);
            // Deleting any partly written file keeps the url's path from holding a truncated
            // download.
            file.delete();
            return null;
        }
    }

    public void clearCache() {
        // listFiles returns null when the folder does not exist yet, and then there is nothing to
        // clear.
        File[] files = folder.listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }
}

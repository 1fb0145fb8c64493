package com.tapsdk.moment.view;

import android.app.Activity;

import java.io.File;

import org.json.JSONArray;

/**
 * Checks the local files a game hands to the publish pages.
 */
public class FilePicker {

    /**
     * The paths that name readable files, in order; null for null paths.
     */
    public static JSONArray getFileValidPathArray(String[] paths, Activity activity) {
        if (paths == null) {
            return null;
        }
        JSONArray valid = new JSONArray();
        for (String path : paths) {
            if (path != null && !path.isEmpty()) {
                File file = new File(path);
                if (file.isFile() && file.canRead()) {
                    valid.put(path);
                }
            }
        }
        return valid;
    }
}

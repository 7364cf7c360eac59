/*
 * Turns recording paths into content Uris under this provider's authority and sends them to other
 * apps through a system chooser, either one file or a list, granting the receiving app read access
 * to each Uri.
 */
package com.a4u.recorder.provider;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Content Uris for the recordings, and sharing them with other apps.
 */
public class WtfFileProvider extends FileProvider {

    /**
     * FileProvider looks up the provider registered under this authority, so it has to match the
     * provider's declared authority.
     */
    public static final String AUTHORITY = "com.a4u.recorder.provider";

    /**
     * getUriForFile throws IllegalArgumentException when the file lies outside the paths the
     * provider is configured to serve.
     */
    public static Uri getUri(Context context, String path) {
        return FileProvider.getUriForFile(context, AUTHORITY, new File(path));
    }

    public static void share(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_SEND)
                .setType("audio/*")
                .putExtra(Intent.EXTRA_STREAM, getUri(context, path))
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // A null title leaves the chooser with the system's default title.
        context.startActivity(Intent.createChooser(intent, null));
    }

    public static void shareMultiple(Context context, List<String> paths) {
        ArrayList<Uri> uris = new ArrayList<>();
        // Every path is converted before the intent is built, so a single path the provider cannot
        // serve stops the whole share.
        for (String path : paths) {
            uris.add(getUri(context, path));
        }
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE)
                .setType("audio/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, null));
    }
}

/*
 * Each request is handled on the IntentService worker thread. onHandleIntent picks the target
 * directory and MediaStore flags from the type, open supplies the source stream, and the result
 * string chooses the broadcast action. Any IOException or RuntimeException between opening the
 * source and setting the default turns the result into ERROR, so the broadcast still goes out.
 */
package com.syrania.operamusicradio;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Sets a track (AUDIO_ITEM, an asset of AUDIO_FOLDER, a file or a URL) as the ringtone, notification or
 * alarm sound (RINGTONE_TYPE): adds it to the MediaStore in the matching public folder with the matching
 * flag, copies it there, makes it the default, and broadcasts RINGTONE_SET, or ERROR when it fails.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.syrania.operamusicradio.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent request) {
        AudioItem item = request.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = request.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type means ringtone, and any type that is neither alarm nor notification also
        // lands in the ringtones directory.
        int type = request.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String result = "RINGTONE_SET";
        String directory = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        // The display name is the text after the last slash, so "music/aria.mp3" gives "aria.mp3".
        // A uri with no slash is used whole, because lastIndexOf returns -1.
        String name = item.uri.substring(item.uri.lastIndexOf('/') + 1);
        try (InputStream in = open(item, folder)) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // Only a type matching one of the three known constants sets a flag to true. Any other
            // value leaves all three flags false.
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            Uri collection;
            // From API 29 the MediaStore places the file by RELATIVE_PATH. Older versions need an
            // absolute DATA path inside the public directory, so that directory is created first.
            if (Build.VERSION.SDK_INT >= 29) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                collection = MediaStore.Audio.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                String path = new File(dir, name).getAbsolutePath();
                values.put(MediaStore.MediaColumns.DATA, path);
                collection = MediaStore.Audio.Media.getContentUriForPath(path);
            }
            // The entry is inserted before the copy, so the uri made default is the same one the
            // bytes are written to.
            Uri uri = getContentResolver().insert(collection, values);
            try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                byte[] buffer = new byte[16384];
                // Copies 16 KB at a time until read reports end of stream. The output is closed
                // before the uri becomes the default.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    out.write(buffer, 0, n);
                }
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        } catch (IOException | RuntimeException e) {
            result = "ERROR";
        }
        Intent intent = new Intent(PREFIX + result);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    private InputStream open(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Assets are opened relative to folder when one is given, so folder "tracks" and uri
            // "a.mp3" open "tracks/a.mp3". A null or empty folder opens the uri as it stands.
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        }
        // Items for which isShareable holds are read through a URL connection. Any other non-asset
        // item is read as a file path.
        if (item.isShareable()) {
            return new URL(item.uri).openStream();
        }
        return new FileInputStream(item.uri);
    }
}

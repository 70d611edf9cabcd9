/*
 * Each request runs on IntentService's single worker thread, one after another. The type extra
 * picks the public folder and the single MediaStore flag to set. The track is opened from assets
 * or from its URL. From Android Q on, MediaStore creates the entry and the track is written into
 * it; below Q the file is written first and its path registered. Any IOException or
 * RuntimeException along the way becomes an ERROR broadcast, so the caller always hears back.
 */
package com.dorvarel.dj_remix_lengkap.offline;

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
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification sound or alarm: copies it into the public
 * folder of that kind of sound, adds it to MediaStore as that kind and sets it as the default.
 * Broadcasts RINGTONE_SET when done, or ERROR with a MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.dorvarel.dj_remix_lengkap.offline.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A type that is neither TYPE_ALARM nor TYPE_NOTIFICATION goes to the Ringtones folder.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String kind = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : Environment.DIRECTORY_RINGTONES;
        // The stored file name is the URI's last path segment, e.g. "tracks/song.mp3" gives
        // "song.mp3"; its extension also drives the MIME guess.
        String name = Uri.parse(item.uri).getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(name));
        // Exactly one of the three flags is true, matching the type; IS_MUSIC false keeps the
        // sound out of music listings.
        values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        values.put(MediaStore.Audio.Media.IS_MUSIC, false);
        Intent result;
        try {
            // Asset paths are relative to the assets root: folder "tracks" with uri "a.mp3" opens
            // "tracks/a.mp3", and a null or empty folder opens uri as it stands. Any other item's
            // uri is read as a URL.
            InputStream in = item.isAsset()
                    ? getAssets().open(folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri)
                    : new URL(item.uri).openStream();
            Uri sound;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: MediaStore makes the file in the public folder for the app to fill.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, kind);
                sound = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                copy(in, getContentResolver().openOutputStream(sound));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(kind);
                // A failed mkdirs becomes an IOException, so it ends as an ERROR broadcast like
                // other failures.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("Cannot create " + dir);
                }
                File file = new File(dir, name);
                copy(in, new FileOutputStream(file));
                // Before Q, MediaStore links the row to a file through its DATA path, so the file
                // is fully written before the insert.
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                sound = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            }
            // A SecurityException from this call is a RuntimeException, so it also ends as ERROR.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
            result = new Intent(PREFIX + "RINGTONE_SET");
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR");
            // toString gives the exception's class name followed by its message.
            result.putExtra(PREFIX + "MESSAGE", e.toString());
        }
        // A local broadcast reaches only receivers registered in this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[8192];
            // read can fill less than the buffer, so only count bytes are written each time; -1
            // ends the loop.
            for (int count; (count = in.read(buffer)) != -1;) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Both streams are closed whether or not the copy finished.
            in.close();
            out.close();
        }
    }
}

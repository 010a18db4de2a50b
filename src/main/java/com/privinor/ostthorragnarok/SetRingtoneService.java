/*
 * Each intent is handled on the IntentService worker thread. The ringtone type picks the store
 * column, the public folder and the label used in messages. The track's bytes are then opened from
 * the assets or over HTTP and copied into a new MediaStore audio row, which becomes the default
 * sound for that type. An IOException or SecurityException at any step turns into the ERROR
 * broadcast instead of RINGTONE_SET.
 */
package com.privinor.ostthorragnarok;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track into the shared sound store and makes it the device's ringtone, notification
 * sound or alarm sound. Broadcasts RINGTONE_SET, or ERROR with ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.privinor.ostthorragnarok.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.privinor.ostthorragnarok.SetRingtoneService.AUDIO_FOLDER");
        // TYPE_RINGTONE is used when the extra is missing, and any type other than notification or
        // alarm keeps the ringtone column, folder and label; for example, TYPE_ALARM gives
        // IS_ALARM, DIRECTORY_ALARMS and alarm_sound.
        int type = intent.getIntExtra("com.privinor.ostthorragnarok.SetRingtoneService.RINGTONE_TYPE",
                RingtoneManager.TYPE_RINGTONE);
        String column = MediaStore.Audio.AudioColumns.IS_RINGTONE;
        String directory = Environment.DIRECTORY_RINGTONES;
        // A string resource id, used only to name the sound type in the live stream error message.
        int soundName = R.string.ringtone;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            column = MediaStore.Audio.AudioColumns.IS_NOTIFICATION;
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            soundName = R.string.notification_sound;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            column = MediaStore.Audio.AudioColumns.IS_ALARM;
            directory = Environment.DIRECTORY_ALARMS;
            soundName = R.string.alarm_sound;
        }
        Intent result;
        try {
            // A live stream is rejected before anything is opened or inserted, so the store gets
            // no row for it.
            if (item.type.isLiveStream()) {
                throw new IOException(getString(R.string.unable_to_set_live_stream, getString(soundName)));
            }
            // A bundled track is read from the assets (folder + "/" + url, as the activity opens
            // it); a remote file from its url over HTTP.
            String name = Uri.parse(item.url).getLastPathSegment();
            // The display name is the url's last path segment; "music/song.mp3" gives "song.mp3",
            // and before Android 10 it is also the file name.
            try (InputStream in = item.isAsset()
                    ? getAssets().open(TextUtils.isEmpty(folder) ? item.url : folder + "/" + item.url)
                    : new URL(item.url).openStream()) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.TITLE, item.title);
                values.put(column, true);
                // From API 29 the store places the file under the relative folder itself, so no
                // path or directory creation is needed.
                if (Build.VERSION.SDK_INT >= 29) {
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                } else {
                    // Before Android 10 the store writes to the file named in DATA.
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
                }
                Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // A null uri means no row was made; throwing routes it to the ERROR broadcast.
                if (uri == null) {
                    throw new IOException("The sound store refused " + name);
                }
                try (OutputStream out = getContentResolver().openOutputStream(uri)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                }
                // The default sound is changed only after every byte has been copied and the
                // output stream closed.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            }
            result = new Intent("com.privinor.ostthorragnarok.SetRingtoneService.RINGTONE_SET");
        } catch (IOException | SecurityException e) {
            result = new Intent("com.privinor.ostthorragnarok.SetRingtoneService.ERROR");
            result.putExtra("com.privinor.ostthorragnarok.SetRingtoneService.ERROR_MESSAGE", e.getMessage());
        }
        // Exactly one broadcast is sent per intent, on success or failure.
        result.addCategory(Intent.CATEGORY_DEFAULT);
        sendBroadcast(result);
    }
}

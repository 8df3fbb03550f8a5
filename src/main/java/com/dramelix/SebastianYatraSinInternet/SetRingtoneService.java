/*
 * Each request runs on the IntentService's worker thread. It reads the item and type, picks the
 * shared folder, builds and inserts the media store row, copies the audio into it, then sets the
 * default and broadcasts. Results go out only as local broadcasts carrying the default category,
 * so listeners must register with LocalBroadcastManager. Any IOException or RuntimeException in
 * the try ends in the ERROR broadcast with that exception's message; a null item or a URI without
 * a path segment gets there too.
 */
package com.dramelix.SebastianYatraSinInternet;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Locale;

/**
 * Copies a track's audio into the shared ringtone, notification or alarm folder, adds it to the
 * media store as that type and makes it the default; answers with RINGTONE_SET, or ERROR with an
 * ERROR_MESSAGE extra when a step fails.
 */
public class SetRingtoneService extends IntentService
{
    static final String EXTRA_AUDIO_ITEM = "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.AUDIO_ITEM";
    static final String EXTRA_AUDIO_FOLDER = "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.AUDIO_FOLDER";
    static final String EXTRA_RINGTONE_TYPE = "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.RINGTONE_TYPE";
    static final String EXTRA_ERROR_MESSAGE = "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.ERROR_MESSAGE";
    static final String BROADCAST_RINGTONE_SET = "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.RINGTONE_SET";
    static final String BROADCAST_ERROR = "com.dramelix.SebastianYatraSinInternet.SetRingtoneService.ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // A missing type reads as -1 and, like any value other than ringtone or notification,
        // picks the alarms folder.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
        String directory = (type == RingtoneManager.TYPE_RINGTONE) ? Environment.DIRECTORY_RINGTONES
            : (type == RingtoneManager.TYPE_NOTIFICATION) ? Environment.DIRECTORY_NOTIFICATIONS
            : Environment.DIRECTORY_ALARMS;

        try
        {
            // A URI ending in /a/Song.MP3 gives the name Song.MP3, used both as the file name and
            // to find the MIME type.
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The extension is the text after the last dot, lowercased with Locale.ROOT so the
            // device locale cannot change letters; Song.MP3 looks up mp3. A name with no dot has
            // lastIndexOf -1, so the whole name is looked up.
            values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT)));
            // Exactly one of the three flags is true for the three known types; for -1 none is.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            // Stays null from Android 10 on, which later makes the copy go through the resolver
            // instead of a file.
            File file = null;

            // From Android 10 on, the shared folders are written through the media store; before,
            // the file is written there directly and the store told its path.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            }
            else
            {
                File folder = Environment.getExternalStoragePublicDirectory(directory);
                // Creates the folder when it is missing; an existing folder is left as it is.
                folder.mkdirs();
                file = new File(folder, name);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            }

            Uri ringtoneUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

            // Thrown as an IOException so the catch below reports it like any other failed step.
            if(ringtoneUri == null)
            {
                throw new IOException("Media store refused " + name);
            }

            // Both streams are closed by the try block even when the copy fails. Before Android 10
            // the bytes go to the path stored in DATA; from Android 10 on they go into the
            // inserted row.
            try (InputStream in = this.openAudio(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER));
                OutputStream out = (file != null) ? new FileOutputStream(file)
                    : getContentResolver().openOutputStream(ringtoneUri))
            {
                byte[] buffer = new byte[8192];

                // The copy goes in 8 KiB chunks until read returns -1 at the end of the audio.
                for(int count; (count = in.read(buffer)) != -1; )
                {
                    out.write(buffer, 0, count);
                }
            }

            // Reached only after the copy completed; a failed copy throws first, so the default is
            // left as it was.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, ringtoneUri);
            this.broadcast(new Intent(BROADCAST_RINGTONE_SET));
        }
        catch(IOException | RuntimeException e)
        {
            // Some exceptions carry no message, so the extra can be null.
            this.sendError(e.getMessage());
        }
    }

    /**
     * A bundled asset (under the playlist folder when one is set), the downloaded copy in the
     * audio cache, or else the URI itself.
     */
    private InputStream openAudio(AudioItem item, String audioFolder) throws IOException
    {
        // The asset check comes first, so a bundled item is never looked up in the download cache.
        if(item.isAsset())
        {
            return getAssets().open(item.assetPath(audioFolder));
        }

        String downloaded = AudioCacheService.getDownloadedPath(item.uri);
        // A URI that is not a valid URL throws MalformedURLException, an IOException, which
        // onHandleIntent turns into the error broadcast.
        return (downloaded != null) ? new FileInputStream(downloaded) : new URL(item.uri).openStream();
    }

    private void sendError(String message)
    {
        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        this.broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        // Every broadcast carries the default category so receivers that filter on it match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}

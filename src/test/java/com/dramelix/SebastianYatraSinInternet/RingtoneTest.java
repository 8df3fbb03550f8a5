/*
 * Tests setting a track as the default ringtone, notification or alarm sound from a row's context
 * menu. The cases cover the storage permission, the write-settings grant, telephony, the external
 * storage state and live streams. launch starts the screen and registers a local receiver that
 * records the last part of each ringtone-set or error broadcast action into broadcasts. Context
 * menu items 1, 2 and 3 pick ringtone, notification and alarm, and assertDefault checks a type's
 * system default against the bundled asset's bytes. Refusals are checked by a toast, or by the
 * default staying null with no service started.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest
{
    /**
     * Each test either grants this permission or leaves it ungranted; without the grant, the
     * screen requests it before setting any sound.
     */
    private static final String STORAGE = "android.permission.WRITE_EXTERNAL_STORAGE";

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Filled by the receiver that launch registers, in the order the broadcasts arrive.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Test
    public void setsEachTypeAsTheDefaultFromTheContextMenu() throws IOException
    {
        AppHost host = new AppHost();
        shadowOf(this.app).grantPermissions(STORAGE);
        Audio544287 activity = this.launch(host);
        String[] tracks = {"track_one.wav", "track_two.wav", "track_three.wav"};
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        String[] flags = {MediaStore.Audio.AudioColumns.IS_RINGTONE, MediaStore.Audio.AudioColumns.IS_NOTIFICATION,
            MediaStore.Audio.AudioColumns.IS_ALARM};

        for (int row = 0; row < 3; row++)
        {
            // Row n with item n + 1 sets track n as the type at index n: row 0 as ringtone, row 1
            // as notification, row 2 as alarm.
            Start.contextItem(activity, row, row + 1);
            host.idle();

            Uri sound = this.assertDefault(types[row], tracks[row]);
            try (Cursor entry = this.app.getContentResolver().query(sound, flags, null, null, null))
            {
                entry.moveToFirst();
                // The flag column for this row's type must be 1, and the next column, wrapping,
                // must be 0. For row 2 that is IS_ALARM at index 2 and IS_RINGTONE at (2 + 1) % 3
                // = 0.
                assertEquals(Arrays.asList(1, 0), Arrays.asList(entry.getInt(row), entry.getInt((row + 1) % 3)));
            }

            // Each pass adds exactly one RINGTONE_SET and no ERROR, so after row n the list holds
            // n + 1 copies.
            assertEquals(Collections.nCopies(row + 1, "RINGTONE_SET"), this.broadcasts);
        }
    }

    @Test
    public void writeSettingsGrantedInTheSettingsScreenRetries() throws IOException
    {
        AppHost host = new AppHost();
        shadowOf(this.app).grantPermissions(STORAGE);
        // Write settings are denied through app ops, so asking for a sound first shows the
        // write-settings dialog.
        this.setCanWrite(false);
        Audio544287 activity = this.launch(host);
        // Row 1 with item 2 asks for the notification sound.
        ShadowActivity.IntentForResult settings = askWriteSettings(host, activity, 1);
        // The grant is given while the settings screen is open, so the returning result retries
        // the pending item and sets the notification default.
        this.setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        host.idle();

        this.assertDefault(RingtoneManager.TYPE_NOTIFICATION, "track_two.wav");
    }

    @Test
    public void returningWithoutWriteSettingsClearsThePendingItem() throws IOException
    {
        AppHost host = new AppHost();
        shadowOf(this.app).grantPermissions(STORAGE);
        this.setCanWrite(false);
        Audio544287 activity = this.launch(host);
        ShadowActivity.IntentForResult settings = askWriteSettings(host, activity, 2);
        // The first return comes while still denied, which drops the pending alarm item.
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        // A later return, now with the grant, has nothing pending to retry.
        this.setCanWrite(true);
        shadowOf(activity).receiveResult(settings.intent, 0, null);
        host.idle();

        // Neither is the alarm default set nor any service started.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void storageRationaleThenGrantSetsTheSound() throws IOException
    {
        AppHost host = new AppHost();
        Audio544287 activity = this.launch(host);
        // With the rationale flag set, item 3 first shows the explanation dialog, and no
        // permission is requested until its positive button is pressed.
        shadowOf(this.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Start.contextItem(activity, 2, 3);
        AlertDialog rationale = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.file_save_permission_request), shadowOf(rationale).getMessage());
        assertNull(shadowOf(activity).getLastRequestedPermission());

        rationale.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // Start.grant answers the pending request, after which the alarm default is set.
        Start.grant(activity);
        host.idle();

        this.assertDefault(RingtoneManager.TYPE_ALARM, "track_three.wav");
    }

    @Test
    public void storageDeniedSetsNothing() throws IOException
    {
        AppHost host = new AppHost();
        Audio544287 activity = this.launch(host);
        Start.contextItem(activity, 0, 1);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {STORAGE}, request.requestedPermissions);

        // -1 is PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {-1});
        host.idle();

        assertNull(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void liveStreamIsRefused() throws IOException
    {
        AppHost host = new AppHost();
        shadowOf(this.app).grantPermissions(STORAGE);
        // A live-stream item, kept with host.keep before launch, is the row 0 used below.
        AudioItem.Builder item = new AudioItem.Builder();
        item.uri = "http://localhost/stream";
        item.title = "Radio";
        item.type = AudioItem.TrackType.LIVE_STREAM;
        host.keep(item.build());
        Audio544287 activity = this.launch(host);
        Start.contextItem(activity, 0, 2);

        assertEquals("A live stream cannot be set as the notification sound.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void unmountedStorageIsRefused() throws IOException
    {
        AppHost host = new AppHost();
        shadowOf(this.app).grantPermissions(STORAGE);
        // Set before launch; item 3 is then refused with a toast that names the alarm sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        Audio544287 activity = this.launch(host);
        Start.contextItem(activity, 0, 3);

        assertEquals("Unable to set the alarm sound: no external storage is available.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).peekNextStartedService());
    }

    @Test
    public void ringtoneNeedsTelephony() throws IOException
    {
        AppHost host = new AppHost();
        Audio544287 activity = this.launch(host);
        // Asked while the device had a phone; answered once it has none.
        Start.contextItem(activity, 0, 1);
        TelephonyManager telephony = (TelephonyManager)this.app.getSystemService(Context.TELEPHONY_SERVICE);
        // The phone type changes after the request and before the grant, so the check at grant
        // time sees no phone and the ringtone is refused.
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        Start.grant(activity);

        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(this.app).peekNextStartedService());
        // With no phone, asking for item 1 on row 0 again is expected to throw
        // IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> Start.contextItem(activity, 0, 1));
    }

    private Audio544287 launch(AppHost host)
    {
        Audio544287 activity = host.launch();
        // The receiver listens for both the success and the error action, so broadcasts can tell
        // them apart.
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Keeps the text after the action's last dot, which the first test expects to be
                // "RINGTONE_SET".
                RingtoneTest.this.broadcasts.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            }
        }, filter);
        return activity;
    }

    /** The write-settings dialog for a row's item of a group, and its positive button's request. */
    private static ShadowActivity.IntentForResult askWriteSettings(AppHost host, Audio544287 activity, int row)
    {
        // Row n with item n + 1, as in the first test: row 1 is notification, row 2 is alarm.
        Start.contextItem(activity, row, row + 1);
        AlertDialog dialog = (AlertDialog)ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.write_settings_permission_request), shadowOf(dialog).getMessage());
        // No settings screen may start before the dialog's positive button is pressed.
        assertNull(shadowOf(activity).peekNextStartedActivityForResult());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle();
        // The button starts the system write-settings screen for a result; the test answers that
        // request later through receiveResult.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        return settings;
    }

    private void setCanWrite(boolean allowed)
    {
        // MODE_ERRORED denies WRITE_SETTINGS for this app's uid and package, and MODE_ALLOWED
        // grants it.
        shadowOf((AppOpsManager)this.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            Process.myUid(), this.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** The default of a type is a media store audio entry holding the asset's bytes. */
    private Uri assertDefault(int type, String asset) throws IOException
    {
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(this.app, type);
        // removeId strips the trailing id, so the default must be an entry directly under the
        // external audio media URI.
        assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(sound));

        try (InputStream in = this.app.getAssets().open(asset); InputStream copy = this.app.getContentResolver().openInputStream(sound))
        {
            // Reading both streams in full compares the whole asset with the stored copy.
            assertArrayEquals(in.readAllBytes(), copy.readAllBytes());
        }

        return sound;
    }
}

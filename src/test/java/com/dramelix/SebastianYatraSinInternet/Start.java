/*
 * Drives the app from a test run: run() applies the offline, playlist and extra.* system
 * properties before AppHost launches the activity, so they are in place when it starts. Each step
 * in the steps property goes through perform(), which may hand back a new activity after a
 * relaunch, so the loop keeps using whatever it returns. After every step the host is idled so
 * posted work settles, then report() prints the player bar and consumes any new toast or started
 * intent. row(), describe() and contextItem() all reach rows as children of the recycler's first
 * child, so only rows that are laid out can be addressed.
 */
package com.dramelix.SebastianYatraSinInternet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The start: launches the app's launcher activity through AppHost, runs the steps given in
 * -Dsteps (separated by ";"), prints what the screen shows and writes target/screen.png.
 * Steps: tap:ROW, longpress:ROW:GROUP (the row's context menu item of that group), click:VIEW_ID,
 * select:ROW:GROUP (a context item of a group the menu does not list, the cache's 11-19), cache:ROW
 * (prints the row's cache status, its file and whether audio_cache.dat is saved),
 * grant (the user allows the last permission request), defaults (prints the default ringtone,
 * notification and alarm sound URIs),
 * menu:MENU_ITEM_ID, seek:MILLIS (drags the seek bar), wait:MILLIS, restart (stop, then start
 * again), relaunch (finish, then launch anew). -Doffline=true starts without a network;
 * -Dextra.NAME=VALUE puts an extra on the launch intent; -Dplaylist=FILE starts with that saved
 * playlist (JSON as Playlist.PlaylistLoader writes it).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start
{
    /**
     * Setup order matters: connectivity and the saved playlist are prepared before launch, and the
     * extras map is filled from every system property that begins with "extra.".
     */
    @Test
    public void run() throws IOException
    {
        AppHost host = new AppHost();

        if (Boolean.getBoolean("offline"))
        {
            offline();
        }

        if (System.getProperty("playlist") != null)
        {
            // Files.copy is given no REPLACE_EXISTING option, so it throws
            // FileAlreadyExistsException when the files directory already holds a file of that
            // name.
            java.nio.file.Files.copy(new File(System.getProperty("playlist")).toPath(), new File(
                org.robolectric.RuntimeEnvironment.getApplication().getFilesDir(), "Audio544287_playlist.json").toPath());
        }

        // A LinkedHashMap keeps the extras in the order the properties were iterated when they are
        // handed to the launch.
        Map<String, Object> extras = new LinkedHashMap<>();

        for (String name : System.getProperties().stringPropertyNames())
        {
            if (name.startsWith("extra."))
            {
                String value = System.getProperty(name);
                // substring(6) drops the "extra." prefix; a value matching -?\d+ becomes an
                // Integer and anything else stays a String, so -Dextra.index=3 gives index as
                // Integer 3 while -Dextra.index=03a gives the text "03a"; a numeric value beyond
                // the int range makes Integer.valueOf throw NumberFormatException.
                extras.put(name.substring(6), value.matches("-?\\d+") ? (Object)Integer.valueOf(value) : value);
            }
        }

        Activity activity = host.launch(extras);
        String steps = System.getProperty("steps", "");

        // With the default empty property, split gives one empty string, which the isEmpty check
        // skips; "tap:0; wait:500" gives "tap:0" and " wait:500", and each step is trimmed before
        // splitting on ":" so the leading space never reaches perform().
        for (String step : steps.split(";"))
        {
            if (!step.isEmpty())
            {
                System.out.println("> " + step);
                // The result is kept because a relaunch step returns a different activity that
                // later steps, the summary and the screenshot must use.
                activity = perform(host, activity, step.trim().split(":"));
                // Idling before report() lets work posted by the step run, so the printed state
                // reflects its effects.
                host.idle();
                report(activity);
            }
        }

        System.out.println(describe(activity));
        File png = new File("target/screen.png");
        screenshot(activity, png);
        System.out.println("screenshot: " + png.getAbsolutePath());
    }

    static void offline()
    {
        Context context = org.robolectric.RuntimeEnvironment.getApplication();
        // Both calls are needed: one marks the default network inactive and the other removes the
        // active network info, so code checking either sees no connection.
        shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setDefaultNetworkActive(false);
        shadowOf((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    /**
     * step[0] selects the action and later entries are its arguments; a missing argument throws
     * ArrayIndexOutOfBoundsException, a non-numeric one NumberFormatException, and an unknown
     * action IllegalArgumentException. Every branch returns the activity it was given, except
     * relaunch.
     */
    static Activity perform(AppHost host, Activity activity, String[] step)
    {
        switch (step[0])
        {
            case "tap":
                // The index counts among the rows currently laid out, as row() finds them.
                row(activity, Integer.parseInt(step[1])).performClick();
                break;

            case "longpress":
                contextItem(activity, Integer.parseInt(step[1]), Integer.parseInt(step[2]));
                break;

            case "click":
                activity.findViewById(id(activity, step[1])).performClick();
                break;

            case "select":
                // ContextMenuBuilder.add takes group, item id, order and title, so select:2:15
                // makes an item of group 15 whose id is the row index 2 and passes it straight to
                // onContextItemSelected without building the row's menu.
                activity.onContextItemSelected(new ContextMenuBuilder(activity).add(Integer.parseInt(step[2]), Integer.parseInt(step[1]), 0, ""));
                break;

            case "cache":
                // The URI is taken from the adapter's playlist by index rather than from a row
                // view.
                String uri = ((AudioItemAdapter)((android.support.v7.widget.RecyclerView)activity.findViewById(R.id.recycler)).getAdapter()).playlist.getUri(Integer.parseInt(step[1]));
                AudioCacheService cache = host.service(AudioCacheService.class);
                // The line joins the item's status, whether the service counts it cached, its
                // path, whether that path is a file on disk, and whether audio_cache.dat exists in
                // the app's files directory.
                System.out.println("  cache: " + cache.getItem(uri).status + (cache.isItemCached(uri) ? ", cached " : ", not cached ") + cache.getItemPath(uri)
                    + (new File(cache.getItemPath(uri)).isFile() ? " (on disk)" : " (no file)") + ", audio_cache.dat " + (activity.getFileStreamPath("audio_cache.dat").exists() ? "saved" : "absent"));
                break;

            case "grant":
                grant(activity);
                break;

            case "defaults":
                for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM})
                {
                    // Each type is printed as its int constant next to the URI the manager reports
                    // for it.
                    System.out.println("  default " + type + ": " + RingtoneManager.getActualDefaultRingtoneUri(activity, type));
                }
                break;

            case "menu":
                // The menu item is found by its resource name, the same way click: finds a view.
                shadowOf(activity).clickMenuItem(id(activity, step[1]));
                break;

            case "seek":
                drag((SeekBar)activity.findViewById(R.id.seekbar), Integer.parseInt(step[1]));
                break;

            case "wait":
                host.advance(Long.parseLong(step[1]));
                break;

            case "restart":
                // Mirrors leaving and returning: pause then stop, idle so work queued by stopping
                // runs, then restart, start and resume the same activity instance, which is why
                // the returned activity does not change.
                host.controller.pause().stop();
                host.idle();
                host.controller.restart();
                host.controller.start().resume();
                break;

            case "relaunch":
                // The only branch that returns a new activity; run() switches to it.
                return host.relaunch();

            default:
                throw new IllegalArgumentException("unknown step " + step[0]);
        }

        return activity;
    }

    /** The user allows the activity's last permission request. */
    static void grant(Activity activity)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Granting in the shadow application makes later permission checks agree with the result
        // delivered below.
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        // A new int array is all zeros, and 0 is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported granted under the request's own code.
        int[] results = new int[request.requestedPermissions.length];
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    static int id(Activity activity, String name)
    {
        // getIdentifier returns 0 when the app's package has no id of that name.
        return activity.getResources().getIdentifier(name, "id", activity.getPackageName());
    }

    /** The list's row view at an index. */
    static View row(Activity activity, int index)
    {
        ViewGroup list = activity.findViewById(R.id.recycler);
        // ViewGroup.getChildAt gives null for an index past the rows that are laid out.
        return ((ViewGroup)list.getChildAt(0)).getChildAt(index);
    }

    /** Builds a row's context menu as a long press does, and selects its item of a group. */
    static boolean contextItem(Activity activity, int index, int group)
    {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        // createContextMenu asks the row and its parents to fill the menu, as a long press does
        // before showing it.
        row(activity, index).createContextMenu(menu);

        // Items are scanned in menu order, the first one of the wanted group is selected and its
        // return value is passed back.
        for (int item = 0; item < menu.size(); item++)
        {
            MenuItem menuItem = menu.getItem(item);

            if (menuItem.getGroupId() == group)
            {
                return activity.onContextItemSelected(menuItem);
            }
        }

        throw new IllegalArgumentException("no context menu item of group " + group);
    }

    /** Drags the seek bar's thumb to a progress value, as a finger does. */
    static void drag(SeekBar seekBar, int progress)
    {
        // The thumb's x maps progress linearly onto the track inside the padding: a 500-pixel bar
        // with 20 pixels of padding on each side has a 460-pixel track, so progress 30000 of max
        // 60000 lands at 20 + 230 = 250. Math.max(1, ...) keeps a max of 0 from dividing by zero.
        float width = seekBar.getWidth() - seekBar.getPaddingLeft() - seekBar.getPaddingRight();
        float x = seekBar.getPaddingLeft() + width * progress / Math.max(1, seekBar.getMax());
        float y = seekBar.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();

        // Down, move and up are sent at the same point and time, one event each, and each is
        // recycled after dispatch because obtain takes events from a shared pool.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP})
        {
            MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
            seekBar.dispatchTouchEvent(event);
            event.recycle();
        }
    }

    static void report(Activity activity)
    {
        // The pause button's visibility tells whether play or pause is shown; a missing pause view
        // counts as play shown.
        View pause = activity.findViewById(R.id.pause);
        System.out.println("  " + ((TextView)activity.findViewById(R.id.track_title)).getText() + "  "
            + ((TextView)activity.findViewById(R.id.time_current)).getText() + " / "
            + ((TextView)activity.findViewById(R.id.time_total)).getText()
            + ((pause != null) && (pause.getVisibility() == View.VISIBLE) ? "  [pause shown]" : "  [play shown]"));

        if (ShadowToast.getLatestToast() != null)
        {
            System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
            // Resetting clears the toast so the next report prints only a toast shown by its own
            // step.
            ShadowToast.reset();
        }

        // getNextStartedActivity removes the intent it returns, so each started activity is
        // printed once, and only one is taken per step.
        Intent started = shadowOf(activity).getNextStartedActivity();

        if (started != null)
        {
            System.out.println("  started: " + started.getAction() + " " + started.getStringExtra(Intent.EXTRA_TEXT));
        }

        // The latest dialog is not cleared here, so a dialog that stays open is reported again
        // after every later step until it is dismissed.
        Dialog dialog = ShadowDialog.getLatestDialog();

        if ((dialog != null) && dialog.isShowing())
        {
            System.out.println("  dialog: " + dialog.getClass().getSimpleName());

            // A dialog holding R.id.scrollview gets its lines printed, indented to sit under the
            // dialog line.
            if (dialog.findViewById(R.id.scrollview) != null)
            {
                System.out.println("    " + trackInfo(dialog).replace("\n", "\n    "));
            }
        }
    }

    /** The track info dialog's visible texts (headings and fields), one a line. */
    static String trackInfo(Dialog dialog)
    {
        // The fields are the direct children of the scroll view's first child; only visible
        // TextViews count, and lines are joined with no trailing newline.
        ViewGroup fields = (ViewGroup)((ViewGroup)dialog.findViewById(R.id.scrollview)).getChildAt(0);
        StringBuilder text = new StringBuilder();

        for (int index = 0; index < fields.getChildCount(); index++)
        {
            View field = fields.getChildAt(index);

            if ((field instanceof TextView) && (field.getVisibility() == View.VISIBLE))
            {
                text.append(text.length() > 0 ? "\n" : "").append(((TextView)field).getText());
            }
        }

        return text.toString();
    }

    /** What the screen shows, as text. */
    static String describe(Activity activity)
    {
        StringBuilder text = new StringBuilder();
        text.append("title: ").append(activity.getActionBar().getTitle()).append('\n');
        // Rows are read from the same container row() uses, so the printed index is the one tap:
        // and longpress: take.
        ViewGroup rows = (ViewGroup)((ViewGroup)activity.findViewById(R.id.recycler)).getChildAt(0);

        for (int index = 0; index < rows.getChildCount(); index++)
        {
            View row = rows.getChildAt(index);
            // item_state is reported only as shown or not; its content is not read.
            View state = row.findViewById(R.id.item_state);
            text.append("row ").append(index).append(": ")
                .append(((TextView)row.findViewById(R.id.item_title)).getText())
                .append(state.getVisibility() == View.VISIBLE ? "  [state shown]" : "").append('\n');
        }

        text.append("track: ").append(((TextView)activity.findViewById(R.id.track_title)).getText()).append('\n');
        text.append("time: ").append(((TextView)activity.findViewById(R.id.time_current)).getText())
            .append(" / ").append(((TextView)activity.findViewById(R.id.time_total)).getText()).append('\n');
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Gives lines such as "seek bar: 1500 of 60000 (disabled)".
        text.append("seek bar: ").append(seekBar.getProgress()).append(" of ").append(seekBar.getMax())
            .append(seekBar.isEnabled() ? "" : " (disabled)").append('\n');
        text.append("controls:");

        // Controls are listed in this fixed order, and only those found and visible are named.
        for (String name : new String[] {"indicator_shuffle", "prev", "play", "pause", "stop", "next", "indicator_repeat"})
        {
            View control = activity.findViewById(id(activity, name));

            if ((control != null) && (control.getVisibility() == View.VISIBLE))
            {
                text.append(' ').append(name);
            }
        }

        return text.append('\n').toString();
    }

    static void screenshot(Activity activity, File png) throws IOException
    {
        View root = activity.getWindow().getDecorView();
        // The whole decor view is drawn, so window decoration is included; createBitmap throws
        // IllegalArgumentException if the decor view has a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates the target directory when it does not exist yet.
        png.getParentFile().mkdirs();

        try (FileOutputStream out = new FileOutputStream(png))
        {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}

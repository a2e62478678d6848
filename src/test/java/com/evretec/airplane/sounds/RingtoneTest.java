/*
 * Checks setting a row's sound as ringtone, notification or alarm from its context menu, through
 * the write-settings and storage-permission steps, up to the SetRingtoneService result broadcasts.
 * Setup mounts external storage and makes the phone GSM before the screen opens, since the tests
 * show that the menu and the refusals depend on both. Both result actions are collected from
 * LocalBroadcastManager in results. The settings screen and permission answers are simulated by
 * setting AppOps modes and feeding activity results back, each followed by Host.settle so the
 * started service runs.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Context menu group ids for the three kinds of default sound; chooseContextItem takes one of
     * these and a row position.
     */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3;
    private Host host;
    private Audio369202 activity;
    private final List<Intent> results = new ArrayList<>();

    @Before
    public void start() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host = new Host();
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_GSM);
        activity = host.start();
        IntentFilter filter = new IntentFilter("com.evretec.airplane.sounds.SetRingtoneService.RINGTONE_SET");
        filter.addAction("com.evretec.airplane.sounds.SetRingtoneService.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    /**
     * The user's choice on the "modify system settings" screen.
     */
    private void canWrite(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The user's answer to the storage permission request, as Android returns it.
     */
    private void answerPermission(int result) {
        // The pending request is taken from the started-for-result queue so the answer can be
        // returned against it; the extras carry the permission names and results arrays that a
        // permission result holds.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent answer = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result});
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, answer);
        host.settle();
    }

    private void grantAll() {
        canWrite(true);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Uri defaultSound(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    /**
     * Presses a button of the latest dialog, which must be a support-library AlertDialog, and then
     * settles.
     */
    private void press(int button) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.settle();
    }

    @Test
    public void longPressOffersTheThreeSoundsAndSetsTheRingtone() throws IOException {
        // With both permissions granted no dialog appears; row 0's menu is headed by its title and
        // holds one entry per sound kind.
        grantAll();
        ContextMenuBuilder menu = host.longPress(0);
        assertEquals("Jet Takeoff", menu.getHeaderTitle().toString());
        assertEquals(3, menu.size());
        assertEquals(RINGTONE, menu.getItem(0).getGroupId());
        activity.onContextItemSelected(menu.getItem(0));
        host.settle();
        assertEquals(1, results.size());
        assertEquals("com.evretec.airplane.sounds.SetRingtoneService.RINGTONE_SET", results.get(0).getAction());
        // The broadcast's URI extra must be the new default ringtone, and the content behind it
        // must be a byte-for-byte copy of the asset.
        Uri uri = defaultSound(RingtoneManager.TYPE_RINGTONE);
        assertEquals(results.get(0).getStringExtra("com.evretec.airplane.sounds.SetRingtoneService.URI"), uri.toString());
        try (InputStream copy = host.app.getContentResolver().openInputStream(uri);
             InputStream asset = activity.getAssets().open("jet_takeoff.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void withoutWriteSettingsTheSettingsScreenDecides() {
        // Storage is granted but write settings refused, so the positive button opens the system's
        // write-settings screen for this package; once that screen returns with the permission on,
        // the alarm is set.
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        canWrite(false);
        host.chooseContextItem(ALARM, 2);
        press(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        assertEquals("package:com.evretec.airplane.sounds", settings.getDataString());
        canWrite(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_ALARM));

        // After the dialog is declined, the notification sound must stay unset even though write
        // settings is allowed later and a result arrives.
        canWrite(false);
        host.chooseContextItem(NOTIFICATION, 1);
        press(DialogInterface.BUTTON_NEGATIVE);
        canWrite(true);
        activity.onActivityResult(50, Activity.RESULT_OK, null);
        host.settle();
        assertNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void storagePermissionIsAskedWithItsRationale() {
        // With a rationale due, the dialog comes first and its positive button requests storage
        // with the sound kind as request code; a denial broadcasts nothing, and a later grant sets
        // the sound.
        canWrite(true);
        shadowOf(host.app.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
        host.chooseContextItem(NOTIFICATION, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(NOTIFICATION, shadowOf(activity).getLastRequestedPermission().requestCode);
        answerPermission(PackageManager.PERMISSION_DENIED);
        host.settle();
        assertTrue(results.isEmpty());
        host.chooseContextItem(NOTIFICATION, 1);
        press(DialogInterface.BUTTON_POSITIVE);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        host.settle();
        assertNotNull(defaultSound(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void refusalsShowTheirToasts() throws IOException {
        grantAll();
        // Position 9 lies past the end of the playlist, so no sound can be taken and only a toast
        // appears.
        host.chooseContextItem(NOTIFICATION, 9);
        assertEquals("Could not get the selected sound.", ShadowToast.getTextOfLatestToast());
        // Without telephony the menu drops to two entries and a ringtone is refused; with storage
        // removed the alarm is refused too.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertEquals(2, host.longPress(0).size());
        host.chooseContextItem(RINGTONE, 0);
        assertEquals("This device cannot take calls, so it has no ringtone.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        host.chooseContextItem(ALARM, 0);
        assertEquals("There is no storage to save the alarm sound to.", ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A playlist of one live stream is refused as an alarm; none of these refusals may
        // broadcast a result.
        host.loadPlaylist(new AudioItem("http://127.0.0.1:8/live", "Radio", AudioItem.Type.STREAM));
        host.chooseContextItem(ALARM, 0);
        assertEquals("A live stream cannot be set as the alarm sound.", ShadowToast.getTextOfLatestToast());
        assertTrue(results.isEmpty());
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);

        // A sound that cannot be copied ends in ERROR and leaves no media store row behind.
        host.loadPlaylist(new AudioItem("jet_takeoff.wav", "Jet Takeoff", AudioItem.Type.ASSET),
                new AudioItem("no_such_sound.wav", "Lost", AudioItem.Type.ASSET));
        // The second row's asset is missing, so the copy fails: the only result is ERROR, every
        // media store insert must be matched by a delete, and the alarm must stay unset.
        host.chooseContextItem(ALARM, 1);
        assertEquals("com.evretec.airplane.sounds.SetRingtoneService.ERROR", results.get(0).getAction());
        ShadowContentResolver store = shadowOf(host.app.getContentResolver());
        assertEquals(store.getInsertStatements().size(), store.getDeletedUris().size());
        assertNull(defaultSound(RingtoneManager.TYPE_ALARM));
    }
}

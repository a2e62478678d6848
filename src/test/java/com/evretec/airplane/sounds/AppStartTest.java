/*
 * Starts the app in Robolectric through Host and checks the first screen: the action bar title,
 * one row per entry of the track title array in order, no refresh item in the options menu, and no
 * playlist file saved.
 */
package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.support.v7.view.menu.MenuBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void startShowsTitleAndOneRowPerSound() {
        Host host = new Host();
        Audio369202 activity = host.start();
        assertEquals("Airplane Sounds", activity.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.Audio369202_track_titles)), host.rows());
        // The shipped setting builds the list from the arrays: nothing to refresh.
        MenuBuilder menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        assertNull(menu.findItem(R.id.refresh));
        // Because the list is built from the arrays, it is not written to app storage.
        assertFalse(activity.getFileStreamPath("Audio369202_playlist.json").exists());
    }
}

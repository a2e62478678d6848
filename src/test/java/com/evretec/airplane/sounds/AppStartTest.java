package com.evretec.airplane.sounds;

import static org.junit.Assert.assertEquals;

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
    }
}

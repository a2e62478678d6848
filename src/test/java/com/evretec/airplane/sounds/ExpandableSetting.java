package com.evretec.airplane.sounds;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * A build whose Audio369202_playlist_expandable setting is true: the playlist manager keeps the
 * playlist.
 */
@Implements(Playlist.class)
public class ExpandableSetting {
    @Implementation
    protected static boolean isExpandable(Context context) {
        return true;
    }
}

package com.evretec.airplane.sounds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The Android system's part under Robolectric: binds the screen to its services, hands each
 * started intent to its service (one instance per class, as Android keeps it), runs the
 * IntentServices' queues, and gives the media player its sources as a device would.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    ActivityController<Audio369202> controller;
    /**
     * Robolectric records a bind as a start too; these are the binds, which start nothing.
     */
    private final List<Intent.FilterComparison> bindIntents = new ArrayList<>();
    /**
     * The background tasks the app has executed and the host's thread pool has not run yet.
     */
    final List<Runnable> background = new ArrayList<>();
    private int startId;

    Host() {
        this(true);
    }

    /**
     * @param cacheBindable false for a device on which the cache service cannot be bound
     */
    Host(boolean cacheBindable) {
        newProcess();
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
        bindable(SoundboardService.class, new Intent("com.evretec.airplane.sounds.soundboard.action.START", null,
                app, SoundboardService.class));
        if (cacheBindable) {
            bindable(AudioCacheService.class, new Intent(app, AudioCacheService.class));
        } else {
            shadowOf(app).declareComponentUnbindable(new ComponentName(app, AudioCacheService.class));
        }
    }

    /**
     * Each test runs in a new process of the app: the statics an earlier test left are gone.
     */
    private static void newProcess() {
        try {
            for (String[] field : new String[][]{{"android.support.v4.content.LocalBroadcastManager", "mInstance"},
                    {"com.evretec.airplane.sounds.AudioCacheService", "caches"},
                    {"com.evretec.airplane.sounds.Audio369202_PlaylistManager", "currentPlaylist"}}) {
                Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                f.set(null, null);
            }
            for (String[] field : new String[][]{{"com.evretec.airplane.sounds.AudioService", "running"},
                    {"com.evretec.airplane.sounds.FileDownloader", "cancelTimes"}}) {
                Field f = Class.forName(field[0]).getDeclaredField(field[1]);
                f.setAccessible(true);
                ((java.util.Collection<?>) (f.get(null) instanceof Map ? ((Map<?, ?>) f.get(null)).keySet() : f.get(null))).clear();
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void bindable(Class<? extends Service> cls, Intent bindIntent) {
        bindIntents.add(new Intent.FilterComparison(bindIntent));
        IBinder binder = service(cls).onBind(bindIntent);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bindIntent, new ComponentName(app, cls), binder);
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> cls) {
        return (T) services.computeIfAbsent(cls, c -> Robolectric.buildService((Class<T>) c).create()).get();
    }

    /**
     * Opens the app as its launcher does, then lets it settle.
     */
    Audio369202 start() {
        controller = Robolectric.buildActivity(Audio369202.class).setup();
        settle();
        return controller.get();
    }

    /**
     * Hands the screen a playlist of these tracks the way the program does: saved to the
     * playlist file, which the playlist manager loads.
     */
    void loadPlaylist(AudioItem... tracks) throws IOException {
        Playlist playlist = new Playlist();
        playlist.id = "Audio369202/playlist_0";
        playlist.tracks.addAll(Arrays.asList(tracks));
        new Playlist.Persister(playlist).save(app, "Audio369202_playlist.json");
        app.startService(Audio369202_PlaylistManager.createLoadIntent(app, "Audio369202_playlist.json"));
        settle();
    }

    /**
     * Delivers every started intent, runs the background tasks and idles the loopers until
     * nothing is left to do.
     */
    void settle() {
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!background.isEmpty()) {
                List<Runnable> tasks = new ArrayList<>(background);
                background.clear();
                tasks.forEach(Runnable::run);
                continue;
            }
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            if (!bindIntents.contains(new Intent.FilterComparison(intent))) {
                deliver(intent);
            }
        }
        throw new AssertionError("the app does not settle");
    }

    /**
     * Hands the intents to their service together, as Android does before that service's worker
     * thread takes the first of them; an IntentService's worker then handles its queue, and the
     * service ends, as it stops itself once the queue is empty.
     */
    @SuppressWarnings("unchecked")
    void deliver(Intent... intents) {
        Class<? extends Service> cls;
        try {
            cls = (Class<? extends Service>) Class.forName(intents[0].getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (!IntentService.class.isAssignableFrom(cls)) {
            service(cls);
            for (Intent intent : intents) {
                services.get(cls).withIntent(intent).startCommand(0, ++startId);
            }
            return;
        }
        ServiceController<? extends Service> sc = Robolectric.buildService(cls).create();
        try {
            Field field = IntentService.class.getDeclaredField("mServiceLooper");
            field.setAccessible(true);
            Looper worker = (Looper) field.get(sc.get());
            shadowOf(worker).pause();
            for (Intent intent : intents) {
                sc.withIntent(intent).startCommand(0, ++startId);
            }
            shadowOf(worker).unPause();
            shadowOf(worker).idle();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        sc.destroy();
    }

    /**
     * The list's row at position, after laying out the screen.
     */
    View row(int position) {
        View root = controller.get().getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        RecyclerView recycler = controller.get().findViewById(R.id.recycler);
        return recycler.getLayoutManager().findViewByPosition(position);
    }

    /**
     * The texts of the list's rows.
     */
    List<String> rows() {
        List<String> rows = new ArrayList<>();
        for (View row; (row = row(rows.size())) != null; ) {
            rows.add(((TextView) row.findViewById(R.id.item_title)).getText().toString());
        }
        return rows;
    }

    /**
     * The context menu a long press on the row at position opens.
     */
    ContextMenuBuilder longPress(int position) {
        ContextMenuBuilder menu = new ContextMenuBuilder(controller.get());
        row(position).createContextMenu(menu);
        return menu;
    }

    /**
     * Chooses an entry of a track's context menu: its group is the action, its id the position.
     */
    void chooseContextItem(int group, int position) {
        contextItem(group, position);
        settle();
    }

    /**
     * The same, leaving what it starts undelivered.
     */
    void contextItem(int group, int position) {
        RoboMenuItem item = new RoboMenuItem(position);
        item.setGroupId(group);
        controller.get().onContextItemSelected(item);
    }
}

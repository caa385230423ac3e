package com.galravik.unitedkingdomradio;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.Window;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.channels.FileLock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import stubs.ShoutcastServer;

/**
 * Does Android's part for a station under Robolectric and no more: starts an activity from the manifest's
 * MAIN/LAUNCHER entry, creates the app's services and binds or starts them with the intents the app sends, and
 * its media player plays any address as an hour-long stream. The stations' data points at the stand-in stream
 * server on localhost:8000; {@link #startStreamServer()} runs one there (one process at a time on this machine).
 */
final class StationHost {
    static final int STREAM_PORT = 8000;
    static final String SONG = "Stand-in song";
    static final int BITRATE = 128;

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private int startId;
    private ShoutcastServer server;
    private RandomAccessFile lockFile;
    private FileLock lock;

    StationHost() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(60 * 60 * 1000, 100));
        // Bound services are created and their binders handed out as Android does on bindService.
        for (ServiceInfo info : app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_SERVICES).services) {
            Class<?> type = Class.forName(info.name);
            if (!IntentService.class.isAssignableFrom(type)) {
                ComponentName component = new ComponentName(app, info.name);
                Intent bind = new Intent().setComponent(component);
                shadowOf(app).setComponentNameAndServiceForBindService(component, service(info.name).get().onBind(bind));
            }
        }
    }

    /** The activities the manifest lets the launcher start. */
    static List<ComponentName> launcherActivities() {
        Application app = RuntimeEnvironment.getApplication();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ComponentName> result = new ArrayList<>();
        for (ResolveInfo info : app.getPackageManager().queryIntentActivities(main, 0)) {
            result.add(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
        }
        return result;
    }

    /** Starts the station (a simple class name such as Radio97542) as the launcher does. */
    <T extends Activity> T launch(String station) throws ClassNotFoundException {
        return this.<T>launch(station, -1).get();
    }

    /** Starts the station as the launcher does, asking for the track autoPlayTrack (-1: none); the controller recreates it. */
    @SuppressWarnings("unchecked")
    <T extends Activity> ActivityController<T> launch(String station, int autoPlayTrack) throws ClassNotFoundException {
        for (ComponentName component : launcherActivities()) {
            if (component.getClassName().endsWith("." + station)) {
                Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                        .setComponent(component).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("AutoPlayTrack", autoPlayTrack);
                Class<T> type = (Class<T>) Class.forName(component.getClassName());
                return Robolectric.buildActivity(type, intent).setup();
            }
        }
        throw new IllegalArgumentException("no MAIN/LAUNCHER activity " + station + " in the manifest");
    }

    ServiceController<? extends Service> service(String className) {
        return services.computeIfAbsent(className, name -> {
            try {
                return Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        });
    }

    AudioService audioService() {
        return (AudioService) service(AudioService.class.getName()).get();
    }

    /** Runs the main looper and hands the started services their intents until the condition holds. */
    boolean runUntil(BooleanSupplier condition, long timeoutMillis) throws InterruptedException {
        // Counted in steps, not by the clock, so that a busy machine gets as many looper steps as an idle one.
        for (long waited = 0; ; waited += 10) {
            run();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (waited >= timeoutMillis) {
                return false;
            }
            Thread.sleep(10);
        }
    }

    /** One step: 10 ms of the main looper, then every service intent the app started since. */
    void run() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            service(intent.getComponent().getClassName()).withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Long-presses the row of the station's list and picks "Track info" (group 6) from the context menu it builds. */
    static void trackInfo(Activity station, int row) {
        ContextMenuBuilder menu = new ContextMenuBuilder(station);
        ((RecyclerView) station.findViewById(R.id.recycler)).getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == 6) {
                station.onMenuItemSelected(Window.FEATURE_CONTEXT_MENU, item);
                return;
            }
        }
        fail("no track info entry");
    }

    /** Whether the latest dialog is showing and holds the view with this id. */
    static boolean showingDialog(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(id) != null;
    }

    /** Runs the stand-in stream server on localhost:8000 unless one answers there already. */
    void startStreamServer() throws IOException {
        lockFile = new RandomAccessFile(new File(System.getProperty("java.io.tmpdir"), "unitedkingdomradio-8000.lock"), "rw");
        lock = lockFile.getChannel().lock();
        if (!answers()) {
            server = new ShoutcastServer(STREAM_PORT, BITRATE, SONG);
            server.start();
        }
    }

    /** Stops the stand-in stream server if this host started it, and lets other processes have the port. */
    void stopStreamServer() throws IOException {
        stopServer();
        if (lock != null) {
            lock.release();
            lockFile.close();
            lock = null;
        }
    }

    /** Stops the stand-in stream server if this host started it; the port stays this process's. */
    void stopServer() throws IOException {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    private static boolean answers() {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("localhost", STREAM_PORT), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}

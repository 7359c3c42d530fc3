package com.syrania.operamusicradio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The phone the app runs on, under Robolectric: it runs the services the app starts and binds (each
 * IntentService request on a new instance, one instance of every other service), and its MediaPlayer
 * "plays" any source for ten minutes.
 */
final class Phone {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<String, Service> services = new HashMap<>();
    private final List<ActivityController<?>> screens = new ArrayList<>();

    Phone() {
        // Any source lasts ten minutes and finishes preparing after 200 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 200));
        audioService = Robolectric.buildService(AudioService.class).create().get();
        // Registered so that service() finds this instance and start() reuses it instead of
        // building a second one.
        services.put(AudioService.class.getName(), audioService);
        // Binding to AudioService returns this instance's binder, so the screens and the tests
        // share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /**
     * Opens the dashboard, taps the station of this class and returns the station's screen once its
     * playlist is shown.
     */
    @SuppressWarnings("unchecked")
    <T extends Activity> T openStation(Class<T> station) {
        Dashboard_000 dashboard = Robolectric.buildActivity(Dashboard_000.class).setup().get();
        // The dashboard's list is expected to be the first child of the content view.
        ListView list = (ListView) ((ViewGroup) dashboard.findViewById(android.R.id.content)).getChildAt(0);
        // The row is the index of the class's simple name in activity_000_classes. It is -1 when
        // the name is absent.
        int position = Arrays.asList(app.getResources().getStringArray(R.array.activity_000_classes)).indexOf(station.getSimpleName());
        shadowOf(list).performItemClick(position);
        // Built from the intent the tap started, so the station gets whatever extras the dashboard
        // put on it.
        ActivityController<T> controller = Robolectric.buildActivity(station, shadowOf(dashboard).getNextStartedActivity()).setup();
        screens.add(controller);
        T screen = controller.get();
        // At least one row in the recycler means the playlist has loaded.
        runUntil(() -> ((android.support.v7.widget.RecyclerView) screen.findViewById(R.id.recycler)).getChildCount() > 0);
        return screen;
    }

    /**
     * The running instance of a service that is not an IntentService, or null.
     */
    Service service(Class<? extends Service> type) {
        return services.get(type.getName());
    }

    /**
     * Closes the screens opened, as the user leaving them does.
     */
    void closeScreens() {
        for (ActivityController<?> screen : screens) {
            // Same lifecycle order as a screen being left.
            screen.pause().stop().destroy();
        }
        screens.clear();
        run(Duration.ZERO);
    }

    /**
     * Closes the screens and stops the services, as when the phone is turned off.
     */
    void turnOff() {
        closeScreens();
        for (Service service : services.values()) {
            // onDestroy is called directly, and only for the services kept in the map.
            service.onDestroy();
        }
        services.clear();
    }

    /**
     * Lets the phone run: the main looper, the services started meanwhile and the background tasks.
     */
    void run(Duration duration) {
        // A do-while, so even a zero duration runs one step.
        long end = System.currentTimeMillis() + duration.toMillis();
        do {
            step();
        } while (System.currentTimeMillis() < end);
    }

    /**
     * Lets the phone run until the condition holds (at most ten seconds).
     */
    void runUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("The phone did not get there in time");
            }
            step();
        }
    }

    private void step() {
        ShadowApplication shadow = shadowOf(app);
        // Keeps taking starts until the queue is empty, including starts queued while handling
        // earlier ones.
        for (Intent intent; (intent = shadow.getNextStartedService()) != null; ) {
            start(intent);
        }
        // Advances the main looper by 100 ms of its own time, independent of the wall clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        try {
            // A real pause lets work on other threads move on between steps.
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        String name = intent.getComponent().getClassName();
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            if (IntentService.class.isAssignableFrom(type)) {
                // A new IntentService handles each intent synchronously and is then destroyed.
                Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
            } else {
                // Any other service is created on its first start and reused after that.
                Service service = services.computeIfAbsent(name, key -> Robolectric.buildService(type).create().get());
                service.onStartCommand(intent, 0, 1);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}

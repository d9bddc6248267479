package com.rentevio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.rentevio.smartclass.teacher.StudentService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Plays the Android device under Robolectric: runs the main looper in step with real time, opens
 * each activity that is started (handing its result back to the one below it), and starts, binds
 * and stops the app's services.
 */
public final class Device {
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Screen> screens = new ArrayList<>();
    private final List<ServiceController<? extends Service>> services = new ArrayList<>();
    /**
     * Wall-clock time of the last looper advance; step moves the looper on by the real time since
     * then.
     */
    private long lastTick = System.currentTimeMillis();

    /**
     * One opened activity, with the activity that started it. A request code of -1 means no result
     * is handed back.
     */
    private static final class Screen {
        final ActivityController<? extends Activity> controller;
        final Activity caller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, Activity caller, int requestCode) {
            this.controller = controller;
            this.caller = caller;
            this.requestCode = requestCode;
        }
    }

    /**
     * Binding StudentService gets the binder of a service set up here. That service is not in the
     * services list, so shutdown does not destroy it.
     */
    public Device() {
        Intent student = new Intent(app, StudentService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(student,
                new ComponentName(app, StudentService.class),
                Robolectric.setupService(StudentService.class).onBind(student));
    }

    /**
     * Opens the activity that the intent names, on top.
     */
    public <T extends Activity> T open(Intent intent) {
        // With no screen open, the caller is null.
        return open(intent, top(), -1);
    }

    @SuppressWarnings("unchecked")
    private <T extends Activity> T open(Intent intent, Activity caller, int requestCode) {
        try {
            // The intent must name an explicit component. The cast is unchecked, so a wrong T
            // fails only where the caller uses the result.
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            // the device's clock starts once the screen is up, however long the host took to make it
            lastTick = System.currentTimeMillis();
            screens.add(new Screen(controller, caller, requestCode));
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public Activity top() {
        // The screens list is the back stack, with the last one on top.
        return screens.isEmpty() ? null : screens.get(screens.size() - 1).controller.get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        // The first running service of the type wins; only services started through startService
        // are found here.
        for (ServiceController<? extends Service> controller : services) {
            if (type.isInstance(controller.get())) {
                return (T) controller.get();
            }
        }
        return null;
    }

    /**
     * Runs the device for the given real time.
     */
    public void run(long millis) {
        // The condition never holds, so this always runs the full time.
        runUntil(() -> false, millis);
    }

    /**
     * Runs the device until the condition holds, for at most the given real time; answers whether
     * it holds.
     */
    public boolean runUntil(BooleanSupplier condition, long millis) {
        // At least one step runs even for 0 ms, and a condition that holds returns before the
        // deadline is checked.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() >= end) {
                return false;
            }
            try {
                // The looper moves by real elapsed time, so this sleep changes only how often
                // steps happen, not what runs.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void step() {
        long now = System.currentTimeMillis();
        // At least 1 ms, so tasks due now still run when two steps fall in the same millisecond.
        // With the last step at 1000 and now at 1035, the looper advances 35 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.max(1, now - lastTick)));
        lastTick = now;
        Intent intent;
        // another app's activity (the camera, the screen capture consent) is left to the test
        while ((intent = shadowOf(app).peekNextStartedActivity()) != null && intent.getComponent() != null
                && intent.getComponent().getPackageName().equals(app.getPackageName())) {
            shadowOf(app).getNextStartedActivity();
            ShadowActivity.IntentForResult forResult = nextForResult(intent);
            // The activity on top at this moment becomes the caller that gets the result.
            open(intent, top(), forResult != null ? forResult.requestCode : -1);
        }
        // Starts are handled before stops, so a start and a stop of one service in the same step
        // leave it destroyed.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            startService(intent);
        }
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            stopService(intent.getComponent().getClassName());
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
            if (shadowOf(controller.get()).isStoppedBySelf()) {
                services.remove(controller);
                controller.destroy();
            }
        }
        // The result reaches the caller before the finished activity is torn down.
        for (Screen screen : new ArrayList<>(screens)) {
            Activity activity = screen.controller.get();
            if (activity.isFinishing()) {
                screens.remove(screen);
                if (screen.caller != null && screen.requestCode >= 0) {
                    ShadowActivity shadow = shadowOf(activity);
                    shadowOf(screen.caller).callOnActivityResult(screen.requestCode, shadow.getResultCode(), shadow.getResultIntent());
                }
                screen.controller.pause().stop().destroy();
            }
        }
        // This runs what the results and lifecycle calls posted, without advancing the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Closes every activity and stops every service, as when the app's process ends.
     */
    public void shutdown() {
        // Screens close top first, in reverse order of opening.
        for (int i = screens.size() - 1; i >= 0; i--) {
            screens.get(i).controller.pause().stop().destroy();
        }
        screens.clear();
        for (ServiceController<? extends Service> controller : services) {
            controller.destroy();
        }
        services.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ShadowActivity.IntentForResult nextForResult(Intent intent) {
        Activity top = top();
        if (top == null) {
            return null;
        }
        ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
        // The record is matched by reference, so this relies on both queues holding the same
        // Intent object.
        return forResult != null && forResult.intent == intent ? shadowOf(top).getNextStartedActivityForResult() : null;
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        // Services are told apart by class name, with at most one controller per class.
        String name = intent.getComponent().getClassName();
        for (ServiceController<? extends Service> controller : services) {
            if (controller.get().getClass().getName().equals(name)) {
                // A service already running gets another start command without being created
                // again; flags 0 and startId 1 are used every time.
                controller.withIntent(intent).startCommand(0, 1);
                return;
            }
        }
        try {
            Class<? extends Service> type = (Class<? extends Service>) Class.forName(name);
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            services.add(controller);
            controller.startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Stopping a service that is not running does nothing.
     */
    private void stopService(String name) {
        for (ServiceController<? extends Service> controller : new ArrayList<>(services)) {
            if (controller.get().getClass().getName().equals(name)) {
                services.remove(controller);
                controller.destroy();
            }
        }
    }
}

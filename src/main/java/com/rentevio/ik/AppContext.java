package com.rentevio.ik;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;

import com.rentevio.ik.net.ServerEntry;
import com.rentevio.reg.Reg;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide state of the module: the application, its folder and settings, and the session with
 * the PC. init must run first, from Application.onCreate.
 */
public final class AppContext {
    /**
     * UDP port the PC answers discovery on.
     */
    public static final int PORT = 37371;
    /**
     * Read at each connect, so a change reaches only sessions made afterwards.
     */
    public static int commandPort = 37372;
    public static int filePort = 37373;
    public static boolean legacyDevice;
    public static int appNameResId;

    private static Application application;
    private static String appName;
    private static boolean debugMode;
    private static Handler handler;
    private static volatile ClientSession session;
    /**
     * Copy-on-write lists let callbacks and observers add or remove themselves while being told.
     */
    private static final List<SessionCallback> sessionCallbacks = new CopyOnWriteArrayList<>();
    private static final List<StateObserver> stateObservers = new CopyOnWriteArrayList<>();

    private AppContext() {
    }

    public static void init(Application app, String name, boolean debug) {
        // Must run before any other member is used: the handler and the preferences name are set
        // only here.
        application = app;
        appName = name;
        debugMode = debug;
        handler = new Handler(Looper.getMainLooper());
    }

    public static Application getApplication() {
        return application;
    }

    public static Context getContext() {
        return application;
    }

    public static Handler getHandler() {
        return handler;
    }

    public static SharedPreferences getPreferences() {
        // The preferences file is named after the app name given to init.
        return application.getSharedPreferences(appName, Context.MODE_PRIVATE);
    }

    /**
     * The app's folder on shared storage, made on first use.
     */
    public static File getAppDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), appName);
        if (!dir.isDirectory()) {
            dir.mkdirs();
        }
        return dir;
    }

    public static boolean isDebugMode() {
        return debugMode;
    }

    public static boolean isAuthorized() {
        return Reg.isRegistered(application);
    }

    public static ClientSession getSession() {
        return session;
    }

    /**
     * Replaces the session with a new one to the given server and starts connecting it.
     */
    public static ClientSession connect(ServerEntry server) {
        // The old session is closed before the new one replaces it.
        ClientSession old = session;
        if (old != null) {
            old.disconnect();
        }
        ClientSession created = new ClientSession(server);
        session = created;
        // Callbacks hear of the new session before it starts connecting, so they can set its
        // listeners before any state change.
        for (SessionCallback callback : sessionCallbacks) {
            callback.onSessionCreated(created);
        }
        created.connect();
        return created;
    }

    public static void addSessionCallback(SessionCallback callback) {
        sessionCallbacks.add(callback);
    }

    public static void removeSessionCallback(SessionCallback callback) {
        sessionCallbacks.remove(callback);
    }

    public static void addStateObserver(StateObserver observer) {
        stateObservers.add(observer);
    }

    public static void removeStateObserver(StateObserver observer) {
        stateObservers.remove(observer);
    }

    /**
     * Tells the observers, on the main thread, that the session connected, disconnected or changed
     * a state.
     */
    static void notifyStateChanged(final ClientSession changed) {
        // Posted, so observers run on the main thread and read the session's state when they run,
        // not when it changed. The session passed may be an old one that just closed rather than
        // getSession().
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (StateObserver observer : stateObservers) {
                    observer.onStateChanged(changed);
                }
            }
        });
    }

    public interface SessionCallback {
        void onSessionCreated(ClientSession session);
    }

    public interface StateObserver {
        void onStateChanged(ClientSession session);
    }
}

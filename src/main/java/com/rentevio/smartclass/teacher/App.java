/*
 * Application class that configures the shared AppContext at startup, keeps a device UUID
 * persisted in a file, and holds one static connection to StudentService. The remote service
 * arrives asynchronously: bindRemoteService starts the bind, and getRemoteService returns null
 * until onServiceConnected stores the binder. ExternalControl is started and stopped through a
 * pair of package-level methods that keep at most one instance.
 */
package com.rentevio.smartclass.teacher;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.widget.Toast;

import com.rentevio.common.util.FileUtils;
import com.rentevio.common.util.LogHelper;
import com.rentevio.common.util.ResourceUtils;
import com.rentevio.ik.AppContext;
import com.rentevio.ik.ClientSession;
import com.rentevio.njodin.teacher.R;
import com.rentevio.reg.Reg;

import java.io.File;
import java.util.UUID;

public class App extends Application {

    private ExternalControl externalControl;
    private static String deviceUuid;
    /**
     * Static, so every bind reuses one connection and its stored service is shared by all callers.
     */
    private static final RemoteServiceConnection serviceConnection = new RemoteServiceConnection();

    public static App getInstance() {
        return (App) AppContext.getApplication();
    }

    public static File getAppDir() {
        return AppContext.getAppDir();
    }

    public static Handler getHandler() {
        return AppContext.getHandler();
    }

    public static SharedPreferences getPreferences() {
        return AppContext.getPreferences();
    }

    public static boolean isDebugMode() {
        return AppContext.isDebugMode();
    }

    /**
     * Lazily loads the UUID once per process. Text from the uuid file is parsed and reformatted by
     * UUID.fromString, so a valid uppercase value comes back lowercase. A missing or malformed
     * file throws, and a fresh random UUID is generated and written back so later launches reuse
     * it.
     */
    public static String getDeviceUuid() {
        if (deviceUuid == null) {
            String uuidString = FileUtils.readText(com.rentevio.smartclass.teacher.util.FileUtils.uuidFile);
            try {
                deviceUuid = UUID.fromString(uuidString).toString();
            } catch (Exception e) {
                e.printStackTrace();
                deviceUuid = UUID.randomUUID().toString();
                FileUtils.writeBytes(com.rentevio.smartclass.teacher.util.FileUtils.uuidFile, deviceUuid.getBytes());
            }
        }
        return deviceUuid;
    }

    /**
     * Writes nothing until getDeviceUuid has loaded or created a value.
     */
    public static void saveDeviceUuid() {
        if (deviceUuid != null) {
            FileUtils.writeBytes(com.rentevio.smartclass.teacher.util.FileUtils.uuidFile, deviceUuid.getBytes());
        }
    }

    public static RemoteService getRemoteService() {
        return serviceConnection.service;
    }

    public static void bindRemoteService() {
        // Binding only happens while no service has been stored yet.
        if (getRemoteService() == null) {
            Context context = App.getInstance();
            context.bindService(new Intent(context, StudentService.class), serviceConnection, BIND_AUTO_CREATE);
        }
    }

    void startExternalControl() {
        // External control is never started in debug mode, and only one instance runs until
        // stopExternalControl clears it.
        if (!AppContext.isDebugMode()) {
            if (externalControl == null) {
                externalControl = new ExternalControl();
                externalControl.start(this);
            }
        }
    }

    void stopExternalControl() {
        if (externalControl != null) {
            externalControl.stop(this);
            externalControl = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        Reg.setProductModel("M3000");

        AppContext.init(this, "EasyClass", true);
        AppContext.commandPort = 37372;
        AppContext.filePort = 37373;
        // Only this exact model string marks the device as legacy.
        if ("G13C".equals(Build.MODEL)) {
            AppContext.legacyDevice = true;
        }
        if (!"".isEmpty()) {
            AppContext.appNameResId = ResourceUtils.getResourceId(this, "", "string");
        }

        LogHelper logHelper = LogHelper.getInstance();
        logHelper.init(this);
        // Logs go to a Logs folder inside the app directory, which is resolved after
        // AppContext.init.
        logHelper.setLogDir(new File(getAppDir(), "Logs"));
    }

    private static class RemoteServiceConnection implements ServiceConnection {

        private RemoteService service;

        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast only succeeds for an in-process binder, so StudentService must return a
            // RemoteService object from onBind.
            service = (RemoteService) binder;
            ClientSession session = AppContext.getSession();
            if (session != null) {
                // A startup file is opened as soon as the service arrives, but only when a session
                // exists and is ready.
                if (session.isReady()) {
                    String startupPath = session.getStartupPath();
                    if (startupPath != null) {
                        service.openFile(startupPath);
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing the reference lets the next bindRemoteService call bind again.
            service = null;
            Toast.makeText(App.getInstance(), R.string.remote_service_disconnected, Toast.LENGTH_SHORT).show();
        }
    }
}

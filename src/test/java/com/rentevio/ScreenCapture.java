package com.rentevio;

import android.content.Intent;
import android.media.projection.IMediaProjection;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.IInterface;

import java.lang.reflect.Proxy;

/**
 * The result of the system's screen capture consent, as the device hands it back when the user
 * agrees: it carries a projection that allows everything.
 */
public final class ScreenCapture {
    private ScreenCapture() {
    }

    public static Intent granted() {
        // queryLocalInterface hands back the proxy, so the binder is taken as an in-process object
        // and its calls never cross a parcel.
        Binder binder = new Binder() {
            private final IInterface projection = (IInterface) Proxy.newProxyInstance(IMediaProjection.class.getClassLoader(),
                    new Class<?>[]{IMediaProjection.class}, (proxy, method, args) -> {
                        // Every call is answered by its return type: asBinder gives this Binder,
                        // since a lambda's this is the enclosing instance; boolean gives true, int
                        // and long give 0, and anything else gives null.
                        Class<?> type = method.getReturnType();
                        if (method.getName().equals("asBinder")) {
                            return this;
                        } else if (type == boolean.class) {
                            return true;
                        } else if (type == int.class) {
                            return 0;
                        } else if (type == long.class) {
                            return 0L;
                        }
                        return null;
                    });

            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return projection;
            }
        };
        Intent data = new Intent();
        data.putExtra(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return data;
    }
}

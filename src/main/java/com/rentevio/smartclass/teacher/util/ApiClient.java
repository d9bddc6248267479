package com.rentevio.smartclass.teacher.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import b.e;
import b.l;
import b.m;
import b.s;
import b.v;

import com.rentevio.smartclass.teacher.App;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Lazily created singleton holding the HTTP client, the cookie jar and the saved login session.
 */
public final class ApiClient {
    public interface ResultListener {
        void onSuccess(e call, String response);

        void onFailure(e call, String status);
    }

    private static ApiClient instance;

    public static ApiClient getInstance() {
        // Double-checked locking; the field is not volatile, so the outer check relies on the
        // constructor's writes being visible to other threads.
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) instance = new ApiClient();
            }
        }
        return instance;
    }

    final Handler mainHandler;

    private final SessionStore sessionStore;
    private final v httpClient;
    private final CookieStore cookieStore;

    private ApiClient() {
        mainHandler = App.getHandler();
        sessionStore = new SessionStore(App.getPreferences());
        cookieStore = new CookieStore();
        // Sets the two timeouts at 10 and 15 seconds and installs the in-memory cookie store, so
        // cookies are lost when the process ends.
        httpClient = new v.a_2().a(10, TimeUnit.SECONDS)
                .b(15, TimeUnit.SECONDS)
                .a(cookieStore)
                .a();
    }

    public String getAlias() {
        return sessionStore.get("alias");
    }

    public String getPhoto() {
        return sessionStore.get("photo");
    }

    public String getUserId() {
        return sessionStore.get("userID");
    }

    public String getClassId() {
        return sessionStore.get("classID");
    }

    public String getClassName() {
        return sessionStore.get("className");
    }

    public String getSchoolId() {
        return sessionStore.get("schoolID");
    }

    public String getSchoolName() {
        return sessionStore.get("schoolName");
    }

    public v getHttpClient() {
        return httpClient;
    }

    /**
     * Read-only view of the session saved as a JSON string map under "smartclass_session"; getters
     * return null when that key or the whole session is absent.
     */
    private static class SessionStore {
        private final SharedPreferences prefs;
        private final HashMap<String, String> session;

        SessionStore(SharedPreferences prefs) {
            this.prefs = prefs;
            String json = prefs.getString("smartclass_session", null);
            if (json != null) {
                Type type = new com.b.a.c.a_2<HashMap<String, String>>(){}.b();
                session = (HashMap) new com.b.a.e().a(json, type);
            } else {
                session = new HashMap<>();
            }
        }

        String get(String key) {
            return session.get(key);
        }
    }

    /**
     * Keeps cookies in memory keyed by url.f(); a later response for the same key replaces the
     * earlier list.
     */
    private static class CookieStore implements m {
        private final HashMap<String, List<l>> cookies;

        CookieStore() {
            cookies = new HashMap<>();
        }

        @Override
        public List<l> a(s url) {
            List<l> list = cookies.get(url.f());
            // An unknown key returns a fresh empty list, never null.
            if (list == null) list = new ArrayList<>();
            return list;
        }

        @Override
        public void a(s url, List<l> list) {
            Log.e(url.toString(), "Set-Cookie");
            if (list != null) {
                // only the count is logged, cookie values stay out of the log
                Log.e("-->", String.valueOf(list.size()));
            }
            cookies.put(url.f(), list);
        }
    }
}

/*
 * Holds the app's single HTTP client and the signed-in user's session values. getInstance builds
 * one ApiClient on first use. Its constructor loads the saved session JSON from preferences and
 * creates an OkHttp client with timeouts and an in-memory cookie jar. enqueue runs requests
 * asynchronously and posts the outcome to the main handler, while the session getters read from
 * the map loaded at construction.
 */
package com.rentevio.smartclass.teacher.util;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentevio.smartclass.teacher.App;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiClient {
    public interface ResultListener {
        void onSuccess(Call call, String response);

        void onFailure(Call call, String status);
    }

    private static ApiClient instance;

    /**
     * The synchronized block with a second null check keeps two threads that both pass the first
     * check from each building a client.
     */
    public static ApiClient getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) instance = new ApiClient();
            }
        }
        return instance;
    }

    /**
     * enqueue posts every listener call through this handler.
     */
    final Handler mainHandler;

    private final SessionStore sessionStore;
    private final OkHttpClient httpClient;
    private final CookieStore cookieStore;

    private ApiClient() {
        mainHandler = App.getHandler();
        sessionStore = new SessionStore(App.getPreferences());
        cookieStore = new CookieStore();
        // 10 s to connect and 15 s per read; every request made through this client shares the
        // same cookie store.
        httpClient = new OkHttpClient.Builder().connectTimeout(10, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .cookieJar(cookieStore)
                .build();
    }

    /**
     * Each getter returns null when the key is absent or no session was saved.
     */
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

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    /**
     * Sends the request and hands the result to the listener on the main thread.
     */
    public Call enqueue(Request request, final ResultListener listener) {
        Call call = httpClient.newCall(request);
        call.enqueue(new Callback() {
            @Override
            public void onResponse(final Call call, Response response) throws IOException {
                final ResponseBody body = response.body();
                // The body is read to a string on OkHttp's callback thread before posting; an
                // absent body becomes an empty string. Every HTTP status, including error codes,
                // goes to onSuccess.
                final String r = body != null ? body.string() : "";
                Log.i("response", r);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            listener.onSuccess(call, r);
                        }
                    }
                });
            }

            @Override
            public void onFailure(final Call call, IOException e) {
                e.printStackTrace();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (listener != null) {
                            // Network failures always pass a null status to the listener.
                            listener.onFailure(call, null);
                        }
                    }
                });
            }
        });
        return call;
    }

    private static class SessionStore {
        private final SharedPreferences prefs;
        private final HashMap<String, String> session;

        SessionStore(SharedPreferences prefs) {
            this.prefs = prefs;
            // Read once at construction; with no saved JSON the session is an empty map, and Gson
            // maps a saved JSON object to string keys and values.
            String json = prefs.getString("smartclass_session", null);
            if (json != null) {
                Type type = new TypeToken<HashMap<String, String>>(){}.getType();
                session = new Gson().fromJson(json, type);
            } else {
                session = new HashMap<>();
            }
        }

        String get(String key) {
            return session.get(key);
        }
    }

    /**
     * Keeps cookies in memory keyed by url.host(); a later response for the same key replaces the
     * earlier list.
     */
    private static class CookieStore implements CookieJar {
        private final HashMap<String, List<Cookie>> cookies;

        CookieStore() {
            cookies = new HashMap<>();
        }

        @Override
        public synchronized List<Cookie> loadForRequest(HttpUrl url) {
            // Looks cookies up by host alone and returns an empty list when none are stored.
            List<Cookie> list = cookies.get(url.host());
            if (list == null) list = new ArrayList<>();
            return list;
        }

        @Override
        public synchronized void saveFromResponse(HttpUrl url, List<Cookie> list) {
            Log.e(url.toString(), "Set-Cookie");
            if (list != null) {
                // only the count is logged, cookie values stay out of the log
                Log.e("-->", String.valueOf(list.size()));
            }
            // The new list replaces any earlier one for the host; a stored null later reads back
            // as an empty list.
            cookies.put(url.host(), list);
        }
    }
}

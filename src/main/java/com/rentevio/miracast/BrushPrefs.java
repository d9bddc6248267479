/*
 * Stores the drawing brush's size and colour across sessions. All values sit in one in-memory
 * string map, loaded once from default shared preferences as a JSON object under a single key.
 * Setters change only that map. save() writes the whole map back, so a caller chains setSize or
 * setColor with save() to persist. Reads parse the stored string and fall back to a default.
 */
package com.rentevio.miracast;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.rentevio.smartclass.teacher.App;

import java.lang.reflect.Type;
import java.util.HashMap;

final class BrushPrefs {

    private final PrefsStore store;

    /**
     * Returns the default when the key is missing, empty or not an integer; for example a stored
     * "abc" prints a stack trace and size() returns 3.
     */
    private int readInt(String key, int defValue) {
        String value = store.getValue(key);
        if (value != null && value.length() > 0) {
            try {
                defValue = Integer.parseInt(value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    private BrushPrefs() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(App.getInstance());
        store = new PrefsStore(preferences);
    }

    private static BrushPrefs instance;

    /**
     * Lazily creates the single instance under a class lock; the constructor reads the
     * application's default preferences through App.getInstance().
     */
    public static BrushPrefs getInstance() {
        if (instance == null) {
            synchronized (BrushPrefs.class) {
                if (instance == null) {
                    instance = new BrushPrefs();
                }
            }
        }
        return instance;
    }

    /**
     * Only stages the value in the cache; nothing is persisted until save() is called.
     */
    public BrushPrefs setSize(int size) {
        store.putValue("brush_size", String.valueOf(size));
        return this;
    }

    public BrushPrefs setColor(int color) {
        store.putValue("brush_color", String.valueOf(color));
        return this;
    }

    /**
     * Serialises the entire cache, including keys these methods do not use, and applies it
     * asynchronously.
     */
    public void save() {
        store.flush();
    }

    public int size() {
        return readInt("brush_size", 3);
    }

    public int color() {
        return readInt("brush_color", Color.RED);
    }

    private static class PrefsStore {
        private final SharedPreferences prefs;
        private final HashMap<String, String> cache;

        /**
         * A missing preference gives an empty map, so every getter then returns its default.
         */
        PrefsStore(SharedPreferences prefs) {
            this.prefs = prefs;
            String value = prefs.getString("session_prefs", null);
            if (value != null) {
                Type type = new TypeToken<HashMap<String, String>>() {
                }.getType();
                cache = new Gson().fromJson(value, type);
            } else {
                cache = new HashMap<>();
            }
        }

        PrefsStore putValue(String key, String value) {
            cache.put(key, value);
            return this;
        }

        String getValue(String key) {
            return cache.get(key);
        }

        void flush() {
            synchronized (this) {
                prefs.edit().putString("session_prefs", new Gson().toJson(cache)).apply();
            }
        }
    }
}

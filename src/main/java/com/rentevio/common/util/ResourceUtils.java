/*
 * Small resource and formatting helpers: resource lookup by name, tinted drawables, resource Uris,
 * clock-style durations and timestamp suffixes.
 */
package com.rentevio.common.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import androidx.core.graphics.drawable.DrawableCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public final class ResourceUtils {
	private static final SimpleDateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH-mm-ss");

	/**
	 * getIdentifier returns 0 when no resource of that name and type exists in this package.
	 */
	public static int getResourceId(Context context, String name, String type) {
		context = context.getApplicationContext();
		Resources res = context.getResources();
		return res.getIdentifier(name, type, context.getPackageName());
	}

	public static Drawable getTintedDrawable(Context context, int drawableResId, int tintResId) {
		Resources res = context.getResources();
		Drawable drawable = res.getDrawable(drawableResId);
		// mutate gives the wrapped drawable its own state so the tint does not change other uses
		// of the same resource.
		drawable = DrawableCompat.wrap(drawable).mutate();
		DrawableCompat.setTintList(drawable, res.getColorStateList(tintResId));
		return drawable;
	}

	/**
	 * 获取资源Uri
	 */
	public static Uri getResourceUri(Context context, final int resId) {
		context = context.getApplicationContext();
		return Uri.parse("android.resource://" + context.getPackageName() + "/" + resId);
	}

	/**
	 * Takes milliseconds and drops the part below one second. 3725000 gives 3725 s, shown as
	 * 01:02:05; 65000 gives 01:05 with no hour field.
	 */
	public static String formatDuration(long duration) {
		int seconds = (int) (duration / 1000);
		int secs = seconds % 60;
		int mins = (seconds / 60) % 60;
		int hours = seconds / 3600;
		if (hours > 0) {
			return String.format(Locale.US, "%02d:%02d:%02d", hours, mins, secs);
		}
		return String.format(Locale.US, "%02d:%02d", mins, secs);
	}

	public static String appendTimestamp(String name) {
		if (name != null) {
			// The timestamp is appended with no separator; a null name yields the timestamp alone.
			return name + timestampFormat.format(Calendar.getInstance().getTime());
		}
		return timestampFormat.format(Calendar.getInstance().getTime());
	}
}

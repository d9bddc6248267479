/*
 * Finds and launches the device's home-screen activity and reports package and foreground state
 * through PackageManager and ActivityManager. goHome relies on getHomeComponent, which prefers the
 * user's chosen home app and otherwise takes the first one the system resolves.
 */
package com.rentevio.common.util;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.ArrayList;
import java.util.List;

public final class HomeUtils {

	/**
	 * getPreferredActivities fills filters and activities as parallel lists, so index i of one
	 * matches index i of the other; the first filter declaring both MAIN and HOME wins.
	 */
	public static ComponentName getHomeComponent(Context context) {
		ArrayList<IntentFilter> filters = new ArrayList<IntentFilter>();
		ArrayList<ComponentName> activities = new ArrayList<ComponentName>();
		
		final PackageManager pm = context.getPackageManager();
		// 获取所有首选Activity，从中找出HOME
		pm.getPreferredActivities(filters, activities, null);

		for (int i = 0; i < activities.size(); i++) {
			IntentFilter f = filters.get(i);
			if (f.hasAction(Intent.ACTION_MAIN) && f.hasCategory(Intent.CATEGORY_HOME)) {
				return activities.get(i);
			}
		}

		Intent intent = new Intent(Intent.ACTION_MAIN, null);
		intent.addCategory(Intent.CATEGORY_HOME);

		// 没有首选HOME时取查询到的第一个HOME
		List<ResolveInfo> rList = pm.queryIntentActivities(intent, 0);
		ComponentName cn = null;
		// With no preferred home and no resolvable one, the result is null and goHome does
		// nothing.
		if (rList != null && rList.size() > 0) {
			ResolveInfo ri = rList.get(0);
			cn = new ComponentName(ri.activityInfo.applicationInfo.packageName, ri.activityInfo.name);
		}
		return cn;
	}
	
	/**
	 * 检查指定包名的应用是否已安装
	 */
	public static boolean isPackageInstalled(Context context, String packageName) {
		boolean installed = false;
		try {
			// getPackageInfo throws for an unknown package, which leaves installed false.
			context.getPackageManager().getPackageInfo(packageName, 0);
			installed = true;
		} catch (Exception e) {
		}
		return installed;
	}

	public static void goHome(Context context) {
		ComponentName cn = getHomeComponent(context);
		if (cn != null) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setComponent(cn);
			// NEW_TASK lets this start from a context that is not an Activity.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			try {
				context.startActivity(intent);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * 判断本应用是否已经位于最前端：<br/>
	 *
	 * @return false为位于后台<br/>
	 * true为位于前台
	 */
	public static boolean isAppInForeground(Context context) {
		Context appContext = context.getApplicationContext();
		ActivityManager activityManager = (ActivityManager) appContext.getSystemService(Context.ACTIVITY_SERVICE);
		if (activityManager != null) {
			List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
			if (appProcesses != null) {
				String packageName = appContext.getPackageName();
				for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
					// Only the process whose name equals the package name counts, so other
					// processes of the app with different names are ignored.
					if (appProcess.processName.equals(packageName) && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						return true;
					}
				}
			}
		}
		return false;
	}
}

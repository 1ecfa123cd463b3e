/*
 * Finds the process ID of a running process whose name matches exactly, by scanning the activity
 * manager's list of running app processes.
 */
package com.mivezo.gugugu.Db;

import android.app.ActivityManager;
import android.content.Context;

import java.util.List;

public class killProcress {

	public static int getCurProcessName(Context context, String processName) {
		ActivityManager mActivityManager = null;
		try {
			if (context != null) {
				mActivityManager = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
			}
			if (mActivityManager != null) {
				android.os.Process.myPid();
				List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = mActivityManager
						.getRunningAppProcesses();
				for (ActivityManager.RunningAppProcessInfo appProcess : runningAppProcessInfo) {
					if (appProcess.processName.equals(processName)) {
						return appProcess.pid;
					}
				}
			}
		} catch (Throwable e) {
		}
		// Zero means no name matched, the context or service was null, or an exception was
		// swallowed by the catch above.
		return 0;
	}
}

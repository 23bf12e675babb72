package com.obmevio.android.utility;

import android.Manifest;
import android.app.Activity;
import android.app.Fragment;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

public class SystemUtils {

	/** True when there is at least one result and every one is granted. */
	public static boolean isAllGranted(int[] grantResults) {
		if (grantResults == null || grantResults.length == 0) {
			return false;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

	/**
	 * True when the screen-recording permissions are held: RECORD_AUDIO, and WRITE_EXTERNAL_STORAGE
	 * below Android Q. Otherwise asks for the missing ones through the fragment, so the answer
	 * arrives at its onRequestPermissionsResult with requestCode, and returns false.
	 */
	public static boolean checkPermissions(Activity activity, Fragment fragment, int requestCode) {
		String[] needed = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
				? new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE }
				: new String[] { Manifest.permission.RECORD_AUDIO };
		List<String> missing = new ArrayList<>();
		for (String permission : needed) {
			if (activity.checkPermission(permission, Process.myPid(), Process.myUid()) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		if (missing.isEmpty()) {
			return true;
		}
		// Below Android M permissions are granted at install, so this is only reached on M and up.
		fragment.requestPermissions(missing.toArray(new String[0]), requestCode);
		return false;
	}
}

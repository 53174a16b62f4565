/*
 * Wraps Android runtime-permission checks and requests. hasPermission treats any device below
 * Android M as granted. isDeclaredInManifest reads the package's requested permissions, and
 * requestPermissionIfNeeded asks the application for a permission only when the manifest declares
 * it.
 */
package com.torrazo.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.IntRange;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.torrazo.core.CoreApplication;

//support M
public class PermissionUtils {
	public static boolean hasPermission(@NonNull Context context, @NonNull String permission) {
		return Build.VERSION.SDK_INT<Build.VERSION_CODES.M
				||
				ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
	}

	public static void requestPermissions(@NonNull Activity activity, @NonNull String[] permissions, @IntRange(from = 0) int reqCode) {
		// The activity is made visible before the system permission request is issued.
		activity.setVisible(true);
		ActivityCompat.requestPermissions(activity, permissions, reqCode);
	}

	/**
	 * check if permission declared in manifest file
	 */
	public static boolean isDeclaredInManifest(String requestPermission) {
		boolean declared = false;
		String[] permissions = null;

		PackageInfo info = null;
		try {
			// If the package lookup fails, the error is logged and the method goes on to return
			// false.
			info = CoreApplication.getInstance().getApplicationContext().getPackageManager().getPackageInfo(CoreApplication.getInstance().getApplicationContext().getPackageName(), PackageManager.GET_PERMISSIONS);
		} catch (PackageManager.NameNotFoundException e) {
			Logger.getInstance().error("No permission found in Manifest file " + e.getMessage());
		}

		if (info != null) {
			permissions = info.requestedPermissions;
		}

		// requestedPermissions is null when the manifest declares no permissions
		if (permissions == null) {
			return false;
		}

		for (String permission: permissions) {
			// Matching ignores case, and the first match ends the scan.
			if (permission.equalsIgnoreCase(requestPermission))
			{
				declared = true;
				break;
			}
		}

		return declared;
	}


	public static boolean requestPermissionIfNeeded(String permission) {
		boolean ok = true;
		// An undeclared permission is reported as true without any request being made.
		if (PermissionUtils.isDeclaredInManifest(permission))
			ok = CoreApplication.getInstance().requestPermission(permission);

		return ok;
	}
}

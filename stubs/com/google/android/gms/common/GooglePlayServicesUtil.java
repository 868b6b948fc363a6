package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;

/**
 * Stand-in for Play services' availability check (not the real library): the services are
 * always reported available.
 */
public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	/**
	 * Always false in this stub; the real method returns true for errors the user can fix.
	 */
	public static boolean isUserRecoverableError(int status) {
		return false;
	}

	public static Dialog getErrorDialog(int status, Activity activity, int requestCode) {
		return new Dialog(activity);
	}
}

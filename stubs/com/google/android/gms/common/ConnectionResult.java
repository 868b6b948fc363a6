package com.google.android.gms.common;

/**
 * Stand-in for Play services' status codes (not the real library).
 */
public class ConnectionResult {
	public static final int SUCCESS = 0;
}

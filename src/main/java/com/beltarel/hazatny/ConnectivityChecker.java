/*
 * Keeps the last connectivity state heard in a static volatile flag, so any thread can read it
 * through isConnected.
 */
package com.beltarel.hazatny;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

/**
 * Declared in the manifest for CONNECTIVITY_CHANGE; keeps the last state it heard, connected
 * until told otherwise.
 */
public class ConnectivityChecker extends BroadcastReceiver
{
	private static volatile boolean connected = true;

	public static boolean isConnected()
	{
		return connected;
	}

	@Override
	public void onReceive ( Context context, Intent intent )
	{
		// A broadcast without EXTRA_NO_CONNECTIVITY counts as connected.
		connected = !intent.getBooleanExtra ( ConnectivityManager.EXTRA_NO_CONNECTIVITY, false );
	}
}

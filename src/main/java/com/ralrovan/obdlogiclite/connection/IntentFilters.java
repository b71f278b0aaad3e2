/*
 * Builds a single IntentFilter that matches Wi-Fi state, Wi-Fi network state and connectivity
 * broadcasts, so one receiver registration covers all three.
 */
package com.ralrovan.obdlogiclite.connection;

import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;

//***********************************************************************************************
class IntentFilters
//***********************************************************************************************
{
	/**
	 * The network changes that ConnectionService.ConnectionReceiver handles.
	 */
	static IntentFilter getFilters()
	{
		// The constructor's action is the first match and addAction adds the others; a broadcast
		// with any one of the three actions is delivered.
		IntentFilter filter = new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION);
		filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		return filter;
	}
}

/*
 * Hands bound clients a direct reference to the running ConnectionService, so they call its
 * methods in-process; onBind creates one binder per bind.
 */
package com.ralrovan.obdlogiclite.connection;

import android.os.Binder;

//***********************************************************************************************
public class ConnectionServiceBinder extends Binder
//***********************************************************************************************
{
	private final ConnectionService service;
	
	ConnectionServiceBinder(ConnectionService serviceReference)
	{
		service = serviceReference;
	}
	
	public ConnectionService getService()
	{
		return service;
	}
}

/*
 * Holds one known adapter record whose five fields match the devices table columns;
 * ConnectionManager compares all five to decide whether a connected adapter is already stored.
 */
package com.ralrovan.obdlogiclite.connection;

import com.ralrovan.obdlogiclite.main.App;

//***********************************************************************************************
class ObdDevice
//***********************************************************************************************
{
	int connection;
	String name;
	String description;
	String address;
	int port;
	
	ObdDevice(int connection, String name, String description, String address, int port)
	{
		try
		{
			this.connection = connection;
			this.port = port;
			this.name = name;
			this.description = description;
			this.address = address;
		}
		catch (Exception e)
		{
			App.e(e);
		}
	}
}

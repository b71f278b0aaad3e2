/*
 * Opens one link to an ELM-style OBD adapter over Wi-Fi or Bluetooth and runs an AT-command
 * handshake on it. A caller builds one instance per attempt with the connection type, then calls
 * connectOverWiFi or connectOverBluetooth. It gets the open socket back only if init passed;
 * otherwise it gets null, and getErrorMessage gives a string resource id or 0. During init the
 * atws reply becomes the name from getDeviceName, and the at@1 reply is written as a database row
 * unless the known-devices list holds an exact match.
 */
package com.ralrovan.obdlogiclite.connection;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.util.SparseArray;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.main.App;

import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;

//***********************************************************************************************
class ConnectionManager
//***********************************************************************************************
{
	/**
	 * String resource id set only when a connection is refused; it stays 0 for every other
	 * failure.
	 */
	private int error;
	private int connectionType;
	/**
	 * Adapter identification from the atws reply, empty until init reads it.
	 */
	private String name;
	
	/**
	 * Known devices from the caller, read only to skip duplicate inserts; rows inserted here are
	 * not added to it.
	 */
	private SparseArray<ObdDevice> devices;
	private Context context;
	/**
	 * Saved with each new device: the host name on Wi-Fi or the device address on Bluetooth.
	 */
	private String address;
	private Socket tcpSocket;
	private BluetoothSocket bluetoothSocket;
	private InetAddress ip;
	/**
	 * 35000 on Wi-Fi; left at 0 on Bluetooth, so Bluetooth rows store port 0.
	 */
	private int port;
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	public ConnectionManager(Context connectionContext, SparseArray<ObdDevice> databaseDevices, int type)
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		try
		{
			context = connectionContext;
			devices = databaseDevices;
			connectionType = type;
			error = 0;
			name = "";
			
			// Wi-Fi
			if (type == DBHelper.CONNECTION_WIFI)
			{
				// connectOverWiFi replaces this default with the DHCP gateway address before any
				// socket is opened, so only the port is kept.
				address = "192.168.0.10";
				ip = InetAddress.getByName(address);
				port = 35000;
				tcpSocket = null;
			}
			// Bluetooth
			else if (type == DBHelper.CONNECTION_BLUETOOTH)
			{
				bluetoothSocket = null;
				address = "";
			}
		}
		catch (Exception e)
		{
			App.e(e);
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	public BluetoothSocket connectOverBluetooth(BluetoothDevice device)
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		BluetoothSocket result = null;
		
		try
		{
			// A socket still connected from an earlier call is reused, and only the handshake is
			// repeated on it.
			if (bluetoothSocket == null || !bluetoothSocket.isConnected())
			{
				// Standard SerialPortServiceID
				UUID serialUUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
				// Get a BluetoothSocket to connect with the device
				bluetoothSocket = device.createInsecureRfcommSocketToServiceRecord(serialUUID);
				// Blocks until the connection is made or fails
				bluetoothSocket.connect();
				// The address is recorded only after connect returns, so a failed connect leaves
				// it empty.
				address = device.getAddress();
			}
			
			if (!bluetoothSocket.isConnected())
			{
				closeSocket();
			}
			else
			{
				Stream stream = new Stream(bluetoothSocket);
				// The socket is returned only after the full handshake; init closes it itself on
				// any failed step.
				if (init(stream)) result = bluetoothSocket;
			}
		}
		catch (ConnectException e)
		{
			App.d("++ ERROR 1 " + e.getMessage());
			// Only a refused connection sets an error message, so the other catch leaves error at
			// 0.
			error = R.string.messageConnectionRefused;
			closeSocket();
		}
		catch (Exception e)
		{
			App.d("++ ERROR 2 " + e.getMessage());
			closeSocket();
		}
		
		return result;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	public Socket connectOverWiFi()
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		Socket result = null;
		
		try
		{
			if (tcpSocket == null || !tcpSocket.isConnected())
			{
				// The adapter is taken to be the Wi-Fi gateway. Without DHCP info, null is
				// returned early and error stays unchanged.
				ip = getDeviceIpByGateway();
				if (ip == null) return result;
				// The constructor connects at once, so a refused connection shows up here as
				// ConnectException.
				tcpSocket = new Socket(ip, port);
				// getHostName may do a reverse lookup; its result is the address saved with the
				// device.
				address = ip.getHostName();
			}
			
			if (!tcpSocket.isConnected())
			{
				closeSocket();
			}
			else
			{
				// Keep-alive probes an idle link, so a silently lost adapter eventually shows up
				// as an error.
				tcpSocket.setKeepAlive(true);
				Stream stream = new Stream(tcpSocket);
				if (init(stream)) result = tcpSocket;
			}
		}
		catch (ConnectException e)
		{
			error = R.string.messageConnectionRefused;
			closeSocket();
		}
		catch (Exception e)
		{
			closeSocket();
		}
		
		return result;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private InetAddress getDeviceIpByGateway()
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Returns null if DHCP info is missing or the address conversion throws.
		InetAddress result = null;
		try
		{
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			DhcpInfo dhcpInfo = manager.getDhcpInfo();
			if (dhcpInfo != null)
			{
				byte[] bytes = new byte[4];
				bytes[0] = (byte) dhcpInfo.gateway;
				bytes[1] = (byte) (dhcpInfo.gateway >>> 8);
				bytes[2] = (byte) (dhcpInfo.gateway >>> 16);
				bytes[3] = (byte) (dhcpInfo.gateway >>> 24);
				result = InetAddress.getByAddress(bytes);
			}
		}
		catch (Exception e)
		{
			App.e(e);
		}
		return result;
	}
	
	int getErrorMessage()
	{
		return error;
	}
	
	String getDeviceName()
	{
		return name;
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private void checkAndSaveNewDevice(String description)
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		boolean isNew = true;
		int count = devices.size();
		// A device counts as known only if connection type, name, description, address and port
		// all match; one difference, such as a new address, makes it new.
		for (int index = 0; index < count; index++)
		{
			ObdDevice device = devices.get(devices.keyAt(index));
			if (device.connection == connectionType && device.name.equals(name) && device.description.equals(description) &&
			    device.address.equals(address) && device.port == port)
			{
				isNew = false;
				break;
			}
		}
		
		if (isNew)
		{
			SQLiteDatabase db = null;
			try
			{
				// The row is inserted with bound parameters. The in-memory list is not updated, so
				// only the database gains the row.
				DBHelper helper = new DBHelper(context);
				db = helper.getWritableDatabase();
				db.execSQL("insert into devices (connection, name, description, address, port) values (?, ?, ?, ?, ?)",
				           new Object[] {connectionType, name, description, address, port});
			}
			catch (Exception e)
			{
				App.e(e);
			}
			finally
			{
				if (db != null) db.close();
			}
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private void closeSocket()
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Each socket is closed and nulled so the next connect builds a fresh one. A close that
		// throws is logged and skips the remaining steps.
		try
		{
			if (tcpSocket != null)
			{
				tcpSocket.close();
				tcpSocket = null;
			}
			if (bluetoothSocket != null)
			{
				bluetoothSocket.close();
				bluetoothSocket = null;
			}
		}
		catch (Exception e)
		{
			App.e(e);
		}
	}
	
	//----------------------------------------------------------------------------------------------------------------------------------------------
	private boolean init(Stream stream)
	//----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Each step sends one AT command and checks the lowercased reply. The first mismatch
		// closes the socket and returns false. The order matters because echo is switched off
		// partway through.
		boolean result = false;
		// check ELM
		if (!stream.write("atws"))
		{
			closeSocket();
			return result;
		}
		else
		{
			String answer = stream.getAnswerInLowerCase();
			// With echo still on, the reply starts with the command itself, which is why both the
			// atwselm and elm prefixes are accepted and at least 7 characters are required.
			if (answer == null || answer.length() < 7 || (!answer.startsWith("atwselm") && !answer.startsWith("elm")))
			{
				closeSocket();
				return result;
			}
		}
		
		// The original-case reply minus an echoed atws becomes the name; for example, atwsXYZ is
		// stored as XYZ.
		String answer = stream.getAnswer();
		if (answer.startsWith("atws")) answer = answer.substring(4);
		name = answer;
		
		// Echo OFF
		stream.write("ate0");
		answer = stream.getAnswerInLowerCase();
		// This command may still be echoed, so ate0ok is accepted as well as ok.
		if (!answer.equals("ok") && !answer.equals("ate0ok"))
		{
			closeSocket();
			return result;
		}
		
		// Linefeed OFF
		stream.write("atl0");
		answer = stream.getAnswerInLowerCase();
		// atl0ok is accepted in case echo is still applied to this reply.
		if (!answer.equals("ok") && !answer.equals("atl0ok"))
		{
			closeSocket();
			return result;
		}
		
		// check adapter serial is accessible
		stream.write("at@1");
		answer = stream.getAnswerInLowerCase();
		// A reply under 5 characters, or one starting with unable or no data, gives no usable
		// identifier. Otherwise the original-case reply is the description matched against known
		// devices.
		if (answer.length() < 5 || answer.startsWith("unable") || answer.startsWith("no data"))
		{
			closeSocket();
			return result;
		}
		else
		{
			checkAndSaveNewDevice(stream.getAnswer());
		}
		
		// Protocol AUTO
		stream.write("atsp0");
		answer = stream.getAnswerInLowerCase();
		// From here on, only a bare ok passes, since echo is already off.
		if (!answer.equals("ok"))
		{
			closeSocket();
			return result;
		}
		
		// Headers ON
		stream.write("ath1");
		answer = stream.getAnswerInLowerCase();
		if (!answer.equals("ok"))
		{
			closeSocket();
		}
		else
		{
			// Success is reached only when every step passed, with headers on as the last one.
			result = true;
		}
		
		return result;
	}
}

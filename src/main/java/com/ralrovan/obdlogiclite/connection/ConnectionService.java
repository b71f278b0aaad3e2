/*
 * Keeps a link to an OBD adapter alive in the background and lets bound clients send commands over
 * it. Each start command resets the link and schedules two tasks on a two-thread pool.
 * CheckConnection runs every 3 seconds and reconnects through ConnectionManager. CheckCodes runs
 * every 8 seconds and refreshes the codes table unless that happened within a day. Status changes
 * are broadcast with the package name as the action. Clients bind through ConnectionServiceBinder,
 * call writeToSocket, then read getAnswer or getRawAnswer.
 */
package com.ralrovan.obdlogiclite.connection;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.util.SparseArray;

import com.ralrovan.obdlogiclite.R;
import com.ralrovan.obdlogiclite.db.DBHelper;
import com.ralrovan.obdlogiclite.internet.GetPage;
import com.ralrovan.obdlogiclite.main.App;
import com.ralrovan.obdlogiclite.main.Preferences;
import com.ralrovan.obdlogiclite.main.Time;

import java.net.Socket;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

//***********************************************************************************************
public class ConnectionService extends Service
//***********************************************************************************************
{
	/**
	 * Set while CheckConnection is making an attempt, so overlapping runs don't start a second
	 * connection; its finally block clears it.
	 */
	private boolean isConnecting;
	/**
	 * Set during writeToSocket; a caller that arrives while it is set gets false instead of
	 * waiting.
	 */
	private boolean isBusy;
	// 0 - from preferences, 1 - Wi-Fi, 2 - Bluetooth
	private int connectionType;
	
	/**
	 * writeToSocket uses only the socket that matches connectionType; CheckConnection replaces
	 * both.
	 */
	private Socket tcpSocket;
	private BluetoothSocket bluetoothSocket;
	
	private BluetoothAdapter adapter;
	
	/**
	 * Handles for the two repeating tasks, kept so they can be cancelled. CheckCodes also nulls
	 * updateCodes itself once the codes are stored.
	 */
	private ScheduledFuture<?> updateConnection;
	private ScheduledFuture<?> updateCodes;
	private ScheduledThreadPoolExecutor exec;
	
	/**
	 * Refreshed by checkWiFiConnection; CheckConnection reads it before trying TCP.
	 */
	private boolean isWiFiConnected;
	private ConnectivityManager manager;
	/**
	 * Known adapters, loaded once in onCreate and passed to every ConnectionManager for its
	 * duplicate check.
	 */
	private SparseArray<ObdDevice> devices;
	/**
	 * Reply to the last successful command with whitespace removed and letters lowercased; for
	 * example, 41 0C 1A F8 becomes 410c1af8.
	 */
	private String answer;
	/**
	 * Raw reply lines from Stream, kept as they are; an empty array before any command.
	 */
	private String[] rawAnswer;
	
	private SharedPreferences preferences;
	
	private ConnectionReceiver receiver;
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate()
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		App.d("**************     onCreate");
		
		// create the scheduledThreadPool with 2 threads
		super.onCreate();
		// Two threads let the codes download and a blocking connection attempt run at the same
		// time.
		exec = new ScheduledThreadPoolExecutor(2);
		
		devices = ObdDevices.getDevicesFromDb(this);
		
		// This must be set before onStartCommand, whose setConnectionType(0) reads the type from
		// it.
		preferences = getSharedPreferences(getString(R.string.appPreferences), Context.MODE_PRIVATE);
		
		// Null on devices without Bluetooth; CheckConnection treats that case as Bluetooth
		// disabled.
		adapter = BluetoothAdapter.getDefaultAdapter();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		App.d("**************     onStartCommand");
		
		// Link state is reset on every start command: an open link is closed, the link task of an
		// earlier start is cancelled, and connectionType is reloaded from preferences.
		closeAllSockets();
		bluetoothSocket = null;
		tcpSocket = null;
		
		if (updateConnection != null) updateConnection.cancel(true);
		updateConnection = null;
		
		isConnecting = false;
		isBusy = false;
		answer = "";
		rawAnswer = new String[0];
		
		setConnectionType(0);
		
		manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		// manager must be set before this call and before the receiver can fire, because both read
		// it.
		checkWiFiConnection();
		
		// A receiver from an earlier start is unregistered first, so only one receiver listens.
		if (receiver != null) unregisterReceiver(receiver);
		receiver = new ConnectionReceiver();
		registerReceiver(receiver, IntentFilters.getFilters());
		
		// updateConnection was just nulled, so a new link task is always scheduled here, with no
		// initial delay.
		if (updateConnection == null)
		{
			updateConnection = exec.scheduleAtFixedRate(new CheckConnection(), 0, 3, TimeUnit.SECONDS);
		}
		
		// The codes task is scheduled only if none exists, which means once per service lifetime,
		// or again after it cancelled itself on success.
		if (updateCodes == null)
		{
			updateCodes = exec.scheduleAtFixedRate(new CheckCodes(), 0, 8, TimeUnit.SECONDS);
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public IBinder onBind(Intent intent)
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// Each bind gets a new binder around this instance; clients reach the service through
		// getService.
		return new ConnectionServiceBinder(this);
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onDestroy()
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		try
		{
			if (updateConnection != null)
			{
				updateConnection.cancel(true);
				updateConnection = null;
			}
			if (updateCodes != null)
			{
				updateCodes.cancel(true);
				updateCodes = null;
			}
			
			if (exec != null)
			{
				// Tasks are cancelled with interruption first, then the pool is shut down so that
				// no further runs start.
				exec.shutdown();
				exec = null;
			}
			
			if (receiver != null)
			{
				unregisterReceiver(receiver);
			}
			
			closeAllSockets();
		}
		catch (Exception e)
		{
			App.e(e);
		}
		
		super.onDestroy();
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	public boolean writeToSocket(String cmd)
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		boolean result = false;
		
		// The busy check comes first, so a command sent while another is in flight fails at once.
		if (isBusy)
		{
			return result;
		}
		
		try
		{
			// A fresh Stream wraps the current socket on each call. If the active type has no
			// connected socket, or the type is neither Wi-Fi nor Bluetooth, false is returned.
			Stream stream = null;
			if (connectionType == DBHelper.CONNECTION_WIFI)
			{
				if (tcpSocket != null && tcpSocket.isConnected()) stream = new Stream(tcpSocket);
				else return result;
			}
			else if (connectionType == DBHelper.CONNECTION_BLUETOOTH)
			{
				if (bluetoothSocket != null && bluetoothSocket.isConnected()) stream = new Stream(bluetoothSocket);
				else return result;
			}
			
			isBusy = true;
			
			// A failed write returns false and keeps answer and rawAnswer from the previous
			// command, so callers must check the result before reading them.
			if (stream == null || !stream.write(cmd))
			{
				return result;
			}
			
			answer = stream.getAnswer().replaceAll("\\s", "").toLowerCase(Locale.US);
			rawAnswer = stream.getRawAnswer();
			
			result = true;
		}
		finally
		{
			// isBusy is cleared on every exit, including exceptions, which this method does not
			// catch.
			isBusy = false;
		}
		
		return result;
	}
	
	public String[] getRawAnswer()
	{
		return rawAnswer;
	}
	
	public String getAnswer()
	{
		return answer;
	}
	
	public boolean isBusy()
	{
		return isBusy;
	}
	
	public boolean isConnecting()
	{
		return isConnecting;
	}
	
	public void setConnectionType(int type)
	{
		// 0 reloads the type from preferences, defaulting to Bluetooth, and leaves the sockets
		// alone. Any other value switches the type only if it differs, and closes both sockets so
		// CheckConnection reconnects over the new transport.
		if (type == 0)
		{
			connectionType = preferences.getInt(Preferences.CONNECTION_TYPE, DBHelper.CONNECTION_BLUETOOTH);
		}
		else if (connectionType != type)
		{
			closeAllSockets();
			connectionType = type;
			isConnecting = false;
		}
	}
	
	public void closeAllSockets()
	{
		try
		{
			App.d("**************     closeAllSockets");
			// Nulling each field is how CheckConnection learns it must reconnect. A close that
			// throws is logged and skips the rest.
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
	
	//***********************************************************************************************
	private class CheckConnection implements Runnable
	//***********************************************************************************************
	{
		
		//-------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void run()
		//-------------------------------------------------------------------------------------------------------------------------------------------
		{
			try
			{
				if (connectionType == DBHelper.CONNECTION_WIFI)
				{
					// Without Wi-Fi, the status tells whether the radio is off or just not joined
					// to a network, and no connection is tried.
					if (!isWiFiConnected)
					{
						WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
						if (wifi.isWifiEnabled())
						{
							setStatus(R.string.messageNotConnected);
						}
						else
						{
							setStatus(R.string.messageWiFiDisabled);
						}
						return;
					}
					else if (!isConnecting && (tcpSocket == null || !tcpSocket.isConnected()))
					{
						// An attempt starts only if none is running and there is no connected TCP
						// socket. Inside this block, the local manager hides the service's
						// ConnectivityManager field.
						isConnecting = true;
						ConnectionManager manager = new ConnectionManager(getApplicationContext(), devices, connectionType);
						tcpSocket = manager.connectOverWiFi();
						if (tcpSocket == null)
						{
							// This is 0 unless the connection was refused.
							setStatus(manager.getErrorMessage());
						}
						else
						{
							setStatus(R.string.messageConnected, App.f("%s %s", getString(R.string.messageConnected), manager.getDeviceName()));
						}
					}
				}
				else if (connectionType == DBHelper.CONNECTION_BLUETOOTH)
				{
					// A missing adapter gives the same status as a disabled one.
					if (adapter == null || !adapter.isEnabled())
					{
						setStatus(R.string.messageBluetoothDisabled);
						return;
					}
					else if (!isConnecting && (bluetoothSocket == null || !bluetoothSocket.isConnected()) && !adapter.isDiscovering())
					{
						// No attempt is made while discovery runs, and discovery is cancelled
						// before each connect. Bonded devices with a null name are skipped.
						isConnecting = true;
						Set<BluetoothDevice> pairedDevices = adapter.getBondedDevices();
						if (!pairedDevices.isEmpty())
						{
							ArrayList<BluetoothDevice> listOBD = new ArrayList<>();
							ArrayList<BluetoothDevice> listOthers = new ArrayList<>();
							
							for (BluetoothDevice device : pairedDevices)
							{
								if (device == null) continue;
								
								String name = device.getName();
								if (name == null) continue;
								
								if (name.toLowerCase(Locale.US).contains("obd")) listOBD.add(device);
								else listOthers.add(device);
							}
							
							// devices with "obd" in the name are tried first
							if (!listOthers.isEmpty()) listOBD.addAll(listOthers);
							
							// Candidates are tried in turn, and each connect blocks this pool
							// thread. The loop stops at the first device that passes the
							// handshake, and each failure broadcasts messageUnavailable.
							for (BluetoothDevice device : listOBD)
							{
								App.d("------------------------------------- device " + device.getName() + " " + device.getAddress());
								setStatus(R.string.messageEstablishingPairedConnection);
								ConnectionManager manager = new ConnectionManager(getApplicationContext(), devices, connectionType);
								adapter.cancelDiscovery();
								bluetoothSocket = manager.connectOverBluetooth(device);
								if (bluetoothSocket == null)
								{
									setStatus(R.string.messageUnavailable);
								}
								else
								{
									setStatus(R.string.messageConnected, App.f("%s %s", getString(R.string.messageConnected), manager.getDeviceName()));
									break;
								}
							}
						}
						else
						{
							setStatus(R.string.messageNoPairedDevices);
						}
					}
				}
			}
			catch (Exception e)
			{
				App.e(e);
			}
			finally
			{
				// isConnecting is cleared on every exit, including the early returns, so the next
				// run can try again.
				isConnecting = false;
			}
		}
		
	}
	
	//***********************************************************************************************
	private class CheckCodes implements Runnable
	//***********************************************************************************************
	{
		@Override
		public void run()
		{
			SQLiteDatabase db = null;
			SQLiteStatement query = null;
			try
			{
				// codesUpdated holds Time.now() from the last successful refresh, with 0 meaning
				// never. A refresh is skipped within 24 * 60 * 60 = 86400 Time.now() units of it.
				int lastUpdate = preferences.getInt("codesUpdated", 0);
				if (lastUpdate != 0 && Time.now() - lastUpdate < 24 * 60 * 60)
				{
					return;
				}
				
				// The download runs synchronously on this pool thread. A missing or empty body, or
				// an empty array, leaves the table as it was.
				GetPage getPage = new GetPage(getApplication());
				getPage.setUrl("https://codes-server.example/api/codes.obd");
				getPage.getPage();
				String text = getPage.getAnswer();
				
				if (text == null || text.length() == 0)
				{
					return;
				}
				
				JSONArray array = new JSONArray(text);
				int length = array.length();
				if (length == 0)
				{
					return;
				}
				
				DBHelper helper = new DBHelper(getApplicationContext());
				db = helper.getWritableDatabase();
				// The delete and the inserts share one transaction, so any failure midway rolls
				// back and the old codes stay.
				db.beginTransactionNonExclusive();
				
				db.execSQL("delete from codes");
				// insert or ignore skips a row that breaks a table constraint instead of failing
				// the batch.
				String sql = "insert or ignore into codes (vendor, language, code, name, description) values (?, ?, ?, ?, ?)";
				query = db.compileStatement(sql);
				for (int index = 0; index < length; index++)
				{
					JSONObject code = array.getJSONObject(index);
					// Every row gets vendor 0 and language 1. c and n are required, so a missing
					// one aborts the whole refresh; d defaults to an empty string.
					query.bindLong(1, 0);
					query.bindLong(2, 1);
					query.bindString(3, code.getString("c"));
					query.bindString(4, code.getString("n"));
					query.bindString(5, code.has("d") ? code.getString("d") : "");
					query.executeInsert();
					query.clearBindings();
				}
				
				db.setTransactionSuccessful();
				// The timestamp is saved and this task cancels itself only after success;
				// endTransaction in the finally block then commits.
				preferences.edit().putInt("codesUpdated", Time.now()).apply();
				if (updateCodes != null)
				{
					updateCodes.cancel(true);
					updateCodes = null;
				}
				App.d("++++++++++++++++++++++++++++++ updated codes ++++++++++++++++++++++++++++++");
			}
			catch (Exception e)
			{
				App.e(e);
			}
			finally
			{
				try
				{
					// This runs on every path; endTransaction commits only if
					// setTransactionSuccessful was reached, and rolls back otherwise.
					if (query != null) query.close();
					if (db != null)
					{
						db.endTransaction();
						db.close();
					}
				}
				catch (Exception e)
				{
					App.e(e);
				}
			}
		}
	}
	
	//***********************************************************************************************
	class ConnectionReceiver extends BroadcastReceiver
	//***********************************************************************************************
	{
		
		//-------------------------------------------------------------------------------------------------------------------------------------------
		@Override
		public void onReceive(Context context, Intent intent)
		//-------------------------------------------------------------------------------------------------------------------------------------------
		{
			String action = intent.getAction();
			// Any Wi-Fi state, network state or connectivity change re-reads the active network.
			if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION) || action.equals(WifiManager.NETWORK_STATE_CHANGED_ACTION) || action
					.equals(ConnectivityManager.CONNECTIVITY_ACTION))
			{
				checkWiFiConnection();
				// The socket is closed and dropped when Wi-Fi goes down, so the next check starts a
				// fresh connection.
				if (connectionType == DBHelper.CONNECTION_WIFI && !isWiFiConnected && tcpSocket != null)
				{
					closeAllSockets();
				}
			}
		}
	}
	
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	private void setStatus(int code, String... args)
	//-----------------------------------------------------------------------------------------------------------------------------------------------
	{
		// The action is the package name, so receivers filter on it. id is a string resource id,
		// or 0 when a failed attempt had no message, and message carries only the first optional
		// argument.
		Intent intent = new Intent(getPackageName());
		try
		{
			if (args.length > 0)
			{
				intent.putExtra("message", args[0]);
			}
			intent.putExtra("id", code);
			intent.putExtra("connectionType", connectionType);
			sendBroadcast(intent);
		}
		catch (Exception e)
		{
			App.e(e);
		}
	}
	
	private void checkWiFiConnection()
	{
		// Wi-Fi counts as connected only when it is the active network and connected; if another
		// network is active, Wi-Fi reads as disconnected.
		NetworkInfo info = manager.getActiveNetworkInfo();
		isWiFiConnected = info != null && info.getType() == ConnectivityManager.TYPE_WIFI && info.isConnected();
	}
}

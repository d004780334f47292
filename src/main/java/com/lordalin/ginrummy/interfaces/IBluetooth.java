/*
 * Two-player Bluetooth link: start or close the service, scan or make the device discoverable,
 * connect to a chosen address through doDeviceClicked, then exchange text with sendMessage.
 * Results arrive through registered Callback objects for connection, incoming messages, adapter
 * enabling, each found device and the end of discovery.
 */
package com.lordalin.ginrummy.interfaces;

import com.lordalin.ginrummy.model.BluetoothDevice;
import com.lordalin.ginrummy.utils.Callback;

import java.util.ArrayList;

public interface IBluetooth {

	void start();
	
	void close();
	
	int getStatus();
	
	Long sendMessage(String message);
	
	void setCallbackConnected(Callback<Object> callback);

	void setCallbackMessage(Callback<Object> callback);

	void setCallbackEnabled(Callback<Object> callback);

	public boolean isEnabled();

	public boolean isAvailable();
	
	public ArrayList<BluetoothDevice> getPairedDevices();

	public boolean isConnected();
	
	public void scanDevices();

	public void cancelScanDevices();

	public void secureScan();

	public void insecureScan();

	/**
	 * Possible getStatus values, from idle to connected; as interface fields they are implicitly
	 * static and final.
	 */
	public int STATE_NONE = 0; // we're doing nothing
	public int STATE_LISTEN = 1; // now listening for incoming connections
	public int STATE_CONNECTING = 2; // now initiating an outgoing connection
	public int STATE_CONNECTED = 3; // now connected to a remote device

	public void setDeviceFoundCallback(Callback<Object> callback);

	public void doDeviceClicked(String address);

	public void setDiscoveryEndedCallback(Callback<Object> callback);

	public void makeDiscoverable();

	public boolean alreadyDiscoverable();

	public String getName(); 

	public String getAddress();

	public String getOpponentAddress();
	
	public String getOpponentName();

}

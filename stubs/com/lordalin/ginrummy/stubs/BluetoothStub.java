package com.lordalin.ginrummy.stubs;

import com.badlogic.gdx.Gdx;
import com.lordalin.ginrummy.enums.MessageType;
import com.lordalin.ginrummy.interfaces.IBluetooth;
import com.lordalin.ginrummy.model.BluetoothDevice;
import com.lordalin.ginrummy.model.WebData;
import com.lordalin.ginrummy.utils.Cache;
import com.lordalin.ginrummy.utils.Callback;
import com.lordalin.ginrummy.utils.LogUtil;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Stand-in for the Bluetooth adapter: a link between two game clients on this machine over loopback
 * TCP. A visible client listens on the first free port of a small range (the first is the system
 * property bluetooth.port, 47800); a search tries the other ports. A device's address is
 * "127.0.0.1:port". Whoever answers first sends its name, the other side its own, and the link is
 * up. Each line that arrives is queued where its reader polls: BLUETOOTH messages for
 * BluetoothScreen, the rest for GameplayScreen. Callbacks run on the game's thread.
 */
public class BluetoothStub implements IBluetooth {

	private final static int FIRST_PORT = Integer.getInteger("bluetooth.port", 47800);
	private final static int PORTS = 8;

	private final String mName = "Desktop " + ProcessHandle.current().pid();
	private Callback<Object> mCallbackEnabled;
	private Callback<Object> mCallbackConnected;
	private Callback<Object> mDeviceFoundCallback;
	private Callback<Object> mDiscoveryEndedCallback;
	private ServerSocket mServer;
	private Socket mSocket;
	private volatile PrintWriter mOut;
	private String mAddress;
	private String mOpponentName;
	private String mOpponentAddress;

	public void start() {
		post(mCallbackEnabled, Boolean.TRUE);
	}

	public synchronized void close() {
		closeQuietly(mServer);
		closeQuietly(mSocket);
		mOut = null;
	}

	public int getStatus() {
		return isConnected() ? STATE_CONNECTED : mServer != null && !mServer.isClosed() ? STATE_LISTEN : STATE_NONE;
	}

	public Long sendMessage(String message) {
		PrintWriter out = mOut;
		if (out == null) {
			return 0L;
		}
		out.println(message);
		return out.checkError() ? 0L : 1L;
	}

	public void setCallbackConnected(Callback<Object> callback) {
		mCallbackConnected = callback;
	}

	public void setCallbackMessage(Callback<Object> callback) {
	}

	public void setCallbackEnabled(Callback<Object> callback) {
		mCallbackEnabled = callback;
	}

	public boolean isEnabled() {
		return true;
	}

	public boolean isAvailable() {
		return true;
	}

	public ArrayList<BluetoothDevice> getPairedDevices() {
		return new ArrayList<BluetoothDevice>();
	}

	public boolean isConnected() {
		return mOut != null;
	}

	public void scanDevices() {
		run(() -> {
			for (int port = FIRST_PORT; port < FIRST_PORT + PORTS; port++) {
				if (mServer != null && mServer.getLocalPort() == port) {
					continue;
				}
				try (Socket socket = connect(port)) {
					socket.setSoTimeout(1000);
					String name = reader(socket).readLine();
					if (name != null) {
						post(mDeviceFoundCallback, new BluetoothDevice(name, address(port)));
					}
				} catch (IOException e) {
					// nothing answers on that port
				}
			}
			post(mDiscoveryEndedCallback, null);
		});
	}

	public void cancelScanDevices() {
	}

	public void secureScan() {
	}

	public void insecureScan() {
	}

	public void setDeviceFoundCallback(Callback<Object> callback) {
		mDeviceFoundCallback = callback;
	}

	public void doDeviceClicked(final String address) {
		run(() -> {
			try {
				Socket socket = connect(Integer.parseInt(address.substring(address.lastIndexOf(':') + 1)));
				BufferedReader in = reader(socket);
				String name = in.readLine();
				PrintWriter out = writer(socket);
				out.println(mName);
				link(socket, in, out, name, address, address(socket.getLocalPort()));
			} catch (IOException e) {
				LogUtil.e(e);
			}
		});
	}

	public void setDiscoveryEndedCallback(Callback<Object> callback) {
		mDiscoveryEndedCallback = callback;
	}

	/**
	 * Listens on the first free port of the range; the enabled callback then reports the adapter
	 * visible, as the adapter's change of mode does.
	 */
	public synchronized void makeDiscoverable() {
		for (int port = FIRST_PORT; port < FIRST_PORT + PORTS && mServer == null; port++) {
			try {
				mServer = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
			} catch (IOException e) {
				// taken by another client
			}
		}
		if (mServer == null) {
			return;
		}
		mAddress = address(mServer.getLocalPort());
		final ServerSocket server = mServer;
		run(() -> {
			// Each caller hears the name; a search hangs up, a connection answers with its own.
			while (!isConnected()) {
				try {
					Socket socket = server.accept();
					PrintWriter out = writer(socket);
					out.println(mName);
					BufferedReader in = reader(socket);
					String name = in.readLine();
					if (name == null) {
						socket.close();
					} else {
						link(socket, in, out, name, address(socket.getPort()), mAddress);
					}
				} catch (IOException e) {
					return;
				}
			}
		});
		post(mCallbackEnabled, Boolean.TRUE);
	}

	public boolean alreadyDiscoverable() {
		return mServer != null;
	}

	public String getName() {
		return mName;
	}

	public String getAddress() {
		return mAddress;
	}

	public String getOpponentAddress() {
		return mOpponentAddress;
	}

	public String getOpponentName() {
		return mOpponentName;
	}

	/** The link is up: no one else is taken, and this thread reads the other side's lines from now on. */
	private void link(Socket socket, BufferedReader in, PrintWriter out, String name, String opponentAddress, String address) throws IOException {
		synchronized (this) {
			closeQuietly(mServer);
			mSocket = socket;
			mOpponentName = name;
			mOpponentAddress = opponentAddress;
			mAddress = address;
			mOut = out;
		}
		post(mCallbackConnected, null);
		try {
			for (String line = in.readLine(); line != null; line = in.readLine()) {
				boolean setup = MessageType.BLUETOOTH.toString().equals(WebData.toWebData(line).type);
				(setup ? Cache.multiplayerBluetoothQueue : Cache.multiplayerGameplayQueue).add(line);
			}
		} finally {
			close();
		}
	}

	private static Socket connect(int port) throws IOException {
		Socket socket = new Socket();
		socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
		return socket;
	}

	private static BufferedReader reader(Socket socket) throws IOException {
		return new BufferedReader(new InputStreamReader(socket.getInputStream(), UTF_8));
	}

	private static PrintWriter writer(Socket socket) throws IOException {
		return new PrintWriter(socket.getOutputStream(), true, UTF_8);
	}

	private static String address(int port) {
		return "127.0.0.1:" + port;
	}

	private static void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException e) {
			// already closed
		}
	}

	private static void run(Runnable task) {
		Thread thread = new Thread(task, "bluetooth");
		thread.setDaemon(true);
		thread.start();
	}

	private void post(final Callback<Object> pCallback, final Object pValue) {
		if (pCallback != null) {
			Gdx.app.postRunnable(new Runnable() {
				public void run() {
					pCallback.onCallback(pValue);
				}
			});
		}
	}
}

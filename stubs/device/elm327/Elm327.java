// Stand-in for the ELM327 OBD2 Bluetooth adapter (a device plugged into a car, not rebuilt): it
// answers AT commands and OBD requests (modes 01, 03, 04, 07, 0A, 09) from its own state, like an
// ELM327 v1.5 on a car that speaks ISO 15765-4 CAN 11 bit 500 kbaud. It is attached in Robolectric
// to a Bluetooth socket's streams: a thread reads each request up to "\r" from what the app writes
// and feeds the answer, ended by the "\r\r>" prompt, to what the app reads.
//
// A test pairs it and lets the app open its socket as a user would:
//   @Config(shadows = Elm327.ShadowDevice.class)
//   Elm327 elm = Elm327.pair("00:1D:A5:00:00:01");   // Bluetooth on, bonded device "OBDII"
//   elm.setRpm(1726); elm.addStoredFault("P0133");
// Any socket the app then creates for that device with createInsecureRfcommSocketToServiceRecord is
// attached to it. attach(socket) attaches a socket that a test holds itself.
package elm327;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

public class Elm327 {
	private static final String VERSION = "ELM327 v1.5";
	private static final String[] PROTOCOLS = { "AUTO", "SAE J1850 PWM", "SAE J1850 VPW",
			"ISO 9141-2", "ISO 14230-4 (KWP 5BAUD)", "ISO 14230-4 (KWP FAST)",
			"ISO 15765-4 (CAN 11/500)", "ISO 15765-4 (CAN 29/500)", "ISO 15765-4 (CAN 11/250)",
			"ISO 15765-4 (CAN 29/250)", "SAE J1939 (CAN 29/250)", "USER1 CAN (11* /125)",
			"USER2 CAN (11* /50)" };
	private static final int CAR_PROTOCOL = 6;

	private String vin = "WDB9066331S123456";
	private int speed, rpm, fuel = 60, kmMilOn, kmSinceCleared = 1250;
	private final List<String> stored = new ArrayList<>();
	private final List<String> pending = new ArrayList<>();
	private final List<String> permanent = new ArrayList<>();
	private volatile boolean pluggedIn = true;

	// adapter settings, as after ATZ
	private boolean echo, linefeeds, spaces, headers, auto, found;
	private int protocol;
	private String last = "";

	public Elm327() {
		reset();
	}

	/**
	 * Pairs a new adapter as a user does in the phone's settings: Bluetooth on, a bonded device
	 * "OBDII" at address, whose sockets are attached to it.
	 */
	public static Elm327 pair(String address) {
		Elm327 elm = new Elm327();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		// getRemoteDevice keeps one device per address, the one the app gets later too.
		BluetoothDevice device = adapter.getRemoteDevice(address);
		ShadowDevice shadow = Shadow.extract(device);
		shadow.setName("OBDII");
		shadow.setBondState(BluetoothDevice.BOND_BONDED);
		shadow.elm = elm;
		ShadowBluetoothAdapter shadowAdapter = Shadow.extract(adapter);
		shadowAdapter.setEnabled(true);
		Set<BluetoothDevice> bonded = new HashSet<>(adapter.getBondedDevices());
		bonded.add(device);
		shadowAdapter.setBondedDevices(bonded);
		return elm;
	}

	/** Answers on the socket's streams until the socket is closed after it was connected. */
	public void attach(final BluetoothSocket socket) {
		ShadowBluetoothSocket shadow = Shadow.extract(socket);
		final InputStream in = shadow.getOutputStreamSink();
		final OutputStream out = shadow.getInputStreamFeeder();
		Thread thread = new Thread(new Runnable() {
			public void run() {
				serve(socket, in, out);
			}
		}, "ELM327");
		thread.setDaemon(true);
		thread.start();
	}

	// Polls instead of blocking: a pipe read fails once the app thread that last wrote has ended,
	// and a pipe write fails while the app thread that last read has ended and the next one does
	// not read yet; both are retried.
	private void serve(BluetoothSocket socket, InputStream in, OutputStream out) {
		StringBuilder line = new StringBuilder();
		boolean connected = false;
		try {
			while (true) {
				if (socket.isConnected()) {
					connected = true;
				} else if (connected) {
					return;
				}
				int c = in.available() > 0 ? in.read() : -1;
				if (c == -1) {
					Thread.sleep(10);
				} else if (c == '\r') {
					byte[] answer = reply(line.toString()).getBytes("ISO-8859-1");
					for (byte b : answer) {
						while (!write(out, b)) {
							if (!socket.isConnected()) {
								return;
							}
							Thread.sleep(10);
						}
					}
					out.flush();
					line.setLength(0);
				} else if (c >= ' ') {
					line.append((char) c);
				}
			}
		} catch (Exception ex) {
			// the pipe is gone: the device stops
		}
	}

	private static boolean write(OutputStream out, byte b) {
		try {
			out.write(b);
			return true;
		} catch (IOException ex) {
			return false;
		}
	}

	/** The adapter's whole answer to one request line: echo, answer lines and the prompt. */
	private synchronized String reply(String request) {
		String eol = linefeeds ? "\r\n" : "\r";
		String res = echo ? request + eol : "";
		String cmd = request.replace(" ", "").toUpperCase();
		if (cmd.isEmpty()) {
			cmd = last;
		}
		last = cmd;
		String answer = cmd.startsWith("AT") ? at(cmd.substring(2)) : obd(cmd);
		for (String l : answer.split("\r", -1)) {
			res += l + eol;
		}
		return res + eol + ">";
	}

	private void reset() {
		echo = true;
		linefeeds = false;
		spaces = true;
		headers = false;
		auto = true;
		found = false;
		protocol = 0;
	}

	private String at(String cmd) {
		if (cmd.equals("Z")) {
			reset();
			return "\r" + VERSION;
		} else if (cmd.equals("WS")) {
			reset();
			return VERSION;
		} else if (cmd.equals("D")) {
			reset();
			return "OK";
		} else if (cmd.equals("I")) {
			return VERSION;
		} else if (cmd.equals("@1")) {
			return "OBDII to RS232 Interpreter";
		} else if (cmd.equals("RV")) {
			return rpm > 0 ? "14.2V" : "12.6V";
		} else if (cmd.equals("DP")) {
			int p = auto && found ? CAR_PROTOCOL : protocol;
			return (auto && p != 0 ? "AUTO, " : "") + PROTOCOLS[p];
		} else if (cmd.equals("DPN")) {
			return (auto ? "A" : "") + Integer.toHexString(auto && found ? CAR_PROTOCOL : protocol).toUpperCase();
		} else if (cmd.matches("SPA?[0-9A-C]")) {
			protocol = Integer.parseInt(cmd.substring(cmd.length() - 1), 16);
			auto = protocol == 0 || cmd.startsWith("SPA");
			found = false;
			return "OK";
		} else if (cmd.matches("[ELSH][01]")) {
			boolean on = cmd.charAt(1) == '1';
			switch (cmd.charAt(0)) {
				case 'E': echo = on; break;
				case 'L': linefeeds = on; break;
				case 'S': spaces = on; break;
				default: headers = on;
			}
			return "OK";
		} else if (cmd.matches("AT[012]|M[01]|CAF[01]|ST[0-9A-F]{2}|PC")) {
			return "OK";
		}
		return "?";
	}

	private String obd(String cmd) {
		if (!cmd.matches("([0-9A-F]{2})+")) {
			return "?";
		}
		String searching = "";
		if (auto && !found) {
			searching = "SEARCHING...\r";
			found = true;
		} else if (!auto && protocol != CAR_PROTOCOL) {
			return "UNABLE TO CONNECT";
		}
		int mode = Integer.parseInt(cmd.substring(0, 2), 16);
		int pid = cmd.length() >= 4 ? Integer.parseInt(cmd.substring(2, 4), 16) : -1;
		List<Integer> data = new ArrayList<>();
		data.add(mode + 0x40);
		if (mode == 0x01 && pid >= 0) {
			data.add(pid);
			switch (pid) {
				case 0x00: bytes(data, supported(new int[] { 0x01, 0x0C, 0x0D, 0x20 }), 4); break;
				case 0x20: bytes(data, supported(new int[] { 0x21, 0x2F, 0x31 }), 4); break;
				case 0x01: bytes(data, ((stored.isEmpty() ? 0 : 0x80) | Math.min(stored.size(), 0x7F)) << 24, 4); break;
				case 0x0C: bytes(data, rpm * 4, 2); break;
				case 0x0D: bytes(data, speed, 1); break;
				case 0x2F: bytes(data, Math.round(fuel * 255f / 100f), 1); break;
				case 0x21: bytes(data, kmMilOn, 2); break;
				case 0x31: bytes(data, kmSinceCleared, 2); break;
				default: return searching + "NO DATA";
			}
		} else if (mode == 0x03 || mode == 0x07 || mode == 0x0A) {
			List<String> codes = mode == 0x03 ? stored : mode == 0x07 ? pending : permanent;
			data.add(codes.size());
			for (String code : codes) {
				bytes(data, "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16), 2);
			}
		} else if (mode == 0x04) {
			stored.clear();
			pending.clear();
			kmMilOn = 0;
			kmSinceCleared = 0;
		} else if (mode == 0x09 && pid == 0x00) {
			data.add(pid);
			bytes(data, supported(new int[] { 0x02 }), 4);
		} else if (mode == 0x09 && pid == 0x02) {
			data.add(pid);
			data.add(1);
			for (char ch : vin.toCharArray()) {
				data.add((int) ch);
			}
		} else {
			return searching + "NO DATA";
		}
		return searching + frames(data);
	}

	// Bit 31 is the first PID after the asked one, bit 0 the 32nd.
	private static int supported(int[] pids) {
		int mask = 0;
		for (int p : pids) {
			mask |= 1 << (31 - (p - 1) % 32);
		}
		return mask;
	}

	private static void bytes(List<Integer> data, int value, int count) {
		for (int i = count - 1; i >= 0; i--) {
			data.add((value >> (8 * i)) & 0xFF);
		}
	}

	// One CAN frame for up to 7 bytes; else a first frame of 6 and consecutive frames of 7, padded
	// with 00. Without headers the ELM327 shows the byte count and numbers the frames "0:", "1:".
	private String frames(List<Integer> data) {
		int n = data.size();
		if (n <= 7) {
			List<Integer> frame = new ArrayList<>();
			frame.add(n);
			frame.addAll(data);
			return line(frame, headers);
		}
		String res = headers ? "" : String.format("%03X\r", n);
		for (int i = 0, start = 0; start < n; i++) {
			List<Integer> frame = new ArrayList<>();
			if (i == 0) {
				frame.add(0x10 | n >> 8);
				frame.add(n & 0xFF);
			} else {
				frame.add(0x20 | i & 0x0F);
			}
			int end = start + (i == 0 ? 6 : 7);
			for (int k = start; k < end; k++) {
				frame.add(k < n ? data.get(k) : 0);
			}
			start = end;
			res += (headers ? "" : Integer.toHexString(i & 0x0F).toUpperCase() + ":" + (spaces ? " " : ""))
					+ line(frame, headers) + (start < n ? "\r" : "");
		}
		return res;
	}

	// A frame's bytes; its first bytes (the frame type and count) are shown only with headers on.
	private String line(List<Integer> frame, boolean withPci) {
		String sep = spaces ? " " : "";
		String res = withPci ? "7E8" : "";
		int first = withPci ? 0 : (frame.get(0) & 0xF0) == 0x10 ? 2 : 1;
		for (int i = first; i < frame.size(); i++) {
			res += (res.isEmpty() ? "" : sep) + String.format("%02X", frame.get(i));
		}
		return res;
	}

	public synchronized void setVin(String vin) { this.vin = vin; }
	public synchronized void setSpeed(int kmh) { speed = kmh; }
	public synchronized void setRpm(int rpm) { this.rpm = rpm; }
	public synchronized void setFuel(int percent) { fuel = percent; }
	public synchronized void setKmWithMilOn(int km) { kmMilOn = km; }
	public synchronized void setKmSinceCleared(int km) { kmSinceCleared = km; }
	public synchronized void addStoredFault(String code) { stored.add(code); }
	public synchronized void addPendingFault(String code) { pending.add(code); }
	public synchronized void addPermanentFault(String code) { permanent.add(code); }
	public synchronized List<String> storedFaults() { return new ArrayList<>(stored); }

	/** Unplugged from the car the adapter has no power: connecting to it fails. */
	public void setPluggedIn(boolean pluggedIn) { this.pluggedIn = pluggedIn; }

	/** Test shadow of BluetoothDevice: the insecure RFCOMM socket of a paired Elm327 is attached. */
	@Implements(BluetoothDevice.class)
	public static class ShadowDevice extends ShadowBluetoothDevice {
		@RealObject private BluetoothDevice realDevice;
		private Elm327 elm;

		@Implementation
		protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
			BluetoothSocket socket = reflector(DeviceReflector.class, realDevice).createInsecureRfcommSocketToServiceRecord(uuid);
			if (elm != null && elm.pluggedIn) {
				elm.attach(socket);
			} else if (elm != null) {
				ShadowBluetoothSocket shadow = Shadow.extract(socket);
				shadow.setConnectException(new IOException("read failed, socket might closed or timeout, read ret: -1"));
				socket.close();
			}
			return socket;
		}
	}

	@ForType(BluetoothDevice.class)
	interface DeviceReflector {
		@Direct
		BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException;
	}
}

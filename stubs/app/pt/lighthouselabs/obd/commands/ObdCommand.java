// Stand-in for the OBD-II command library pt.lighthouselabs.obd (the served 0.1 lacks what the app
// calls): run sends the command with "\r" to an ELM327 adapter over the given streams, reads its
// answer up to the '>' prompt into rawData, puts the answer's data bytes (after the echoed mode and
// PID bytes) into buffer and calls performCalculations.
package pt.lighthouselabs.obd.commands;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public abstract class ObdCommand {
	protected ArrayList<Integer> buffer = new ArrayList<Integer>();
	protected String cmd;
	protected String rawData = null;

	public ObdCommand(String command) {
		cmd = command;
	}

	public void run(InputStream in, OutputStream out) throws IOException {
		out.write((cmd + "\r").getBytes());
		out.flush();
		readResult(in);
	}

	protected void readResult(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '>') {
			sb.append((char) c);
		}
		rawData = sb.toString().trim();
		fillBuffer();
		performCalculations();
	}

	// An answer that is not all hex bytes (OK, NO DATA, an AT reply) leaves the buffer empty.
	protected void fillBuffer() {
		buffer.clear();
		String data = beforeTrimming(rawData.replace("SEARCHING...", "")).replaceAll("\\s", "");
		if (data.matches("([0-9A-Fa-f]{2})+")) {
			int header = cmd.replaceAll("\\s", "").length() / 2;
			for (int i = header * 2; i < data.length(); i += 2) {
				buffer.add(Integer.parseInt(data.substring(i, i + 2), 16));
			}
		}
	}

	// Lets a command reshape a multi-line answer before its bytes are read.
	protected String beforeTrimming(String data) {
		return data;
	}

	protected abstract void performCalculations();

	public String getCommand() {
		return cmd;
	}

	public String getResult() {
		return rawData;
	}

	public abstract String getFormattedResult();

	public abstract String getName();
}

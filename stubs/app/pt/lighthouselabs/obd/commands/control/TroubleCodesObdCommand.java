// Stand-in for the OBD-II command library pt.lighthouselabs.obd: trouble codes of mode 03 (stored),
// or of the mode given (07 pending, 0A permanent; 04 clears and answers none). The result is the
// codes, one a line, e.g. "P0133". Each two bytes are one code: the top two bits pick P, C, B or U,
// the next two the first digit, the last twelve the three hex digits; 0000 fills.
package pt.lighthouselabs.obd.commands.control;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class TroubleCodesObdCommand extends ObdCommand {
	private String mResult;

	public TroubleCodesObdCommand() {
		this("03");
	}

	public TroubleCodesObdCommand(String mode) {
		super(mode);
	}

	// An answer line is the mode byte + 0x40, on CAN a count byte, then the codes; a line of seven
	// bytes (the older buses) holds three codes and no count. A longer CAN answer comes as a line
	// with its byte count and then frames "0:", "1:", ..., joined here into one message.
	@Override
	protected void performCalculations() {
		String[] lines = rawData.replace("SEARCHING...", "").split("[\r\n]+");
		StringBuilder msg = new StringBuilder();
		int length = -1;
		for (String line : lines) {
			line = line.replaceAll("\\s", "");
			if (line.matches("[0-9A-Fa-f]:[0-9A-Fa-f]*")) {
				msg.append(line.substring(2));
			} else if (line.matches("[0-9A-Fa-f]{3}")) {
				length = Integer.parseInt(line, 16) * 2;
			}
		}
		if (msg.length() > 0) {
			if (length >= 0 && length < msg.length()) {
				msg.setLength(length);
			}
			lines = new String[] { msg.toString() };
		}
		StringBuilder codes = new StringBuilder();
		for (String line : lines) {
			line = line.replaceAll("\\s", "");
			if (!line.matches("[0-9A-Fa-f]+")) {
				continue;
			}
			for (int i = line.length() == 14 ? 2 : 4; i + 4 <= line.length(); i += 4) {
				String code = line.substring(i, i + 4).toUpperCase();
				if (code.equals("0000")) {
					continue;
				}
				int first = Character.digit(code.charAt(0), 16);
				if (codes.length() > 0) {
					codes.append("\n");
				}
				codes.append("PCBU".charAt(first >> 2)).append(first & 3).append(code.substring(1));
			}
		}
		mResult = codes.toString();
	}

	@Override
	public String getFormattedResult() {
		return mResult;
	}

	@Override
	public String getName() {
		return "Trouble Codes";
	}
}

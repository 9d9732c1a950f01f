// Stand-in for the OBD-II command library pt.lighthouselabs.obd: monitor status, mode 01 PID 01;
// bit 7 of A is the malfunction lamp (MIL), bits 0-6 the number of stored trouble codes.
package pt.lighthouselabs.obd.commands.control;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class DtcNumberObdCommand extends ObdCommand {
	private int mCodeCount = 0;
	private String mResult;

	public DtcNumberObdCommand() {
		super("01 01");
	}

	@Override
	protected void performCalculations() {
		int a = buffer.get(0);
		mCodeCount = a & 0x7F;
		mResult = "MIL is " + ((a & 0x80) != 0 ? "ON" : "OFF") + ", " + mCodeCount + " codes";
	}

	public int getTotalAvailableCodes() {
		return mCodeCount;
	}

	@Override
	public String getFormattedResult() {
		return mResult;
	}

	@Override
	public String getName() {
		return "Diagnostic Trouble Codes";
	}
}

// Stand-in for the OBD-II command library pt.lighthouselabs.obd: distance since the trouble codes
// were cleared, mode 01 PID 31, 256A+B km.
package pt.lighthouselabs.obd.commands.control;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class DistanceTraveledSinceCodesClearedObdCommand extends ObdCommand {
	private String mResult;

	public DistanceTraveledSinceCodesClearedObdCommand() {
		super("01 31");
	}

	@Override
	protected void performCalculations() {
		mResult = (buffer.get(0) * 256 + buffer.get(1)) + " km";
	}

	@Override
	public String getFormattedResult() {
		return mResult;
	}

	@Override
	public String getName() {
		return "Distance traveled since codes cleared";
	}
}

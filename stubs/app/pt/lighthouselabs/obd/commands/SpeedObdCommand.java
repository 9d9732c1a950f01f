// Stand-in for the OBD-II command library pt.lighthouselabs.obd: vehicle speed, mode 01 PID 0D,
// A km/h.
package pt.lighthouselabs.obd.commands;

public class SpeedObdCommand extends ObdCommand {
	private String mResult;

	public SpeedObdCommand() {
		super("01 0D");
	}

	@Override
	protected void performCalculations() {
		mResult = buffer.get(0) + " km/h";
	}

	@Override
	public String getFormattedResult() {
		return mResult;
	}

	@Override
	public String getName() {
		return "Vehicle Speed";
	}
}

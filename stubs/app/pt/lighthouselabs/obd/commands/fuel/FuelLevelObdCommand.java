// Stand-in for the OBD-II command library pt.lighthouselabs.obd: fuel tank level, mode 01 PID 2F,
// 100A/255 percent.
package pt.lighthouselabs.obd.commands.fuel;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class FuelLevelObdCommand extends ObdCommand {
	private String mResult;

	public FuelLevelObdCommand() {
		super("01 2F");
	}

	@Override
	protected void performCalculations() {
		mResult = String.format("%.1f%%", buffer.get(0) * 100f / 255f);
	}

	@Override
	public String getFormattedResult() {
		return mResult;
	}

	@Override
	public String getName() {
		return "Fuel Level";
	}
}

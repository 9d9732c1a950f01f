// Stand-in for the OBD-II command library pt.lighthouselabs.obd: engine speed, mode 01 PID 0C,
// (256A+B)/4 rpm.
package pt.lighthouselabs.obd.commands.engine;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class EngineRPMObdCommand extends ObdCommand {
	private String mResult;

	public EngineRPMObdCommand() {
		super("01 0C");
	}

	@Override
	protected void performCalculations() {
		mResult = (buffer.get(0) * 256 + buffer.get(1)) / 4 + " RPM";
	}

	@Override
	public String getFormattedResult() {
		return mResult;
	}

	@Override
	public String getName() {
		return "Engine RPM";
	}
}

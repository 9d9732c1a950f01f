// Stand-in for the OBD-II command library pt.lighthouselabs.obd: sends any text (AT or OBD) and
// gives the adapter's answer as it came.
package pt.lighthouselabs.obd.commands.protocol;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class OdbRawCommand extends ObdCommand {
	public OdbRawCommand(String command) {
		super(command);
	}

	@Override
	protected void performCalculations() {
	}

	@Override
	public String getFormattedResult() {
		return rawData;
	}

	@Override
	public String getName() {
		return "Custom command";
	}
}

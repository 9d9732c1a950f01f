package de.lorreza.et.obd2.commands;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class DistanceTraveledSinceMilOnObdCommand extends ObdCommand {
	String mResult;
	public DistanceTraveledSinceMilOnObdCommand(){
		// Mode 01, PID 21 requests the distance travelled with the malfunction lamp (MIL) on.
		super("01 21");
	}
	@Override
	protected void performCalculations() {
		// Two data bytes A and B give the distance in km as A*256+B. An answer without them
		// throws here, and the caller then gets no formatted result.
		this.mResult = (buffer.get(0) * 256 + buffer.get(1)) + " km";
	}
	@Override
	public String getFormattedResult() {
		return this.mResult;
	}
	@Override
	public String getName() {
		return "Distance traveled with MIL on";
	}


}

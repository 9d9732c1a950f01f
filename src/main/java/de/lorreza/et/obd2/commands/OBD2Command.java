/*
 * Sends any command string given to the constructor and, once performCalculations has run, reports
 * the raw response text unchanged under the name Generic.
 */
package de.lorreza.et.obd2.commands;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class OBD2Command extends ObdCommand {
	String mResult;
	public OBD2Command(String cmd){
		super(cmd);
	}
	@Override
	protected void performCalculations() {
		mResult = this.rawData;
	}
	@Override
	public String getFormattedResult() {
		return mResult;
	}
	@Override
	public String getName() {
		return "Generic";
	}


}

/*
 * Sends the OBD-II mode 09 PID 02 request, which asks for the vehicle identification number, and
 * builds the result text from the response bytes in buffer.
 */
package de.lorreza.et.obd2.commands;

import pt.lighthouselabs.obd.commands.ObdCommand;

public class VehicleInformationNumberCommand extends ObdCommand {
	String mResult;
	public VehicleInformationNumberCommand(){
		super("09 02"); 
	}
	// Multi-line responses: skip the first line and strip the "n:" prefixes of the others
	protected String beforeTrimming(String data){
		String res="";
		String[] lines=data.split("\r");
		if (lines.length==1){
			res=data;
		} else {
			for (int i=1;i<lines.length;i++){
				int p = lines[i].indexOf(":");
				// A colon at position 0 or no colon at all leaves the line as it is; every kept
				// line gets a trailing space.
				if (p>0){
					lines[i] = lines[i].substring(p+1).trim();
				}
				res+=lines[i]+" ";
			}
		}
		return res;
	}
	@Override
	protected void performCalculations() {
		StringBuffer sb = new StringBuffer("");
		this.mResult="";
		
		char ch = 0;
		
		for (int i = 0; i < buffer.size(); i++) {
			ch = (char) buffer.get(i).intValue();
			// Any byte below 10 throws away the characters collected so far, so only the text
			// after the last such byte remains; for example, bytes 'A', 1, 'B', 'C' give "BC".
			if (ch < 10) {
				sb = new StringBuffer("");
			} else {
				sb.append(ch);
			}
			
		}
		this.mResult=sb.toString();
	}
	@Override
	public String getFormattedResult() {
		return this.mResult;
	}
	@Override
	public String getName() {
		return "Generic";
	}


}

/*
 * Runs the main activity with the TCS flag cleared before creation.
 */
package de.lorreza.et;

import de.lorreza.et.base.Parameter;

public class ETMainActivity extends MainActivity {
	public ETMainActivity() {
		// Setting the flag in the constructor means it is already false when MainActivity.onCreate
		// picks the theme and the drawer adapter builds its entries.
		Parameter.IS_TCS=false;
	}
}

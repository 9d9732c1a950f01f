/*
 * Runs MainActivity with the static TCS flag switched on.
 */
package de.lorreza.et;

import de.lorreza.et.base.Parameter;

public class TCSMainActivity extends MainActivity {

    // einige TCS-spezifische Einstellungen
    public TCSMainActivity()
    {
       Parameter.IS_TCS = true;
    }
}

/*
 * Callback taking an HTTP result as a list of string maps, an exception and a caller object.
 */
package de.lorreza.et.base;

import java.util.ArrayList;
import java.util.TreeMap;

public interface IfHttpListCallback
{
	public void httpProcessed(ArrayList<TreeMap<String, String>> ret, Exception ex, Object user);
}

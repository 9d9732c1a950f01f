/*
 * Callback taking one HTTP result as a sorted string map plus an exception.
 */
package de.lorreza.et.base;

import java.util.TreeMap;

public interface IfHttpCallback
{
	public void httpProcessed(TreeMap<String, String> ret, Exception ex);
}

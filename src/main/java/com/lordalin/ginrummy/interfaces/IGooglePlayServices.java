/*
 * Checks whether Google Play services can be used, and starts them.
 */
package com.lordalin.ginrummy.interfaces;

public interface IGooglePlayServices {

	boolean isAvailable();

	void start();

}

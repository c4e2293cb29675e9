/*
 * Single callback with no arguments and no result, named refresh.
 */
package cz.renrotix.interfaces;

public interface MyOnRefreshLisener {
	 void refresh();
}

/*
 * Gives, for each list position, the resource id of its swipe layout.
 */
package com.e23.ajn.swipe.interfaces;

public interface SwipeAdapterInterface {
	public int getSwipeLayoutResourceId(int position);
}

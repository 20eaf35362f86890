/*
 * Base for cursor adapters that also give swipe layout ids; it is built with a null context and
 * cursor, so getCount is 0 until a cursor is set.
 */
package com.e23.ajn.swipe.adapters;

import android.support.v4.widget.CursorAdapter;

import com.e23.ajn.swipe.interfaces.SwipeAdapterInterface;
import com.e23.ajn.swipe.interfaces.SwipeItemMangerInterface;

public abstract class CursorSwipeAdapter extends CursorAdapter implements
		SwipeAdapterInterface, SwipeItemMangerInterface {

	protected CursorSwipeAdapter() {
		super(null, null);
	}
}

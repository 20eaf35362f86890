/*
 * Holds a single text view as a package-private field.
 */
package com.e23.ajn.bbs;

import android.widget.TextView;

class GroupHolder {
	TextView textView;
}

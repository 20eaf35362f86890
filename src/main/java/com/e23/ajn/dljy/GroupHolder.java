/*
 * Package-private holder with a single TextView field and no behavior.
 */
package com.e23.ajn.dljy;

import android.widget.TextView;

class GroupHolder {
	TextView textView;
}

/*
 * Groups one image view and two text views as package-private fields.
 */
package com.e23.ajn.bbs;

import android.widget.ImageView;
import android.widget.TextView;

class ChildHolder {
	ImageView imageView;
	TextView textName;
	TextView textDesc;
}

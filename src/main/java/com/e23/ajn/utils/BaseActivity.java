package com.e23.ajn.utils;

import android.app.Activity;

/** 本应用普通页面（非 ActionBarSherlock 页）的基类。 */
public class BaseActivity extends Activity {
}

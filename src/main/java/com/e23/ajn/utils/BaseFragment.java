package com.e23.ajn.utils;

import android.support.v4.app.Fragment;

/** 本应用频道页 Fragment 的基类（support 库 Fragment，可放进 ViewPager 的 FragmentPagerAdapter）。 */
public class BaseFragment extends Fragment {
}

/*
 * Empty Fragment subclass, so the base onCreateView returns null and no view is shown.
 */
package com.velteza.smartlife.user.ui.fragment;

import android.support.v4.app.Fragment;

public class BlankFragment extends Fragment {
}

// Stands in for Robolectric's own TabHost shadow, which keeps tabs in a list of its own, adds each
// indicator to the host instead of its TabWidget, never hides a tab's content and finds the
// TabWidget only through an Activity: here nothing is replaced, so the framework's TabHost runs.
package com.prilalio.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}

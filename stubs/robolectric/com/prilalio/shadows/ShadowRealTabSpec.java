// Stands in for Robolectric's own TabHost.TabSpec shadow, which keeps the indicator and content to
// itself, so the framework's TabHost finds none: here nothing is replaced, so the framework's
// TabSpec runs.
package com.prilalio.shadows;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}

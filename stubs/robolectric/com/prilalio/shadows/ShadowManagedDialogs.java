// A mend of the host (Android here) on Robolectric's side: Robolectric's ShadowActivity shows a
// managed dialog through onCreateDialog(int) only, while Android's Activity.showDialog(int, Bundle)
// calls onCreateDialog(int, Bundle), which PaintActivity overrides. This lets Android's own
// managed-dialog code run, as on a device.
package com.prilalio.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {
    @RealObject
    private Activity realActivity;

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(ManagedDialogs.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(ManagedDialogs.class, realActivity).removeDialog(id);
    }

    @ForType(Activity.class)
    interface ManagedDialogs {
        @Direct
        boolean showDialog(int id, Bundle args);

        @Direct
        void removeDialog(int id);
    }
}

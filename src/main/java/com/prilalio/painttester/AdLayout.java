/*
 * Routes each lifecycle call to one refresh hook: release to cancel, pause to pause, resume to
 * resume, destroy to stop. The hooks are empty here, so a plain AdLayout ignores every lifecycle
 * call.
 */
package com.prilalio.painttester;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * Base of the ad views that AdHostView holds. The lifecycle calls drive the refresh calls, so an
 * ad that refreshes on a timer only overrides the refresh ones and its timer follows the host.
 */
class AdLayout extends RelativeLayout {

    public AdLayout(Context context) {
        super(context);
    }

    public AdLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    void release() {
        cancelRefresh();
    }

    void pause() {
        pauseRefresh();
    }

    void resume() {
        resumeRefresh();
    }

    void destroy() {
        stopRefresh();
    }

    /**
     * Subclasses override only the hooks they need.
     */
    void cancelRefresh() {
    }

    void pauseRefresh() {
    }

    void resumeRefresh() {
    }

    void stopRefresh() {
    }
}

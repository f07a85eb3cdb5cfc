package com.prilalio.painttester;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Shows one child at a time, moving to the next non-empty child every 6 s.
 */
class NativeRotatingText extends RelativeLayout {

    Handler handler;
    Timer rotationTimer;
    /**
     * Starts at -1 so the first rotation shows child 0.
     */
    int currentIndex = -1;

    public NativeRotatingText(Context context) {
        super(context);
    }

    public NativeRotatingText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    private void rotateText()
    {
        currentIndex++;

        View[] children = new View[getChildCount()];
        boolean anyShown = false;
        for(int i = 0; i < children.length; i++) {
            View view = getChildAt(i);
            // Empty TextViews are hidden and skipped in the rotation.
            if (TextView.class.isInstance(view) && ((TextView) view).getText().length() == 0) {
                children[i] = null;
                view.setVisibility(View.INVISIBLE);
            } else {
                children[i] = view;
                anyShown = true;
            }
        }

        // Wraps back to the first child after the last.
        if(currentIndex >= children.length)
            currentIndex = 0;
        // Nothing to show: no children, or all of them empty.
        if(!anyShown)
            return;
        // Landed on an empty child, so advance again.
        if(children[currentIndex] == null) {
            rotateText();
        } else {
            for (int i = 0; i < children.length; i++) {
                if (children[i] != null)
                    children[i].setVisibility(i == currentIndex ? View.VISIBLE : View.INVISIBLE);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        handler = new Handler();
        rotationTimer = new Timer();
        // Fires at once and then every 6000 ms. The work is posted to the handler because views
        // must be changed on the thread that created them, here the one attaching the view.
        rotationTimer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        rotateText();
                    }
                });
            }
        }, 0, 6000);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Attaching again starts a new timer.
        rotationTimer.cancel();
    }

}

/*
 * A SeekBar that installs itself as its own change listener and passes events on to a client
 * listener, limiting how often progress changes reach it. Touch start and stop go straight
 * through. A progress change fires at once if the minimum interval has passed; otherwise it stores
 * the progress and arms one timer. When that timer expires, it replays onProgressChanged on the
 * main thread with the latest stored value.
 */
package com.prilalio.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.SeekBar;

import java.util.Timer;
import java.util.TimerTask;

public class ThrottledSeekbar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Minimum gap in milliseconds between delivered progress events.
     */
    private long minFireInterval = 100;
    private long nextFireTime = 0;
    private int pendingProgress = 0;
    private Timer throttleTimer = null;

    // client listener; this seekbar registers itself and forwards throttled events to it
    SeekBar.OnSeekBarChangeListener listener = null;

    public ThrottledSeekbar(Context context) {
        super(context);
    }
    public ThrottledSeekbar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThrottledSeekbar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // == Accessors ==
    public long getMinFireInterval() {
        return minFireInterval;
    }

    public void setMinFireInterval(long minFireInterval) {
        this.minFireInterval = minFireInterval;
    }

    // == Overrides ==
    @Override
    public void setOnSeekBarChangeListener(SeekBar.OnSeekBarChangeListener listener) {
        this.listener = listener;
        // The client listener is kept separately and this object is registered with the
        // superclass, so every event passes through the throttle, even when the client listener is
        // null.
        super.setOnSeekBarChangeListener(this);
    }

    @Override
    public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
        long now = System.currentTimeMillis();
        // With a 100 ms interval, an event at 1000 fires and sets nextFireTime to 1100. Progress 5
        // at 1030 arms a 70 ms timer. Progress 8 at 1060 only overwrites pendingProgress. Around
        // 1100 the replay delivers 8.
        if (now >= nextFireTime) {
            // Fire listener immediately
            nextFireTime = now + minFireInterval;
            if (listener != null)
                listener.onProgressChanged(seekBar, progress, fromUser);
            if (throttleTimer != null)
                throttleTimer.cancel();
            // Clearing the timer lets the next early event arm a new one.
            throttleTimer = null;
        } else {
            // Schedule a timer to fire later
            pendingProgress = progress;
            // Only one timer is armed at a time. The replay uses the seekBar and fromUser of the
            // event that armed it.
            if (throttleTimer == null) {
                throttleTimer = new Timer();
                throttleTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // TimerTask runs on the Timer's own thread. Posting to the main thread's
                        // handler moves delivery onto the UI thread, attached to a window or not.
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                onProgressChanged(seekBar, pendingProgress, fromUser);
                            }
                        });
                    }
                }, nextFireTime - now);
            }
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null)
            listener.onStartTrackingTouch(seekBar);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null)
            listener.onStopTrackingTouch(seekBar);
    }
}

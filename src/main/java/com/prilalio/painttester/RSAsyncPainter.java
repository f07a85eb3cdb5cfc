package com.prilalio.painttester;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

/**
 * Asynchronous painter, using a RenderScript based painter in a background thread
 *
 * fire-and-forget paint functions
 *
 * calls to test the state back are blocking
 */
public class RSAsyncPainter extends RenderScriptPainter {

    private final LinkedList<Runnable> workQueue;
    private final Semaphore workSignal;
    private Thread workerThread;
    private boolean stopped = false;
    private final WorkHandler handler;

    WorkDoneListener listener;

    final long timeoutMillis = 5000;

    /**
     * create an empty RS painter over given bitmap
     * @param ctx calling context, most likely main activity
     * @param bitmap image to work on, will be touched after all queue finished
     * @param listener callback to handle when there is work finished, and all actions has been executed (but maybe working in another queue)
     */
    public RSAsyncPainter(Context ctx, Bitmap bitmap, WorkDoneListener listener) {
        // The Handler is created on the calling thread, which needs a Looper. Listener callbacks
        // run there.
        super(ctx, bitmap);
        this.listener = listener;
        this.workSignal = new Semaphore(0);
        this.workQueue = new LinkedList<>();
        this.workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                runWorkQueue();
            }
        });

        this.handler = new WorkHandler();

        this.workerThread.start(); //constructed object has a free working thread already running
    }

    private boolean bypassQueue = false;
    /**
     * With bypassQueue set, work runs at once on the caller's thread. Adding the work and
     * releasing the permit under one lock keeps one permit per queued item.
     */
    private void enqueue(Runnable work) {
        if (bypassQueue) {
            work.run();
        } else {
            synchronized (workQueue) {
                workQueue.add(work);
                this.workSignal.release();
            }
        }
    }

    /**
     * wait for queue to finish, for all modifying methods to finish.
     * meanwhile pending listener callbacks are run on the calling thread
     * @return true if all is good, false if timed out
     */
    private boolean waitForQueue(long timeoutMillis) {
        // The worker removes a task only after its listener callback has run on the handler
        // thread. If that thread is the one waiting here, runPending runs the callback directly so
        // the queue can drain. With 5000 ms the queue is polled about 50 times.
        long endTime = System.currentTimeMillis() + timeoutMillis;

        while (!workQueue.isEmpty() && System.currentTimeMillis() < endTime) {
            handler.runPending();
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
            }
        }

        return workQueue.isEmpty(); //did we time out
    }

    private void runWorkQueue() {
        while (!stopped) {
            try {
                this.workSignal.acquire(); //going to sleep until a task added

                //after being woken up
                Runnable nextWork;
                synchronized (this.workQueue) {
                    // The task stays in the queue while it runs, so isEmpty reports unfinished
                    // work to the getters below.
                    nextWork = this.workQueue.peek(); //do not remove yet
                }
                if (nextWork != null) {
                    nextWork.run();
                    super.getOutputBitmap();

                    if (listener != null) {

                        Runnable work = new Runnable() {
                            @Override
                            public void run() {
                                if (listener != null)
                                    listener.onWorkFinished();

                                synchronized (this) {
                                    notify(); //wakes the worker thread waiting below
                                }
                            }
                        };

                        // Holding the lock on work before posting means the notify inside it
                        // cannot run until wait has released that lock, so the wake-up is not
                        // lost.
                        synchronized (work) {
                            handler.post(work);
                            work.wait();
                        }

                    }

                    //upon now the listener is called and nextWork still in the queue

                    synchronized (this.workQueue) {
                        this.workQueue.remove(nextWork); //the work is done
                    }
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

    }

    @Override
    String toLogString(boolean intermediate) {
        if (!waitForQueue(timeoutMillis)) {
            Log.w("RSAsyncPainter", "getPaintColors timed out waiting for work queue to finish, may be wrong!");
        }
        return super.toLogString(intermediate);
    }

    /**
     * destroy all native objects
     */
    @Override
    public void release() {
        // The listener is cleared first and the pending callbacks dropped. The extra permit wakes
        // the worker from acquire, and the interrupt from waiting on a dropped callback, so it
        // sees stopped and exits within the 1 s join.
        listener = null;
        if (workerThread != null && workerThread.isAlive()) {
            handler.clearPending();
            stopped = true;
            workerThread.interrupt();
            synchronized (workQueue) {
                workQueue.clear();
                workSignal.release(); //make sure it exits from empty queue
            }
            try {
                workerThread.join(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            workerThread = null;
        }
        super.release();
    }

    // =========== under are the paint functions

    @Override
    void setBrightness(final int brightness) {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.setBrightness(brightness); } });
    }

    @Override
    void paintAt(int x, int y, int radius) {
        // Routed through paintWithRadius with color 0, so it is queued as well.
        paintWithRadius(x, y, radius, 0);
    }

    @Override
    void fill(final int x, final int y, final int tolerance, final int targetColor) {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.fill(x, y, tolerance, targetColor); } });
    }

    @Override
    boolean applyLogString(String log) {
        if (!waitForQueue(timeoutMillis)) {
            Log.w("RSAsyncPainter", "applyLog timed out waiting for work queue to finish, result may be wrong!");
        }
        return super.applyLogString(log);
    }

    @Override
    protected boolean applyLog(Action[] log, boolean rollback) {
        boolean result;
        try {
            bypassQueue = true; //apply the batch directly on this thread instead of queueing each action
            result = super.applyLog(log, rollback);
        } finally {
            bypassQueue = false;
        }
        enqueue(new Runnable() { @Override public void run() { } }); //wake the worker thread so the output is refreshed and the listener called
        return result;
    }

    @Override
    int getBrightness() {
        if (!workQueue.isEmpty()) {
            Log.w("RSAsyncPainter", "getBrightness called with non-empty workQueue! result may be wrong!");
        }
        return super.getBrightness();
    }

    @Override
    void startTape(final int x, final int y, final int tapeMode) {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.startTape(x, y, tapeMode); } });
    }

    @Override
    void paintWithRadius(final int x, final int y, final int radius, final int color) {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.paintWithRadius(x, y, radius, color); } });
    }

    @Override
    int getLastFillParam() {
        if (!workQueue.isEmpty()) {
            Log.w("RSAsyncPainter", "getFillArea called with non-empty workQueue! result may be wrong!");
        }
        return super.getLastFillParam();
    }

    @Override
    void extendTape(final int x, final int y, final int tapeMode) {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.extendTape(x, y, tapeMode); } });
    }

    @Override
    void clearTape() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.clearTape(); } });
    }

    @Override
    int getLastPaintRadius() {
        if (!workQueue.isEmpty()) {
            Log.w("RSAsyncPainter", "getBrushSize called with non-empty workQueue! result may be wrong!");
        }
        return super.getLastPaintRadius();
    }

    @Override
    int getLastPaintSize() {
        if (!workQueue.isEmpty()) {
            Log.w("RSAsyncPainter", "getEraserSize called with non-empty workQueue! result may be wrong!");
        }
        return super.getLastPaintSize();
    }

    @Override
    Bitmap getOutputBitmap() {
        // Returns the bitmap without waiting for the queue, so it may show a partly applied state.
        return bitmap;
    }

    @Override
    boolean isModified() {
        return super.isModified();
    }

    @Override
    Bitmap renderWithWatermark() {
        if (!waitForQueue(timeoutMillis)) {
            Log.w("RSAsyncPainter", "getExportBitmap timed out waiting for work queue to finish, may be wrong!");
        }
        return super.renderWithWatermark();
    }

    @Override
    Integer[] getColors() {
        if (!waitForQueue(timeoutMillis)) {
            Log.w("RSAsyncPainter", "getPaintColors timed out waiting for work queue to finish, may be wrong!");
        }
        return super.getColors();
    }

    @Override
    void commitFill() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.commitFill(); } });
    }

    @Override
    void beginBatch() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.beginBatch(); } });
    }

    @Override
    void endBatch() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.endBatch(); } });
    }

    @Override
    void endBatchUndo() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.endBatchUndo(); } });
    }

    @Override
    void finishTape() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.finishTape(); } });
    }

    @Override
    void flushTape() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.flushTape(); } });
    }

    @Override
    void undo() {
        enqueue(new Runnable() { @Override public void run() { RSAsyncPainter.super.undo(); } });
    }

    /**
     * Remembers every posted callback. A message is dispatched only if its callback is still
     * pending, so one already run by runPending or dropped by clearPending is skipped and each
     * callback runs at most once.
     */
    static class WorkHandler extends Handler {
        final LinkedList<Runnable> pending = new LinkedList<>();

        void runPending() {
            // Holding the lock keeps dispatchMessage on the looper thread from running the same
            // callback at the same time.
            synchronized (pending) {
                while (!pending.isEmpty()) {
                    pending.pop().run();
                }
                pending.clear();
            }
        }
        void clearPending() {
            synchronized (pending) {
                pending.clear();
            }
        }

        @Override
        public void dispatchMessage(Message msg) {
            synchronized (pending) {
                Runnable r = msg.getCallback();
                if (pending.contains(r)) {
                    pending.remove(r);
                } else {
                    return;
                }
            }
            super.dispatchMessage(msg);
        }

        @Override
        public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
            // post goes through sendMessageAtTime, so every posted Runnable is recorded here.
            synchronized (pending) {
                pending.add(msg.getCallback());
            }
            return super.sendMessageAtTime(msg, uptimeMillis);
        }
    }

}

package com.prilalio.painttester;

/**
 * Callback interface used for getting updates from async painter
 */
interface WorkDoneListener {
    /**
     * Runs once after each finished task, and the worker thread blocks until it returns.
     */
    void onWorkFinished(); //callback is posted to the thread that created the painter
}

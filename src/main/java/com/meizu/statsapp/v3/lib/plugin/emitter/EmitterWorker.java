package com.meizu.statsapp.v3.lib.plugin.emitter;

import android.content.Context;

/**
 * Base of the service-side workers that store and upload events.
 */
public abstract class EmitterWorker {

    /**
     * Kept as given; it is not turned into the application context.
     */
    protected Context context;

    public EmitterWorker(Context context) {
        this.context = context;
    }
}

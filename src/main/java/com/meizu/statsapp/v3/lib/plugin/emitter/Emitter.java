/*
 * Holds an app-side emitter's context and the EmitterConfig built from its namespace. updateConfig
 * overwrites the upload settings in place, and subclasses supply the UMID.
 */
package com.meizu.statsapp.v3.lib.plugin.emitter;

import android.content.Context;

/**
 * Base of the app-side emitters. The namespace is the app's pkgKey; it reaches the service only
 * as emitterConfig's pkgKey.
 */
public abstract class Emitter {

    protected Context mContext;
    /**
     * Created once per emitter and changed in place by updateConfig, so every holder of this
     * object sees later changes.
     */
    protected EmitterConfig emitterConfig;

    public Emitter(Context context, String namespace) {
        this.mContext = context;
        this.emitterConfig = new EmitterConfig(namespace);
    }

    public void updateConfig(boolean active, boolean flushOnStart,
                             boolean flushOnReconnect, boolean flushOnCharge,
                             long flushDelayInterval, int flushCacheLimit, long flushMobileTrafficLimit) {
        emitterConfig.active = active;
        emitterConfig.flushOnStart = flushOnStart;
        emitterConfig.flushOnReconnect = flushOnReconnect;
        emitterConfig.flushOnCharge = flushOnCharge;
        emitterConfig.flushDelayInterval = flushDelayInterval;
        emitterConfig.flushCacheLimit = flushCacheLimit;
        emitterConfig.flushMobileTrafficLimit = flushMobileTrafficLimit;
    }

    public abstract String getUmid();
}

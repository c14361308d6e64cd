package com.meizu.statsapp.v3.lib.plugin.emitter;

parcelable EmitterConfig;

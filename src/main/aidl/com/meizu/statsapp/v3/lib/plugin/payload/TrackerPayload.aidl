package com.meizu.statsapp.v3.lib.plugin.payload;

parcelable TrackerPayload;

package com.draronia.shortsmaker.core;

import android.content.Context;

import app.ui.Canceller;

/** What DispatchRunnable case 13 needs to warm up the model list: a context and a cancel token. */
public final class ClipRequest {
    public final Context context;
    public final Canceller cancelToken;

    public ClipRequest(Context context, Canceller cancelToken) {
        this.context = context;
        this.cancelToken = cancelToken;
    }
}

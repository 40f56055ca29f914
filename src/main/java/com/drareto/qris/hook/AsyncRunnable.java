package com.drareto.qris.hook;

import app.channel.ChannelResult;
import y1.ThrowingSupplier;

/** Runs a task off the main thread and posts its result, or its failure, back to the UI. */
public final class AsyncRunnable implements Runnable {
    private final MainActivity activity;
    private final ChannelResult result;
    private final ThrowingSupplier task;

    public AsyncRunnable(MainActivity activity, ChannelResult result, ThrowingSupplier task) {
        this.activity = activity;
        this.result = result;
        this.task = task;
    }

    @Override
    public void run() {
        try {
            Object value = task.call();
            activity.mainHandler.post(() -> result.replySuccess(value));
        } catch (Throwable t) {
            activity.mainHandler.post(() -> result.replyError(t.getClass().getSimpleName(), t.getMessage(), null));
        }
    }
}

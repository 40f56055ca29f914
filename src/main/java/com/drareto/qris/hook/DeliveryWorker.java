/*
 * Lets WorkManager drive redelivery: each run asks QrisHook to resend what is still pending and
 * maps the boolean answer to a work result.
 */
package com.drareto.qris.hook;

import android.content.Context;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.notifications.QrisHook;
import work.Data;
import work.Result;
import work.Retry;
import work.Success;

/** Sends the undelivered events again; retried with backoff while any stays undelivered. */
public final class DeliveryWorker extends Worker {

    public DeliveryWorker(Context context, WorkerParameters workerParameters) {
        super(context, workerParameters);
    }

    @Override
    public Result doWork() {
        // Success ends this work; Retry makes WorkManager run it again after its backoff.
        return QrisHook.retryPendingEvents(getApplicationContext()) ? new Success(Data.EMPTY) : new Retry();
    }
}

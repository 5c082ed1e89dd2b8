package com.ixbevan.lms.mobile.services;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * The delayed work that CustomFirebaseMessagingService queues for each push message with data,
 * once a network is connected. The message's notification is already shown by then; this run
 * closes the message's session, named by the "bulksmswebapi" input (the time it arrived).
 */
public class MyWorker extends Worker {

    private static final String TAG = "MyWorker";

    public MyWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public Result doWork() {
        String sessionId = getInputData().getString("bulksmswebapi");
        if (sessionId == null) {
            return Result.failure();
        }
        Log.d(TAG, "Push message session " + sessionId + " done");
        return Result.success();
    }
}

// Stand-in helper for Play Core's tasks: the Task implementation the review stand-in returns.
// Plain, local; not part of the real library's API.
package com.google.android.play.core.tasks;

import android.os.Handler;
import android.os.Looper;

/** A task that has already completed successfully with a result. */
public final class CompletedTask<ResultT> extends Task<ResultT> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ResultT result;

    private CompletedTask(ResultT result) {
        this.result = result;
    }

    public static <T> CompletedTask<T> succeeded(T result) {
        return new CompletedTask<>(result);
    }

    @Override
    public boolean isSuccessful() {
        return true;
    }

    @Override
    public ResultT getResult() {
        return result;
    }

    @Override
    public Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener) {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }
}

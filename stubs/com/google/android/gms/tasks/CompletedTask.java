// Stand-in helper for Google Play services' tasks: the one Task implementation the other
// stand-ins return. Plain, local; not part of the real library's API.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

/** A task that is already complete, either with a result or with a failure. */
public final class CompletedTask<TResult> extends Task<TResult> {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final TResult result;
    private final Exception failure;

    private CompletedTask(TResult result, Exception failure) {
        this.result = result;
        this.failure = failure;
    }

    public static <T> CompletedTask<T> succeeded(T result) {
        return new CompletedTask<>(result, null);
    }

    public static <T> CompletedTask<T> failed(@NonNull Exception failure) {
        return new CompletedTask<>(null, failure);
    }

    @Override
    public boolean isSuccessful() {
        return failure == null;
    }

    @Override
    public TResult getResult() {
        if (failure != null) {
            throw new RuntimeExecutionException(failure);
        }
        return result;
    }

    @Override
    public <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(failure)) {
            throw exceptionType.cast(failure);
        }
        return getResult();
    }

    @NonNull
    @Override
    public Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener) {
        mainHandler.post(() -> listener.onComplete(this));
        return this;
    }

    @NonNull
    @Override
    public Task<TResult> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<TResult> listener) {
        // The listener is skipped only when the activity is finishing or destroyed. Play services
        // remove an activity-scoped listener once the activity stops, so a stopped activity still
        // gets the callback here.
        mainHandler.post(() -> {
            if (!activity.isFinishing() && !activity.isDestroyed()) {
                listener.onComplete(this);
            }
        });
        return this;
    }

    @NonNull
    @Override
    public Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener) {
        if (failure != null) {
            mainHandler.post(() -> listener.onFailure(failure));
        }
        return this;
    }
}

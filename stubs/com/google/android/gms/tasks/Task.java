// Stand-in for Google Play services' Task (com.google.android.gms.tasks): plain, local; not the real library.
package com.google.android.gms.tasks;

import android.app.Activity;

import androidx.annotation.NonNull;

/** The result of an operation; listeners run on the main looper once it is complete. */
public abstract class Task<TResult> {

    public abstract boolean isSuccessful();

    /** Throws RuntimeExecutionException, wrapping the failure, when the task failed. */
    public abstract TResult getResult();

    /** Throws the failure itself when it is an X, else as getResult(). */
    public abstract <X extends Throwable> TResult getResult(@NonNull Class<X> exceptionType) throws X;

    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull OnCompleteListener<TResult> listener);

    /** Like addOnCompleteListener(listener), but not called once the activity is finishing or destroyed. */
    @NonNull
    public abstract Task<TResult> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<TResult> listener);

    @NonNull
    public abstract Task<TResult> addOnFailureListener(@NonNull OnFailureListener listener);
}

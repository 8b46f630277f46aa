// Stand-in for Google Play services' RuntimeExecutionException: plain, local; not the real library.
package com.google.android.gms.tasks;

/** Thrown by Task.getResult() on a failed task; the cause is the task's failure. */
public class RuntimeExecutionException extends RuntimeException {
    RuntimeExecutionException(Throwable cause) {
        super(cause);
    }
}

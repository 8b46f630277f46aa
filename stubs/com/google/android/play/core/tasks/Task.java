// Stand-in for Play Core's Task (com.google.android.play.core.tasks): plain, local; not the real library.
package com.google.android.play.core.tasks;

/** The result of a Play Core operation; listeners run on the main looper once it is complete. */
public abstract class Task<ResultT> {

    public abstract boolean isSuccessful();

    public abstract ResultT getResult();

    public abstract Task<ResultT> addOnCompleteListener(OnCompleteListener<ResultT> listener);
}

// Stand-in for Play Core's OnCompleteListener: plain, local; not the real library.
package com.google.android.play.core.tasks;

public interface OnCompleteListener<ResultT> {
    void onComplete(Task<ResultT> task);
}

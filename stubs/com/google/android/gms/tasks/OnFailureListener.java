// Stand-in for Google Play services' OnFailureListener: plain, local; not the real library.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnFailureListener {
    void onFailure(@NonNull Exception e);
}

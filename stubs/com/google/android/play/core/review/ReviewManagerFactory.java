// Stand-in for Play Core's ReviewManagerFactory and its in-app review: plain, local; not the real library.
package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.CompletedTask;
import com.google.android.play.core.tasks.Task;

/** There is no Play Store: launching the flow logs under "PlayReview" that the card is shown. */
public final class ReviewManagerFactory {

    private ReviewManagerFactory() {
    }

    public static ReviewManager create(Context context) {
        String packageName = context.getPackageName();
        return new ReviewManager() {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                return CompletedTask.succeeded(new ReviewInfo(packageName));
            }

            @Override
            public Task<Void> launchReviewFlow(Activity activity, ReviewInfo reviewInfo) {
                Log.i("PlayReview", "Review card shown for " + reviewInfo.packageName
                        + " over " + activity.getComponentName().getClassName());
                return CompletedTask.succeeded(null);
            }
        };
    }
}

// Stand-in for Play Core's ReviewInfo: plain, local; not the real library.
package com.google.android.play.core.review;

/** What requestReviewFlow hands out: the package that asked for the review. */
public final class ReviewInfo {

    final String packageName;

    ReviewInfo(String packageName) {
        this.packageName = packageName;
    }
}

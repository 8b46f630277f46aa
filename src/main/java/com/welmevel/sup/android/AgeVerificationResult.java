package com.welmevel.sup.android;

/**
 * Whether the user's age verification put them at or above the app's age verification limit.
 */
public enum AgeVerificationResult {
    AT_OR_ABOVE_LIMIT,
    BELOW_LIMIT
}

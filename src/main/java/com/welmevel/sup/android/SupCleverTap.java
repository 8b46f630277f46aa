package com.welmevel.sup.android;

/**
 * The CleverTap channel SupAnalytics is handed. The app sends it nothing yet, so it holds nothing.
 */
public class SupCleverTap {
}

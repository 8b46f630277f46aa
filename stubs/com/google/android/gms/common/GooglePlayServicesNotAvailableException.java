// Stand-in for Google Play services' GooglePlayServicesNotAvailableException: plain, local; not the real library.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
}
